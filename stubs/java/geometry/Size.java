package geometry;

/** Stand-in for the UI toolkit's size, packed in a long as two floats (width high, height low). */
public final class Size {
    public static final Companion COMPANION = new Companion();

    public static final class Companion {
        /** Width and height both NaN. */
        public long unspecified() {
            return ((long) Float.floatToRawIntBits(Float.NaN) << 32) | (Float.floatToRawIntBits(Float.NaN) & 0xFFFFFFFFL);
        }
    }
}
