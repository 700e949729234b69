/*
 * Adds a graphics layer rotated by rotationZ to a modifier; when rotationZ is exactly zero, the
 * modifier is returned unchanged.
 */
package app.graphics.modifier;

import kotlin.jvm.internal.Intrinsics;

import ui.UiModifier;

public abstract class FloatPropertyModifier {
    public static final UiModifier apply(UiModifier modifier, float rotationZ) {
        Intrinsics.checkNotNullParameter(modifier, "<this>");
        // Any non-zero rotation, negative ones included, takes the layer branch.
        return ((rotationZ > 0.0f ? 1 : (rotationZ == 0.0f ? 0 : -1)) != 0) ? androidx.compose.ui.graphics.GraphicsLayerModifierKt.graphicsLayer(modifier, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, rotationZ, 0.0f, 0L, null, false, null, 0L, 0L, 0, 130815, null) : modifier;
    }
}
