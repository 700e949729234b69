package paint;

/** Stand-in for the UI toolkit's outline shape of a layer. */
public interface Shape {
}
