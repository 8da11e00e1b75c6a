// Stand-in for Sodium's section meshing task: copies the section into a level slice, lists the blocks that give
// geometry and works out which faces of the section see each other through its open cells.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4076;

public class ChunkBuilderMeshingTask {
    private final RenderSection render;
    private final int submitTime;
    private final LevelSlice slice;

    public ChunkBuilderMeshingTask(RenderSection render, int submitTime, LevelSlice slice) {
        this.render = render;
        this.submitTime = submitTime;
        this.slice = slice;
    }

    /**
     * Sodium's task takes a build context and a cancellation token and renders block models into
     * mesh buffers, while this one takes neither and records only the packed positions of the
     * non-air blocks.
     */
    public ChunkBuildOutput execute() {
        int ox = this.render.getOriginX(), oy = this.render.getOriginY(), oz = this.render.getOriginZ();
        this.slice.copyData(new class_4076(ox >> 4, oy >> 4, oz >> 4));
        LongArrayList meshed = new LongArrayList();
        boolean[] open = new boolean[4096];
        for (int i = 0; i < 4096; i++) {
            int x = ox + (i & 15), y = oy + (i >> 8), z = oz + (i >> 4 & 15);
            class_2680 state = this.slice.getBlockState(x, y, z);
            if (!state.method_26215()) meshed.add(class_2338.method_10064(x, y, z));
            open[i] = !state.method_26216();
        }
        this.slice.reset();
        return new ChunkBuildOutput(this.render, this.submitTime, visibility(open), meshed);
    }

    /** Cell index (y << 8 | z << 4 | x); each connected region of open cells joins every pair of faces it touches. */
    private static long visibility(boolean[] open) {
        long data = 0;
        boolean[] seen = new boolean[4096];
        int[] stack = new int[4096];
        for (int start = 0; start < 4096; start++) {
            if (!open[start] || seen[start]) continue;
            int faces = 0, top = 0;
            seen[start] = true;
            stack[top++] = start;
            while (top > 0) {
                int i = stack[--top], x = i & 15, z = i >> 4 & 15, y = i >> 8;
                faces |= (y == 0 ? 1 : 0) | (y == 15 ? 2 : 0) | (z == 0 ? 4 : 0) | (z == 15 ? 8 : 0)
                        | (x == 0 ? 16 : 0) | (x == 15 ? 32 : 0);
                int[] next = {y > 0 ? i - 256 : -1, y < 15 ? i + 256 : -1, z > 0 ? i - 16 : -1, z < 15 ? i + 16 : -1,
                        x > 0 ? i - 1 : -1, x < 15 ? i + 1 : -1};
                for (int n : next) {
                    if (n >= 0 && open[n] && !seen[n]) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            for (int from = 0; from < 6; from++) {
                if ((faces & 1 << from) != 0) data |= (long) faces << (from * 6);
            }
        }
        return data;
    }
}
