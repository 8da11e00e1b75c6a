// Stand-in for Sodium's level slice: a copy of one section's blocks plus a one-block border,
// read by the section mesher.
package net.caffeinemc.mods.sodium.client.world;

import java.util.Arrays;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4076;

public class LevelSlice {
    private static final int SIZE = 18;

    private final class_1937 level;
    private final class_2680[] states = new class_2680[SIZE * SIZE * SIZE];
    private int minX, minY, minZ;

    public LevelSlice(class_1937 level) {
        this.level = level;
    }

    public void copyData(class_4076 origin) {
        this.minX = (origin.method_10263() << 4) - 1;
        this.minY = (origin.method_10264() << 4) - 1;
        this.minZ = (origin.method_10260() << 4) - 1;
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int i = 0; i < this.states.length; i++) {
            pos.method_10103(this.minX + i % SIZE, this.minY + i / (SIZE * SIZE), this.minZ + i / SIZE % SIZE);
            // Reads the live level directly, whereas Sodium's slice copies from section snapshots
            // cloned on the main thread.
            this.states[i] = this.level.method_8320(pos);
        }
    }

    public void reset() {
        Arrays.fill(this.states, null);
    }

    /** Air outside the copied box or after reset. */
    public class_2680 getBlockState(int x, int y, int z) {
        int lx = x - this.minX, ly = y - this.minY, lz = z - this.minZ;
        class_2680 state = lx >= 0 && ly >= 0 && lz >= 0 && lx < SIZE && ly < SIZE && lz < SIZE
                ? this.states[(ly * SIZE + lz) * SIZE + lx] : null;
        return state != null ? state : class_2246.field_10124.method_9564();
    }
}
