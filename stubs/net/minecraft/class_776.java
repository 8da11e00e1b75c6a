// Stand-in for the game's block render manager (class_776): emits block and fluid faces as quads into a vertex consumer.
package net.minecraft;

import java.util.List;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_776 {
    private static final class_1087 MODEL = new class_1087();
    /** Per face: the neighbour offset (also the normal), then four corners, 0 = box min and 1 = box max per axis. */
    private static final int[][] FACES = {
            {0, -1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1},
            {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {0, 0, -1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
            {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1},
            {-1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1},
            {1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}};
    private static final float[] CORNER_U = {0, 0, 1, 1};
    private static final float[] CORNER_V = {0, 1, 1, 0};
    /** Fluid surface height when no fluid lies above. */
    private static final float FLUID_TOP = 14F / 16F;

    /** The block's model. */
    public class_1087 method_3349(class_2680 state) {
        return MODEL;
    }

    /** Draws the block's model parts through the matrices; with cull, faces against opaque full cubes are left out. */
    public void method_3355(class_2680 state, class_2338 pos, class_1937 world, class_4587 matrices,
                            class_4588 consumer, boolean cull, List<class_10889> parts) {
        emitBlock(parts, pos, world::method_8320, consumer, matrices.top(), cull);
    }

    /** Draws a fluid cell at section-relative coordinates (the block position's low four bits). */
    public void method_3352(class_2338 pos, class_1937 world, class_4588 consumer, class_2680 blockState,
                            class_3610 fluidState) {
        emitFluid(pos, world::method_8320, world::method_8316, consumer);
    }

    /** Emits the parts' visible faces and returns how many quads were written. */
    static int emitBlock(List<class_10889> parts, class_2338 pos, Function<class_2338, class_2680> blocks,
                         class_4588 out, Matrix4f matrix, boolean cull) {
        int quads = 0;
        for (class_10889 part : parts) {
            float[] box = {part.minX, part.minY, part.minZ, part.maxX, part.maxY, part.maxZ};
            for (int[] face : FACES) {
                if (cull && onBoundary(face, box) && blocks.apply(neighbour(pos, face)).method_26216()) continue;
                emitQuad(out, matrix, face, box);
                quads++;
            }
        }
        return quads;
    }

    /** Emits the faces of a fluid cell that border no other fluid and no opaque full cube. */
    static int emitFluid(class_2338 pos, Function<class_2338, class_2680> blocks,
                         Function<class_2338, class_3610> fluids, class_4588 out) {
        boolean covered = !fluids.apply(neighbour(pos, FACES[1])).method_15769();
        float[] box = {0, 0, 0, 1, covered ? 1 : FLUID_TOP, 1};
        Matrix4f matrix = new Matrix4f().translation(pos.method_10263() & 15, pos.method_10264() & 15,
                pos.method_10260() & 15);
        int quads = 0;
        for (int[] face : FACES) {
            class_2338 n = neighbour(pos, face);
            if (!fluids.apply(n).method_15769() || face[1] <= 0 && blocks.apply(n).method_26216()) continue;
            emitQuad(out, matrix, face, box);
            quads++;
        }
        return quads;
    }

    private static boolean onBoundary(int[] face, float[] box) {
        for (int axis = 0; axis < 3; axis++) {
            if (face[axis] < 0) return box[axis] == 0F;
            if (face[axis] > 0) return box[axis + 3] == 1F;
        }
        return false;
    }

    private static class_2338 neighbour(class_2338 pos, int[] face) {
        return new class_2338(pos.method_10263() + face[0], pos.method_10264() + face[1], pos.method_10260() + face[2]);
    }

    private static void emitQuad(class_4588 out, Matrix4f matrix, int[] face, float[] box) {
        Vector3f v = new Vector3f();
        for (int c = 0; c < 4; c++) {
            int i = 3 + c * 3;
            matrix.transformPosition(box[face[i] * 3], box[1 + face[i + 1] * 3], box[2 + face[i + 2] * 3], v);
            out.method_22912(v.x, v.y, v.z)
                    .method_39415(0xFFFFFFFF)
                    .method_22913(CORNER_U[c], CORNER_V[c])
                    .method_60796(0, 10)
                    .method_22921(240, 240)
                    .method_22914(face[0], face[1], face[2]);
        }
    }
}
