/*
 * Answers whether a chunk column or a single block column overlaps an axis-aligned XZ box. The box
 * is either a square of a given radius around a point, or the box spanned by the camera and player
 * positions widened by padding. Each method is a static test with no shared state, Y is never
 * considered, and bounds are inclusive, so touching edges count as overlap.
 */
package com.dorlezo.isocraft.occlusion;

/**
 * Overlap tests between chunks or blocks and a padded point or camera/player
 * segment bounding box. Coordinates are block-space values.
 */
public final class ChunkTopologyPolicy {
    private ChunkTopologyPolicy() {}

    /**
     * A chunk spans chunkX*16 through chunkX*16+15. For example, chunk 2 covers 32..47, so point
     * 50 with radius 3 reaches down to 47 and counts as near. A negative radius is rejected.
     */
    public static boolean chunkNearPoint(int chunkX, int chunkZ, int pointX, int pointZ, int radius) {
        if (radius < 0) throw new IllegalArgumentException("chunk radius");
        // Widened to long so that multiplying by 16 and adding or subtracting the radius cannot
        // overflow int.
        long chunkMinX = (long) chunkX * 16L, chunkMaxX = chunkMinX + 15L;
        long chunkMinZ = (long) chunkZ * 16L, chunkMaxZ = chunkMinZ + 15L;
        return chunkMaxX >= (long) pointX - radius && chunkMinX <= (long) pointX + radius
            && chunkMaxZ >= (long) pointZ - radius && chunkMinZ <= (long) pointZ + radius;
    }

    public static boolean chunkIntersectsSegmentBounds(int chunkX, int chunkZ,
                                                       double cameraX, double cameraZ,
                                                       int playerX, int playerZ,
                                                       double padding) {
        // Checked first because a NaN would make every comparison below false and an infinity
        // would make the box unbounded, both without any error.
        requireFinite(cameraX, cameraZ, padding);
        if (padding < 0.0) throw new IllegalArgumentException("segment padding");
        // Chunk bounds are computed in double so they compare directly with the fractional camera
        // coordinates; the int player coordinates are promoted inside Math.min and Math.max.
        double chunkMinX = chunkX * 16.0, chunkMaxX = chunkMinX + 15.0;
        double chunkMinZ = chunkZ * 16.0, chunkMaxZ = chunkMinZ + 15.0;
        return chunkMaxX >= Math.min(cameraX, playerX) - padding
            && chunkMinX <= Math.max(cameraX, playerX) + padding
            && chunkMaxZ >= Math.min(cameraZ, playerZ) - padding
            && chunkMinZ <= Math.max(cameraZ, playerZ) + padding;
    }

    /**
     * Block-level variant of the padded segment bounding-box test.
     */
    public static boolean blockIntersectsSegmentBounds(int blockX, int blockZ,
                                                       double cameraX, double cameraZ,
                                                       int playerX, int playerZ,
                                                       double padding) {
        requireFinite(cameraX, cameraZ, padding);
        if (padding < 0.0) throw new IllegalArgumentException("segment padding");
        // Here the block is treated as a single point rather than a 16-wide span, so it must fall
        // within the padded min and max on both axes.
        return blockX >= Math.min(cameraX, playerX) - padding
            && blockX <= Math.max(cameraX, playerX) + padding
            && blockZ >= Math.min(cameraZ, playerZ) - padding
            && blockZ <= Math.max(cameraZ, playerZ) + padding;
    }

    private static void requireFinite(double cameraX, double cameraZ, double padding) {
        if (!Double.isFinite(cameraX) || !Double.isFinite(cameraZ) || !Double.isFinite(padding)) {
            throw new IllegalArgumentException("finite chunk overlap coordinates required");
        }
    }
}
