package drawscope;

/** Stand-in for the UI toolkit's drawing surface handed to a draw element. */
public interface DrawingScope {
}
