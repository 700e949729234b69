package app.attribute;

/**
 * Marks the client the app uses to set and delete its attributes.
 */
public interface AttributesClientApi {
}
