package units;

/** Stand-in for the UI toolkit's screen density: pixels per dp and the font scale. */
public interface Density {
    float getDensity();

    float getScaleFactor();
}
