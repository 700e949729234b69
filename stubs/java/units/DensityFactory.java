package units;

/** Stand-in for the UI toolkit's density constructor: a fixed density and font scale. */
public final class DensityFactory {
    private DensityFactory() {
    }

    public static Density create(final float density, final float scaleFactor) {
        return new Density() {
            @Override
            public float getDensity() {
                return density;
            }

            @Override
            public float getScaleFactor() {
                return scaleFactor;
            }
        };
    }
}
