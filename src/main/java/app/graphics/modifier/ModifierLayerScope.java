/*
 * Density implementation that forwards size, density, scale factor and layout direction to its
 * current LayoutContext, which is DefaultLayoutScope until setLayerScope replaces it. It also
 * holds an optional graphics layer block.
 */
package app.graphics.modifier;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

import units.Density;
import units.LayoutDirection;

public final class ModifierLayerScope implements Density {
    @Nullable
    private GraphicsLayerBlock layerBlock;
    @NotNull
    private LayoutContext layerScope = DefaultLayoutScope.INSTANCE;

    @Nullable
    public final GraphicsLayerBlock getLayerBlock() {
        return this.layerBlock;
    }

    @NotNull
    public final GraphicsLayerBlock updateLayerBlock(@NotNull Function1 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        return this.layerBlock = new GraphicsLayerBlock(block);
    }

    public final void setLayerScope(@NotNull LayoutContext scope) {
        Intrinsics.checkNotNullParameter(scope, "<set-?>");
        this.layerScope = scope;
    }

    public final void setLayerBlock(@Nullable GraphicsLayerBlock graphicsLayerBlock) {
        this.layerBlock = graphicsLayerBlock;
    }

    public final long getSize() {
        return this.layerScope.getSize();
    }

    /**
     * Density and scale factor come from the same LayoutContext, so changing the scope changes
     * both together.
     */
    @Override
    public float getDensity() {
        return this.layerScope.getDensity().getDensity();
    }

    @NotNull
    public final LayoutDirection getLayoutDirection() {
        return this.layerScope.getLayoutDirection();
    }

    @Override
    public float getScaleFactor() {
        return this.layerScope.getDensity().getScaleFactor();
    }
}
