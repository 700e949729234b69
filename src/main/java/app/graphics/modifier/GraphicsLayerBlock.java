/*
 * Wraps a one-argument function as a graphics layer block. The constructor rejects null and no
 * setter exists, so getBlock never returns null.
 */
package app.graphics.modifier;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class GraphicsLayerBlock {
    @NotNull
    private Function1 block;

    public GraphicsLayerBlock(@NotNull Function1 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        this.block = block;
    }

    @NotNull
    public final Function1 getBlock() {
        return this.block;
    }
}
