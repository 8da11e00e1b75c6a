// Stand-in for the game's section position (class_4076): 16-block cube coordinates, and the
// packed section key (x: 22 bits high, z: 22 bits middle, y: 20 bits low, two's complement).
package net.minecraft;

public class class_4076 extends class_2382 {
    private static final long MASK_XZ = (1L << 22) - 1, MASK_Y = (1L << 20) - 1;

    public class_4076(int sectionX, int sectionY, int sectionZ) {
        super(sectionX, sectionY, sectionZ);
    }

    /** The section holding the block. */
    public static class_4076 method_18682(class_2338 pos) {
        return new class_4076(method_18675(pos.method_10263()), method_18675(pos.method_10264()),
                method_18675(pos.method_10260()));
    }

    /** Block coordinate to section coordinate (floors negatives). */
    public static int method_18675(int block) {
        return block >> 4;
    }

    public static long method_18685(int x, int y, int z) {
        return (x & MASK_XZ) << 42 | (z & MASK_XZ) << 20 | (y & MASK_Y);
    }

    public static int method_18686(long key) {
        return (int) (key >> 42);
    }

    public static int method_18689(long key) {
        return (int) (key << 44 >> 44);
    }

    public static int method_18690(long key) {
        return (int) (key << 22 >> 42);
    }
}
