/*
 * Supplies a size as a long value, a density and a layout direction.
 */
package app.graphics.modifier;

import units.Density;
import units.LayoutDirection;

public interface LayoutContext {
    long getSize();

    Density getDensity();

    LayoutDirection getLayoutDirection();
}
