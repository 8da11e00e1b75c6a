// Stand-in for the game's block item (class_1747): places its block's default state where the context allows.
package net.minecraft;

public class class_1747 extends class_1792 {
    final class_2248 block;

    public class_1747(class_2248 block) {
        super(block.toString());
        this.block = block;
    }

    /** The state to place, or null when the cell is not replaceable or the block would overlap the player. */
    protected class_2680 method_7707(class_1750 ctx) {
        class_2680 state = block.method_9564();
        if (!ctx.world.method_8320(ctx.pos).method_45474()) return null;
        boolean solid = !state.method_26220(ctx.world, ctx.pos).method_1110();
        // Unlike the game, other entities never block.
        if (solid && ctx.player != null && ctx.player.method_5829().method_994(new class_238(ctx.pos))) return null;
        return state;
    }
}
