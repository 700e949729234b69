package app.view;

/**
 * A listener stored on a View through ViewListeners.
 */
public interface ViewListener {
}
