// Stand-in for the game's block position (class_2338): integer position, packed long form
// (x: 26 bits high, z: 26 bits middle, y: 12 bits low, each two's complement).
package net.minecraft;

public class class_2338 extends class_2382 {
    private static final long MASK_XZ = (1L << 26) - 1, MASK_Y = (1L << 12) - 1;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** Block containing the point (each coordinate floored). */
    public static class_2338 method_49638(class_243 v) {
        return new class_2338(class_3532.method_15357(v.field_1352), class_3532.method_15357(v.field_1351),
                class_3532.method_15357(v.field_1350));
    }

    public static long method_10064(int x, int y, int z) {
        return (x & MASK_XZ) << 38 | (z & MASK_XZ) << 12 | (y & MASK_Y);
    }

    public static int method_10061(long packed) {
        return (int) (packed >> 38);
    }

    public static int method_10071(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public long method_10063() {
        return method_10064(method_10263(), method_10264(), method_10260());
    }

    /** The neighbour one step in the direction. */
    public class_2338 method_10093(class_2350 d) {
        return new class_2338(method_10263() + d.method_10148(), method_10264() + d.method_10164(),
                method_10260() + d.method_10165());
    }

    /** An immutable copy (this one already is). */
    public class_2338 method_10062() {
        return this;
    }

    /** A position that can be moved in place (scratch cursor for loops). */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
