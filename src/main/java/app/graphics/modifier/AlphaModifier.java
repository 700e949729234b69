/*
 * Adds a graphics layer with the given alpha to a modifier; when alpha is exactly 1.0, the
 * modifier is returned unchanged.
 */
package app.graphics.modifier;

import kotlin.jvm.internal.Intrinsics;

import ui.UiModifier;

public abstract class AlphaModifier {
    public static final UiModifier apply(UiModifier modifier, float alpha) {
        Intrinsics.checkNotNullParameter(modifier, "<this>");
        // The three-way compare is non-zero for any alpha other than 1.0, NaN included, so all of
        // those take the layer branch.
        return ((alpha > 1.0f ? 1 : (alpha == 1.0f ? 0 : -1)) != 0) ? androidx.compose.ui.graphics.GraphicsLayerModifierKt.graphicsLayer(modifier, 0.0f, 0.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0L, null, true, null, 0L, 0L, 0, 126971, null) : modifier;
    }
}
