package units;

/** Stand-in for the UI toolkit's dp helpers; a dp value is a plain float. */
public final class DpMath {
    private DpMath() {
    }

    public static int compare(float a, float b) {
        return Float.compare(a, b);
    }

    public static float fromValue(float value) {
        return value;
    }
}
