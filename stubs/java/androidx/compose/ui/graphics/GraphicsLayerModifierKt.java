package androidx.compose.ui.graphics;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import paint.Shape;

import ui.UiModifier;

/**
 * Stand-in for the UI toolkit's graphics-layer modifiers: each adds
 * one Layer element, holding the block that sets the layer's values on a GraphicsLayerScope.
 */
public final class GraphicsLayerModifierKt {
    private GraphicsLayerModifierKt() {
    }

    /** A layer in a modifier chain; its block is run on the GraphicsLayerScope of the layer. */
    public static final class Layer implements UiModifier.Element {
        public final Function1 block;

        Layer(Function1 block) {
            this.block = block;
        }
    }

    /** The chain with a layer set up by block. */
    public static UiModifier graphicsLayer(UiModifier modifier, Function1 block) {
        return modifier.then(new Layer(block));
    }

    /**
     * The chain with a layer of the given values. Each set bit i of mask (bit 0 for scaleX, in
     * parameter order up to bit 16 for compositingStrategy) takes the layer default instead of the
     * value passed; the last argument is unused.
     */
    public static UiModifier graphicsLayer(UiModifier modifier, float scaleX, float scaleY, float alpha, float translationX, float translationY, float shadowElevation, float rotationX, float rotationY, float rotationZ, float cameraDistance, long transformOrigin, Shape shape, boolean clip, Object renderEffect, long ambientShadowColor, long spotShadowColor, int compositingStrategy, int mask, Object unused) {
        final GraphicsLayerScope v = new GraphicsLayerScope(1.0f);
        if ((mask & 1) == 0) v.scaleX = scaleX;
        if ((mask & 1 << 1) == 0) v.scaleY = scaleY;
        if ((mask & 1 << 2) == 0) v.alpha = alpha;
        if ((mask & 1 << 3) == 0) v.translationX = translationX;
        if ((mask & 1 << 4) == 0) v.translationY = translationY;
        if ((mask & 1 << 5) == 0) v.shadowElevation = shadowElevation;
        if ((mask & 1 << 6) == 0) v.rotationX = rotationX;
        if ((mask & 1 << 7) == 0) v.rotationY = rotationY;
        if ((mask & 1 << 8) == 0) v.rotationZ = rotationZ;
        if ((mask & 1 << 9) == 0) v.cameraDistance = cameraDistance;
        if ((mask & 1 << 10) == 0) v.transformOrigin = transformOrigin;
        if ((mask & 1 << 11) == 0) v.shape = shape;
        if ((mask & 1 << 12) == 0) v.clip = clip;
        if ((mask & 1 << 13) == 0) v.renderEffect = renderEffect;
        if ((mask & 1 << 14) == 0) v.ambientShadowColor = ambientShadowColor;
        if ((mask & 1 << 15) == 0) v.spotShadowColor = spotShadowColor;
        if ((mask & 1 << 16) == 0) v.compositingStrategy = compositingStrategy;
        return graphicsLayer(modifier, layer -> {
            ((GraphicsLayerScope) layer).set(v);
            return Unit.INSTANCE;
        });
    }
}
