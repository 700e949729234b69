package paint;

/** Stand-in for the UI toolkit's shadow colours: packed colour longs, the default is opaque black. */
public final class ShadowColors {
    private ShadowColors() {
    }

    public static long defaultColor() {
        return 0xFF000000L << 32;
    }
}
