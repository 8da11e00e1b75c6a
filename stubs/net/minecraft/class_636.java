// Stand-in for the game's client interaction manager (class_636): block use and placing, entity use and attack, block breaking, item use.
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private boolean field_3717; // breaking a block
    private class_2338 field_3714 = new class_2338(-1, -1, -1); // the block being broken
    private float progress;

    public class_636(class_310 client) {
        this.client = client;
    }

    /** Stand-in only: the repair block's container screen, with a field for the new name. */
    public static class RepairScreen extends class_465<class_1703> {
        RepairScreen(class_1703 handler, class_2561 title) {
            super(handler, title);
        }

        @Override
        protected void method_25426() {
            super.method_25426();
            method_37063(new class_342(field_2776 + 62, field_2800 + 24, 103, 12, field_22785));
        }
    }

    /** Uses a block: a container (or the repair block) opens its screen (unless sneaking), else a held block item places its block at the hit face. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        // The game's manager sends an interaction packet to the server and checks the game mode;
        // this stub does neither and decides the result locally.
        class_1937 world = player.method_73183();
        class_2248 block = world.method_8320(hitResult.method_17777()).method_26204();
        if ((block instanceof class_2281 || block instanceof class_3708 || block instanceof class_2480 || block instanceof class_2199)
                && !player.sneaking()) {
            class_1703 handler = new class_1703();
            player.field_7512 = handler;
            class_2561 title = class_2561.method_43471("container." + block);
            client.method_1507(block instanceof class_2199 ? new RepairScreen(handler, title) : new class_465<>(handler, title));
            return class_1269.SUCCESS;
        }
        class_1799 stack = player.getStackInHand(hand);
        if (!(stack.method_7909() instanceof class_1747 item)) return class_1269.PASS;
        class_1750 ctx = new class_1750(player, hand, stack, hitResult);
        class_2680 state = item.method_7707(ctx);
        if (state == null) return class_1269.FAIL;
        world.setBlock(ctx.pos, state);
        stack.decrement(1);
        return class_1269.SUCCESS;
    }

    /** Uses an entity: a villager opens its trade screen, horses and boats are mounted, item frames turn. */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        if (entity instanceof class_1646) {
            player.field_7512 = new class_1703();
            client.method_1507(new class_465<>(player.field_7512, class_2561.method_43471("entity.minecraft.villager")));
            return class_1269.SUCCESS;
        }
        if ((entity instanceof class_1496 || entity instanceof class_10255) && entity.passenger == null && !player.method_5765()) {
            player.startRiding(entity);
            return class_1269.SUCCESS;
        }
        if (entity instanceof class_1533 frame) {
            frame.rotation = (frame.rotation + 1) % 8;
            return class_1269.SUCCESS;
        }
        return class_1269.PASS;
    }

    /** Uses an entity at a hit point: an armor stand swaps its held item with the player's. */
    public class_1269 method_2917(class_1657 player, class_1297 entity, class_3966 hitResult, class_1268 hand) {
        if (!(entity instanceof class_1531 stand)) return class_1269.PASS;
        class_1799 held = player.getStackInHand(hand);
        player.setStackInHand(hand, stand.method_6047());
        stand.setStackInHand(class_1268.field_5808, held);
        return class_1269.SUCCESS;
    }

    /** Stand-in: a plain one-point hit on a living target. */
    public void attackEntity(class_1657 player, class_1297 target) {
        if (target instanceof class_1309 living && living.method_5805()) living.hurt(1f);
    }

    /** Stand-in: starts breaking the block; false on air. */
    public boolean attackBlock(class_2338 pos, class_2350 side) {
        if (client.field_1687.method_8320(pos).method_26215()) return false;
        field_3717 = true;
        field_3714 = pos.method_10062();
        progress = 0f;
        return true;
    }

    /** Stand-in: one tick of breaking (any block takes 10 ticks); true while breaking goes on or when it finishes. */
    public boolean updateBlockBreakingProgress(class_2338 pos, class_2350 side) {
        if (!field_3717 || !field_3714.equals(pos)) return attackBlock(pos, side);
        // A fixed tenth per tick; the game's manager adds the block's breaking delta each tick,
        // which depends on hardness and tool.
        progress += 0.1f;
        if (progress >= 1f - 1e-4f) {
            client.field_1687.setBlock(pos, class_2246.field_10124.method_9564());
            cancelBlockBreaking();
        }
        return true;
    }

    public void cancelBlockBreaking() {
        field_3717 = false;
        progress = 0f;
    }

    /** Stand-in: uses the held item in the air; a bow or an unloaded crossbow starts drawing, a loaded crossbow fires. */
    public class_1269 interactItem(class_1657 player, class_1268 hand) {
        class_1799 stack = player.getStackInHand(hand);
        if (stack.method_7909() instanceof class_1764 && class_1764.method_7781(stack)) {
            stack.set(class_9334.field_49649, class_9278.field_49298);
            return class_1269.SUCCESS;
        }
        if (!(stack.method_7909() instanceof class_1753 || stack.method_7909() instanceof class_1764)) return class_1269.PASS;
        player.startUsing(hand);
        return class_1269.SUCCESS;
    }

    /** Stand-in: releases the item in use (use key let go). */
    public void stopUsingItem(class_1657 player) {
        player.stopUsing();
    }
}
