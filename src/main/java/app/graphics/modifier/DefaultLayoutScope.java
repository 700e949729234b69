/*
 * Fallback LayoutContext shared as a single instance, reporting an unspecified size, left-to-right
 * direction, and a density and scale factor of 1. ModifierLayerScope starts with it, so these
 * values apply until a real scope is set.
 */
package app.graphics.modifier;

import geometry.Size;

import org.jetbrains.annotations.NotNull;

import units.Density;
import units.DensityFactory;
import units.LayoutDirection;

final class DefaultLayoutScope implements LayoutContext {
    @NotNull
    public static final DefaultLayoutScope INSTANCE = new DefaultLayoutScope();

    private static final long unspecifiedSize = Size.COMPANION.unspecified();

    private static final LayoutDirection layoutDirection = LayoutDirection.Ltr;

    private static final Density density = DensityFactory.create(1.0f, 1.0f);

    private DefaultLayoutScope() {
    }

    @Override
    public long getSize() {
        return unspecifiedSize;
    }

    @NotNull
    @Override
    public Density getDensity() {
        return density;
    }

    @NotNull
    @Override
    public LayoutDirection getLayoutDirection() {
        return layoutDirection;
    }
}
