/*
 * Adds a shadow graphics layer to a modifier, given an elevation, a shape, a clip flag and two
 * shadow colors. apply returns the modifier unchanged when there is neither positive elevation nor
 * clipping. Otherwise it wraps the modifier with inspector info and a layer whose configuring
 * function converts the elevation to pixels and sets the shape, clip and colors. applyWithDefaults
 * fills the masked arguments with defaults before calling apply.
 */
package app.graphics.modifier;

import androidx.compose.ui.platform.InspectableValueKt;
import androidx.compose.ui.platform.InspectorInfo;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import paint.ShadowColors;
import paint.Shape;
import paint.Shapes;

import kotlin.jvm.internal.Intrinsics;

import ui.UiModifier;

import units.DpMath;

public abstract class ShadowModifier {
    public static final UiModifier apply(final UiModifier modifier, final float elevation, final Shape shape, final boolean clip, final long ambientColor, final long spotColor) {
        Intrinsics.checkNotNullParameter(modifier, "$this$shadow");
        Intrinsics.checkNotNullParameter(shape, "shape");
        // Example: elevation 0 with clip false skips the layer, while elevation 0 with clip true
        // still adds one so that drawing is clipped to the shape.
        if (DpMath.compare(elevation, DpMath.fromValue(0)) <= 0.0f && !clip) {
            return modifier;
        }
        Function1 inspector;
        // With debug inspector info enabled, the inspector only checks its argument; otherwise the
        // shared no-op inspector is used.
        if (InspectableValueKt.isDebugInspectorInfoEnabled()) {
            inspector = new Function1() {
                public final void inspect(InspectorInfo info) {
                    Intrinsics.checkNotNullParameter(info, "$this$null");
                }

                @Override
                public Object invoke(Object obj) {
                    inspect((InspectorInfo) obj);
                    return Unit.INSTANCE;
                }
            };
        } else {
            inspector = InspectableValueKt.getNoInspectorInfo();
        }
        // The layer is built on the empty modifier and joined to the incoming modifier by
        // inspectableWrapper.
        return InspectableValueKt.inspectableWrapper(modifier, inspector, androidx.compose.ui.graphics.GraphicsLayerModifierKt.graphicsLayer(UiModifier.EMPTY, new Function1() {
            // The arguments are copied into fields so the function can apply them each time the
            // layer is configured.
            final boolean clipToShape = clip;
            final long ambient = ambientColor;
            final long spot = spotColor;
            final float shadowElevation = elevation;
            final Shape layerShape = shape;

            public final void configure(androidx.compose.ui.graphics.GraphicsLayerScope graphicsLayer) {
                Intrinsics.checkNotNullParameter(graphicsLayer, "$this$graphicsLayer");
                // The elevation is in dp and is converted to pixels with the layer scope's own
                // density.
                graphicsLayer.setShadowElevation(graphicsLayer.toPx(this.shadowElevation));
                graphicsLayer.setShape(this.layerShape);
                graphicsLayer.setClip(this.clipToShape);
                graphicsLayer.setAmbientShadowColor(this.ambient);
                graphicsLayer.setSpotShadowColor(this.spot);
            }

            @Override
            public Object invoke(Object obj) {
                configure((androidx.compose.ui.graphics.GraphicsLayerScope) obj);
                return Unit.INSTANCE;
            }
        }));
    }

    /**
     * Each set bit in mask restores one default: 2 shape, 4 clip, 8 ambient color, 16 spot color;
     * bit 1 is ignored. Example: mask = 6 replaces only shape and clip.
     */
    public static UiModifier applyWithDefaults(UiModifier modifier, float elevation, Shape shape, boolean clip, long ambientColor, long spotColor, int mask, Object unused) {
        if ((mask & 2) != 0) {
            shape = Shapes.defaultShape();
        }
        if ((mask & 4) != 0) {
            // With the clip default, clip follows elevation: positive elevation clips and zero or
            // less does not. In the latter case apply skips the layer altogether.
            clip = DpMath.compare(elevation, DpMath.fromValue(0)) > 0;
        }

        if ((mask & 8) != 0) {
            ambientColor = ShadowColors.defaultColor();
        }

        if ((mask & 16) != 0) {
            spotColor = ShadowColors.defaultColor();
        }

        return apply(modifier, elevation, shape, clip, ambientColor, spotColor);
    }
}
