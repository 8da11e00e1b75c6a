// Stand-in for the game's world (class_1937): block states by position (air elsewhere) and entities, answering
// block, fluid, heightmap, light and raycast queries from them.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

public class class_1937 {
    public final class_5819 field_9229 = class_5819.method_43047();
    private final Map<Long, class_2680> blocks = new HashMap<>();
    /** Per column, the heights that hold a block (for the heightmap). */
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Set<Long> lights = new HashSet<>();
    private final Map<Long, class_2586> blockEntities = new LinkedHashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    protected long time = 1000; // starts in the morning

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos.method_10063());
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /** Stand-in only: puts a block state at a position (air clears it). */
    public void setBlock(class_2338 pos, class_2680 state) {
        long key = pos.method_10063();
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (state.method_26215()) {
            blocks.remove(key);
            TreeSet<Integer> ys = columns.get(column(x, z));
            if (ys != null) ys.remove(y);
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column(x, z), c -> new TreeSet<>()).add(y);
        }
        class_2248 block = state.method_26204();
        if (block.light > 0) lights.add(key); else lights.remove(key);
        if (!block.has(class_2248.BLOCK_ENTITY)) blockEntities.remove(key);
        else if (!blockEntities.containsKey(key)) blockEntities.put(key, new class_2586(new class_2338(x, y, z)));
    }

    private static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** The lowest block height. */
    public int method_31607() {
        // Fixed here; in the game the bottom comes from the dimension.
        return -64;
    }

    /** The height just above the column's highest block of the given kind. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        TreeSet<Integer> ys = columns.get(column(x, z));
        if (ys != null) {
            class_2338.class_2339 pos = new class_2338.class_2339();
            for (int y : ys.descendingSet()) {
                pos.method_10103(x, y, z);
                if (type.counts(method_8320(pos))) return y + 1;
            }
        }
        return method_31607();
    }

    /** Sky light: full at or above the column top, none below. Block light: emitters fading one per block. */
    public int method_8314(class_1944 type, class_2338 pos) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (type == class_1944.field_9284) {
            // Unlike the game, sky light does not spread sideways beneath overhangs.
            return y >= method_8624(class_2902.class_2903.field_13203, x, z) ? 15 : 0;
        }
        int level = 0;
        // Block light ignores walls here; in the game opaque blocks stop it.
        for (long key : lights) {
            int d = Math.abs(class_2338.method_10061(key) - x) + Math.abs(class_2338.method_10071(key) - y)
                    + Math.abs(class_2338.method_10083(key) - z);
            level = Math.max(level, blocks.get(key).method_26204().light - d);
        }
        return level;
    }

    /** Ambient darkness 0..11 from the time of day (a day is 24000 ticks). */
    public int method_8594() {
        double daylight = 0.5 + 2 * Math.sin(2 * Math.PI * (time % 24000) / 24000.0);
        return (int) Math.round((1 - Math.max(0, Math.min(1, daylight))) * 11);
    }

    /** The world's tick count. */
    public long method_75260() {
        return time;
    }

    /** Stand-in only: adds an entity. */
    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    /** Stand-in only: the live entity list. */
    public List<class_1297> entities() {
        return entities;
    }

    /** Stand-in only: the block entities, in the order their blocks were placed. */
    public Collection<class_2586> blockEntities() {
        return blockEntities.values();
    }

    /** Entities other than {@code except} whose box meets {@code box} and that pass the test. */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> test) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && e.method_5829().method_994(box) && test.test(e)) found.add(e);
        }
        return found;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) {
            if (e.method_5628() == id) return e;
        }
        return null;
    }

    /**
     * Walks the cells the segment crosses, in order, and returns the first entry into a box of a block's
     * collision or outline shape; fluids are not hit. A box the start lies inside is not hit.
     */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 a = ctx.start, b = ctx.end;
        boolean outline = ctx.shapeType == class_3959.class_3960.field_17559;
        double dx = b.field_1352 - a.field_1352, dy = b.field_1351 - a.field_1351, dz = b.field_1350 - a.field_1350;
        int x = floor(a.field_1352), y = floor(a.field_1351), z = floor(a.field_1350);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        // Ray fraction per cell along each axis, and the fraction at which the next cell boundary is crossed.
        double ddx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double ddy = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double ddz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        double tx = sx == 0 ? ddx : ddx * (sx > 0 ? x + 1 - a.field_1352 : a.field_1352 - x);
        double ty = sy == 0 ? ddy : ddy * (sy > 0 ? y + 1 - a.field_1351 : a.field_1351 - y);
        double tz = sz == 0 ? ddz : ddz * (sz > 0 ? z + 1 - a.field_1350 : a.field_1350 - z);
        class_2338.class_2339 cell = new class_2338.class_2339();
        while (true) {
            cell.method_10103(x, y, z);
            double best = Double.POSITIVE_INFINITY;
            int face = -1;
            double[] o = {a.field_1352 - x, a.field_1351 - y, a.field_1350 - z}, d = {dx, dy, dz};
            for (class_238 s : method_8320(cell).shape(outline).boxes()) {
                double[] box = {s.field_1323, s.field_1322, s.field_1321, s.field_1320, s.field_1325, s.field_1324};
                double enter = Double.NEGATIVE_INFINITY, exit = 1;
                int axis = -1;
                for (int i = 0; i < 3; i++) {
                    if (d[i] == 0) {
                        if (o[i] < box[i] || o[i] > box[i + 3]) exit = -1;
                        continue;
                    }
                    double t0 = (box[i] - o[i]) / d[i], t1 = (box[i + 3] - o[i]) / d[i];
                    if (t0 > t1) { double t = t0; t0 = t1; t1 = t; }
                    if (t0 > enter) { enter = t0; axis = i; }
                    exit = Math.min(exit, t1);
                }
                if (axis >= 0 && enter >= 0 && enter <= exit && enter < best) {
                    best = enter;
                    face = axis;
                }
            }
            if (face >= 0) {
                int s = -(int) Math.signum(face == 0 ? dx : face == 1 ? dy : dz);
                return new class_3965(new class_243(a.field_1352 + dx * best, a.field_1351 + dy * best,
                        a.field_1350 + dz * best), class_2741.direction(face == 0 ? s : 0, face == 1 ? s : 0,
                        face == 2 ? s : 0), new class_2338(x, y, z), false);
            }
            double next = Math.min(tx, Math.min(ty, tz));
            if (!(next <= 1)) break; // past the end, or a segment with no finite length
            if (next == tx) { x += sx; tx += ddx; }
            else if (next == ty) { y += sy; ty += ddy; }
            else { z += sz; tz += ddz; }
        }
        // A miss at the segment's end, facing back along the dominant axis (up for an empty segment).
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        class_2350 side = ax > ay && ax >= az ? class_2741.direction(-sx, 0, 0)
                : az > ay ? class_2741.direction(0, 0, -sz) : class_2741.direction(0, sy > 0 ? -1 : 1, 0);
        return class_3965.method_17778(b, side, class_2338.method_49638(b));
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
