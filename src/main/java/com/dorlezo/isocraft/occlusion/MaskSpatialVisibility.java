/*
 * Answers whether any set bit of a packed voxel mask falls in a box or in a cell's face
 * neighborhood. The mask covers the window from origin to origin + size - 1 on each axis. Bit
 * index localX + localZ·sizeX + localY·sizeX·sizeZ is stored 32 per int word, lowest bit first.
 * When enclosed is false, both queries return true without reading the mask.
 */
package com.dorlezo.isocraft.occlusion;

/** Visibility tests against one bit-packed voxel mask window. */
public final class MaskSpatialVisibility {
    private MaskSpatialVisibility() {
    }

    /**
     * The box is treated as half-open [min, max) on each axis and is clipped to the window. The
     * scan returns at the first set bit found.
     */
    public static boolean intersectsAabb(boolean enclosed,
                                         int[] words,
                                         int originX,
                                         int originY,
                                         int originZ,
                                         int sizeX,
                                         int sizeY,
                                         int sizeZ,
                                         double minX,
                                         double minY,
                                         double minZ,
                                         double maxX,
                                         double maxY,
                                         double maxZ) {
        if (!enclosed) {
            return true;
        }
        // Empty, inverted or NaN boxes intersect nothing; infinite bounds are allowed and saturate
        // in floorToInt.
        if (words == null || sizeX <= 0 || sizeY <= 0 || sizeZ <= 0
                || Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ)
                || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ)
                || maxX <= minX || maxY <= minY || maxZ <= minZ) {
            return false;
        }
        // The window end is computed in double so that origin + size cannot overflow int.
        double windowMaxX = (double) originX + sizeX;
        double windowMaxY = (double) originY + sizeY;
        double windowMaxZ = (double) originZ + sizeZ;
        // A box that only touches a window face, such as maxX == originX, lies outside.
        if (maxX <= originX || maxY <= originY || maxZ <= originZ
                || minX >= windowMaxX || minY >= windowMaxY || minZ >= windowMaxZ) {
            return false;
        }

        int firstX = Math.max(originX, floorToInt(minX));
        int firstY = Math.max(originY, floorToInt(minY));
        int firstZ = Math.max(originZ, floorToInt(minZ));
        // nextDown keeps a cell whose low face equals max out of the range. Example: box [2.0,
        // 3.0) gives floor(nextDown(3.0)) = 2, so only cell 2 is checked.
        int lastX = Math.min(originX + sizeX - 1, floorToInt(Math.nextDown(maxX)));
        int lastY = Math.min(originY + sizeY - 1, floorToInt(Math.nextDown(maxY)));
        int lastZ = Math.min(originZ + sizeZ - 1, floorToInt(Math.nextDown(maxZ)));
        // x is the innermost loop because consecutive x values are adjacent bits in the packed
        // layout.
        for (int y = firstY; y <= lastY; ++y) {
            for (int z = firstZ; z <= lastZ; ++z) {
                for (int x = firstX; x <= lastX; ++x) {
                    if (test(words, originX, originY, originZ,
                            sizeX, sizeY, sizeZ, x, y, z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if the cell or any of its six face neighbors is set; neighbors outside the window count
     * as unset.
     */
    public static boolean cellOrFaceNeighbor(boolean enclosed,
                                             int[] words,
                                             int originX,
                                             int originY,
                                             int originZ,
                                             int sizeX,
                                             int sizeY,
                                             int sizeZ,
                                             int x,
                                             int y,
                                             int z) {
        if (!enclosed) {
            return true;
        }
        return test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x, y, z)
                || test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x - 1, y, z)
                || test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x + 1, y, z)
                || test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x, y - 1, z)
                || test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x, y + 1, z)
                || test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x, y, z - 1)
                || test(words, originX, originY, originZ, sizeX, sizeY, sizeZ, x, y, z + 1);
    }

    private static boolean test(int[] words,
                                int originX,
                                int originY,
                                int originZ,
                                int sizeX,
                                int sizeY,
                                int sizeZ,
                                int x,
                                int y,
                                int z) {
        // Coordinates outside the window read as unset instead of indexing past the packed data.
        int localX = x - originX;
        int localY = y - originY;
        int localZ = z - originZ;
        if (localX < 0 || localY < 0 || localZ < 0
                || localX >= sizeX || localY >= sizeY || localZ >= sizeZ) {
            return false;
        }
        // Example: sizeX 4, sizeZ 4 and local (1, 2, 3) give 1 + 3·4 + 2·16 = 45, which is word 1,
        // bit 13.
        int linear = localX + localZ * sizeX + localY * sizeX * sizeZ;
        int word = linear >>> 5;
        // A words array shorter than the window needs reads its missing bits as unset instead of
        // throwing.
        return word < words.length && (words[word] & (1 << (linear & 31))) != 0;
    }

    /**
     * Saturates at the int limits instead of throwing, so infinite box bounds clamp to the window
     * edges.
     */
    private static int floorToInt(double value) {
        double floor = Math.floor(value);
        if (floor <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (floor >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) floor;
    }
}
