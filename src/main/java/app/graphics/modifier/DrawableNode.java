/*
 * Modifier element that draws its content into a given DrawingScope.
 */
package app.graphics.modifier;

import drawscope.DrawingScope;

import org.jetbrains.annotations.NotNull;

import ui.UiModifier;

public interface DrawableNode extends UiModifier.Element {
    void draw(@NotNull DrawingScope drawScope);
}
