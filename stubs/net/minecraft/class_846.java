// Stand-in for the game's chunk builder (class_846): builds section meshes on the render thread, one rebuild task per section.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_846 {
    /** Outcome of a task step; the first constant is success. */
    public enum Result {
        SUCCESSFUL, CANCELLED
    }

    private final Long2ObjectMap<class_851> sections = new Long2ObjectOpenHashMap<>();
    private final LongSet dirty = new LongOpenHashSet();

    /** Reset: drops every built section, so all are built again. */
    public void method_22752() {
        sections.clear();
        dirty.clear();
    }

    /** Marks a section (section coordinates) for rebuilding. */
    public void scheduleRebuild(int x, int y, int z) {
        dirty.add(class_4076.method_18685(x, y, z));
    }

    /** Builds each of the given sections that was never built or is marked for rebuilding. */
    public void rebuild(class_1937 world, LongSet visible) {
        LongIterator it = visible.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            class_851 section = sections.get(key);
            boolean marked = dirty.remove(key);
            if (section == null) {
                section = new class_851(new class_2338(class_4076.method_18686(key) << 4,
                        class_4076.method_18689(key) << 4, class_4076.method_18690(key) << 4));
                sections.put(key, section);
            } else if (!marked) {
                continue;
            }
            class_851.class_4578 task = new class_851.class_4578(section, new class_853(world));
            if (task.method_22783() == Result.SUCCESSFUL) task.method_72053();
        }
    }

    public Collection<class_851> sections() {
        return sections.values();
    }

    /** A built section: its origin and the mesh last uploaded for it. */
    public static class class_851 {
        private final class_2338 origin;
        /** Blocks (packed positions) that produced geometry in the uploaded mesh. */
        private LongSet meshed = new LongOpenHashSet();
        /** Vertex count per block render layer (class_11515 index). */
        private int[] vertexCounts = new int[class_11515.COUNT];

        public class_851(class_2338 origin) {
            this.origin = origin;
        }

        /** The section's origin block. */
        public class_2338 method_3670() {
            return origin;
        }

        public LongSet meshed() {
            return meshed;
        }

        public int vertexCount(class_11515 layer) {
            return vertexCounts[layer.index];
        }

        /** The rebuild task: reads its region into a mesh, then uploads the mesh to the section. */
        public static class class_4578 {
            private static final class_776 BLOCKS = new class_776();
            protected class_853 field_20838;
            private final class_846.class_851 field_20839;
            private boolean cancelled;
            private LongSet builtMeshed;
            private int[] builtCounts;

            public class_4578(class_851 section, class_853 region) {
                this.field_20839 = section;
                this.field_20838 = region;
            }

            /** Cancel: the mesh will not be uploaded. */
            public void method_22782() {
                cancelled = true;
            }

            /** Builds the mesh from the region. */
            public Result method_22783() {
                if (cancelled) return Result.CANCELLED;
                class_2338 o = field_20839.method_3670();
                LongSet meshed = new LongOpenHashSet();
                int[] counts = new int[class_11515.COUNT];
                class_4588.Recording out = new class_4588.Recording();
                List<class_10889> parts = new ArrayList<>();
                class_2338.class_2339 pos = new class_2338.class_2339();
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            pos.method_10103(o.method_10263() + x, o.method_10264() + y, o.method_10260() + z);
                            class_2680 state = field_20838.method_8320(pos);
                            int quads = 0;
                            if (!field_20838.method_8316(pos).method_15769()) {
                                int q = class_776.emitFluid(pos, field_20838::method_8320, field_20838::method_8316, out);
                                counts[class_11515.field_60926.index] += q * 4;
                                quads += q;
                            }
                            if (!state.method_26215() && state.method_26217() == class_2464.field_11458) {
                                parts.clear();
                                // The stand-in model has a single variant, so no random source is needed.
                                BLOCKS.method_3349(state).method_68513(null, parts);
                                int q = class_776.emitBlock(parts, pos, field_20838::method_8320, out,
                                        new org.joml.Matrix4f().translation(x, y, z), true);
                                counts[class_4696.method_23679(state).index] += q * 4;
                                quads += q;
                            }
                            if (quads > 0) meshed.add(pos.method_10063());
                            out.vertices.clear();
                        }
                    }
                }
                builtMeshed = meshed;
                builtCounts = counts;
                return Result.SUCCESSFUL;
            }

            /** Uploads the built mesh to the section, unless cancelled. */
            public Result method_72053() {
                if (cancelled || builtMeshed == null) return Result.CANCELLED;
                field_20839.meshed = builtMeshed;
                field_20839.vertexCounts = builtCounts;
                return Result.SUCCESSFUL;
            }
        }
    }
}
