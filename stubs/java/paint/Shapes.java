package paint;

/** Stand-in for the UI toolkit's shape constants: the default is the plain rectangle. */
public final class Shapes {
    private static final Shape RECTANGLE = new Shape() {
    };

    private Shapes() {
    }

    public static Shape defaultShape() {
        return RECTANGLE;
    }
}
