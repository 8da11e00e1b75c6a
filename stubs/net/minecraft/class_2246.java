// Stand-in for the game's block list (class_2246), plus a stand-in-only registry by name for tests and play scripts.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a small fixed set of blocks once, in the static initializer, and files each under a name
 * in BY_NAME. Blocks that the code tells apart only by class are filed under their simple class
 * name, such as "class_3708". The game instead registers its full block list in its own block
 * registry. It also reads tags from data files, whereas here a single tag is set directly on a few
 * blocks.
 */
public final class class_2246 {
    private static final Map<String, class_2248> BY_NAME = new LinkedHashMap<>();
    private static final int NO = class_2248.NOT_OPAQUE, CUT = NO | class_2248.CUTOUT;
    private static final class_2741<?> FACING = class_2741.field_12481, HALF = class_2741.field_12518,
            OPEN = class_2741.field_12537;

    public static final class_2248 field_10124 =
            reg("air", new class_2248(), class_2248.AIR | class_2248.REPLACEABLE | NO); // air
    public static final class_2248 field_10382 =
            reg("water", new class_2248(), class_2248.REPLACEABLE | class_2248.TRANSLUCENT | NO); // water

    static {
        field_10382.fluid = class_3610.WATER;
        class_2248 lava = reg("lava", new class_2248(), class_2248.REPLACEABLE | NO);
        lava.fluid = class_3610.LAVA;
        lava.light = 15;
        for (String n : new String[] {"stone", "dirt", "grass_block", "cobblestone", "planks", "bricks", "log"}) {
            reg(n, new class_2248(), 0);
        }
        BY_NAME.get("log").tag = class_3481.field_15475;
        reg("leaves", new class_2248(), CUT).tag = class_3481.field_15503;
        reg("glass", new class_2248(), CUT);
        reg("stairs", new class_2510(), NO, FACING, HALF);
        reg("slab", new class_2482(), NO, HALF);
        reg("ladder", new class_2399(), CUT, FACING).tag = class_3481.field_22414;
        reg("scaffolding", new class_3736(), CUT).tag = class_3481.field_22414;
        reg("door", new class_2323(), CUT, FACING, OPEN);
        reg("trapdoor", new class_2533(), CUT, FACING, HALF, OPEN);
        reg("fence_gate", new class_2349(), NO, FACING, OPEN);
        reg("chest", new class_2281(), NO | class_2248.BLOCK_ENTITY, FACING);
        reg("snow", new class_2488(), NO | class_2248.REPLACEABLE);
        reg("bed", new class_2244(), NO, FACING);
        reg("crafting_table", new class_2304(), 0);
        reg("furnace", new class_2363(), 0, FACING);
        reg("anvil", new class_2199(), NO, FACING);
        reg("enchanting_table", new class_2331(), NO);
        reg("brewing_stand", new class_2260(), NO);
        reg("button", new class_2269(), NO | class_2248.NO_COLLISION, FACING);
        reg("lever", new class_2401(), NO | class_2248.NO_COLLISION, FACING);
        // Other blocks the code only tells apart by class go under their class name.
        for (class_2248 b : new class_2248[] {new class_2336(), new class_2343(), new class_2406(), new class_2428(),
                new class_2480(), new class_3708(), new class_3711(), new class_3713(), new class_3717(),
                new class_3718(), new class_3962()}) {
            reg(b.getClass().getSimpleName(), b, 0);
        }
    }

    private class_2246() {
    }

    private static class_2248 reg(String name, class_2248 block, int flags, class_2741<?>... props) {
        block.init(name, flags, props);
        BY_NAME.put(name, block);
        return block;
    }

    /** Stand-in only: the block registered under a name, e.g. "stone" or "class_3708"; null if none. */
    public static class_2248 byName(String name) {
        return BY_NAME.get(name);
    }

    /** Stand-in only: a state from "name" or "name[prop=value,...]", e.g. "stairs[facing=east,half=top]". */
    public static class_2680 parse(String spec) {
        int open = spec.indexOf('[');
        String name = open < 0 ? spec : spec.substring(0, open);
        class_2248 block = BY_NAME.get(name);
        if (block == null) throw new IllegalArgumentException("unknown block " + name);
        class_2680 state = block.method_9564();
        if (open >= 0) {
            for (String pair : spec.substring(open + 1, spec.lastIndexOf(']')).split(",")) {
                String[] kv = pair.split("=", 2);
                class_2741<?> prop = block.props.stream().filter(p -> p.name.equals(kv[0].trim())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(name + " has no property " + kv[0]));
                state = state.withParsed(prop, kv[1].trim());
            }
        }
        return state;
    }
}
