package com.dorlezo.isocraft.occlusion;

/**
 * Whether a block lies inside the 16-block section volume starting at a section origin.
 */
public final class SectionOwnership {
    private static final int SIZE = 16;

    private SectionOwnership() {}

    public static boolean contains(int originX, int originY, int originZ, int x, int y, int z) {
        return within(originX, x) && within(originY, y) && within(originZ, z);
    }

    private static boolean within(int origin, int coordinate) {
        // Long arithmetic keeps a far-apart origin and coordinate from overflowing into a false
        // match.
        long delta = (long) coordinate - origin;
        return delta >= 0L && delta < SIZE;
    }
}
