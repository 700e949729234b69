package androidx.compose.ui.graphics;

import paint.ShadowColors;
import paint.Shape;
import paint.Shapes;

/**
 * Stand-in for the UI toolkit's graphics-layer scope: it holds the
 * values a layer block sets, starting from the layer defaults, at a given density (pixels per dp).
 */
public class GraphicsLayerScope {
    public final float density;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float alpha = 1.0f;
    public float translationX;
    public float translationY;
    public float shadowElevation;
    public float rotationX;
    public float rotationY;
    public float rotationZ;
    public float cameraDistance = 8.0f;
    /** Pivot as two packed floats (x high, y low) in fractions of the size; the centre by default. */
    public long transformOrigin = ((long) Float.floatToRawIntBits(0.5f) << 32) | Float.floatToRawIntBits(0.5f);
    public Shape shape = Shapes.defaultShape();
    public boolean clip;
    public Object renderEffect;
    public long ambientShadowColor = ShadowColors.defaultColor();
    public long spotShadowColor = ShadowColors.defaultColor();
    public int compositingStrategy;

    public GraphicsLayerScope(float density) {
        this.density = density;
    }

    /** dp to pixels. */
    public float toPx(float dp) {
        return dp * density;
    }

    public void setShadowElevation(float shadowElevation) {
        this.shadowElevation = shadowElevation;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setClip(boolean clip) {
        this.clip = clip;
    }

    public void setAmbientShadowColor(long ambientShadowColor) {
        this.ambientShadowColor = ambientShadowColor;
    }

    public void setSpotShadowColor(long spotShadowColor) {
        this.spotShadowColor = spotShadowColor;
    }

    /** Takes every layer value (not the density) of another scope. */
    void set(GraphicsLayerScope o) {
        scaleX = o.scaleX;
        scaleY = o.scaleY;
        alpha = o.alpha;
        translationX = o.translationX;
        translationY = o.translationY;
        shadowElevation = o.shadowElevation;
        rotationX = o.rotationX;
        rotationY = o.rotationY;
        rotationZ = o.rotationZ;
        cameraDistance = o.cameraDistance;
        transformOrigin = o.transformOrigin;
        shape = o.shape;
        clip = o.clip;
        renderEffect = o.renderEffect;
        ambientShadowColor = o.ambientShadowColor;
        spotShadowColor = o.spotShadowColor;
        compositingStrategy = o.compositingStrategy;
    }
}
