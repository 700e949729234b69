/*
 * Drawable node that also accepts a LayoutContext through setScope.
 */
package app.graphics.modifier;

import org.jetbrains.annotations.NotNull;

public interface LayerNode extends DrawableNode {
    void setScope(@NotNull LayoutContext scope);
}
