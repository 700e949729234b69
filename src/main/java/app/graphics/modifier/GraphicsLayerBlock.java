package app.graphics.modifier;

import functions.SingleArgFunction;

import org.jetbrains.annotations.NotNull;

import runtime.NullChecks;

/**
 * The block is checked non-null at construction and has no setter.
 */
public final class GraphicsLayerBlock {
    @NotNull
    private SingleArgFunction block;

    public GraphicsLayerBlock(@NotNull SingleArgFunction block) {
        NullChecks.checkParameter(block, "block");
        this.block = block;
    }

    @NotNull
    public final SingleArgFunction getBlock() {
        return this.block;
    }
}
