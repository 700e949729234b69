/*
 * Checks that the alpha and shadow helpers add a single graphics-layer element to an empty chain,
 * or hand back the chain untouched when no layer is needed. onlyLayer runs that element's block on
 * a scope built with a chosen density, so the test can read back the values the block set.
 */
package app.graphics.modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.compose.ui.graphics.GraphicsLayerModifierKt;
import androidx.compose.ui.graphics.GraphicsLayerScope;

import java.util.List;

import org.junit.Test;

import paint.Shape;

import ui.UiModifier;

public class LayerModifiersTest {
    /** Runs the block of the chain's only element, a layer, on a fresh layer scope. */
    private static GraphicsLayerScope onlyLayer(UiModifier chain, float density) {
        // The chain must hold exactly one element, and that element is cast to a layer, so any
        // other element type fails the cast.
        List<UiModifier.Element> elements = chain.elements();
        assertEquals(1, elements.size());
        GraphicsLayerScope layer = new GraphicsLayerScope(density);
        ((GraphicsLayerModifierKt.Layer) elements.get(0)).block.invoke(layer);
        return layer;
    }

    @Test
    public void alphaAddsALayerUnlessOpaque() {
        // Alpha 1.0 is fully opaque, so the very same EMPTY instance comes back with nothing
        // added.
        assertSame(UiModifier.EMPTY, AlphaModifier.apply(UiModifier.EMPTY, 1.0f));
        GraphicsLayerScope layer = onlyLayer(AlphaModifier.apply(UiModifier.EMPTY, 0.5f), 1.0f);
        assertEquals(0.5f, layer.alpha, 0.0f);
        assertTrue(layer.clip);
        assertEquals(1.0f, layer.scaleX, 0.0f); // masked: the default, not the 0 passed
    }

    @Test
    public void shadowSetsElevationShapeAndClip() {
        Shape shape = new Shape() {
        };
        GraphicsLayerScope layer = onlyLayer(ShadowModifier.apply(UiModifier.EMPTY, 4.0f, shape, true, 1L, 2L), 2.0f);
        // The elevation is scaled by the scope's density: 4.0 at density 2.0 gives 8.0.
        assertEquals(8.0f, layer.shadowElevation, 0.0f);
        assertSame(shape, layer.shape);
        assertTrue(layer.clip);
        assertEquals(1L, layer.ambientShadowColor);
        assertEquals(2L, layer.spotShadowColor);
        // no elevation: the default clip is off, so no layer is added
        assertSame(UiModifier.EMPTY, ShadowModifier.applyWithDefaults(UiModifier.EMPTY, 0.0f, null, false, 0L, 0L, 6, null));
    }
}
