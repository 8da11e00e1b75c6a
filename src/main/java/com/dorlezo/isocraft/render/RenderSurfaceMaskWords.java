/*
 * Reads and writes single cells in flat bit arrays covering a box of sizeX × sizeY × sizeZ cells
 * placed at an origin. A cell's bit index is localX + localZ·sizeX + localY·sizeX·sizeZ, with 32
 * bits per int word. copyBase makes the destination array, and includeAdjacentSurfaceCell tests
 * the base with containsCell and writes the destination with includeCell.
 */
package com.dorlezo.isocraft.render;

import java.util.Arrays;

/** Bit-buffer helpers for the render surface mask words. */
public final class RenderSurfaceMaskWords {
    private RenderSurfaceMaskWords() {}

    public static int[] copyBase(int[] baseWords, int wordCount) {
        if (baseWords == null || wordCount < 0) {
            throw new IllegalArgumentException("mask words");
        }
        // copyOf truncates or zero-pads the copy to exactly wordCount words.
        return Arrays.copyOf(baseWords, wordCount);
    }

    public static boolean includeCell(
            int[] words, int sizeX, int sizeY, int sizeZ,
            int originX, int originY, int originZ,
            int x, int y, int z) {
        int localX = x - originX;
        int localY = y - originY;
        int localZ = z - originZ;
        // Cells outside the box are ignored with a false result rather than an exception.
        if (localX < 0 || localY < 0 || localZ < 0
                || localX >= sizeX || localY >= sizeY || localZ >= sizeZ) {
            return false;
        }
        // With sizeX = sizeZ = 4, local cell (1, 2, 3) gives 1 + 3·4 + 2·16 = 45, which is word 1,
        // bit 13.
        int bit = localX + localZ * sizeX + localY * sizeX * sizeZ;
        int word = bit >> 5;
        if (word >= words.length) {
            // A buffer shorter than the box throws here, whereas containsCell just reports the
            // cell as unset.
            throw new IllegalArgumentException("mask word buffer is too small");
        }
        int mask = 1 << (bit & 31);
        // The result is true only when this call set a bit that was previously clear.
        boolean changed = (words[word] & mask) == 0;
        words[word] |= mask;
        return changed;
    }

    /**
     * Sets a cell in the destination words only when one of its six face
     * neighbours is set in the base words. Testing the base rather than the
     * destination keeps the result independent of the order in which cells
     * are added.
     */
    public static boolean includeAdjacentSurfaceCell(
            int[] baseWords, int[] destinationWords,
            int sizeX, int sizeY, int sizeZ,
            int originX, int originY, int originZ,
            int x, int y, int z) {
        if (baseWords == null || destinationWords == null) {
            throw new IllegalArgumentException("mask words");
        }
        // Neighbours that fall outside the box count as unset, so a cell on the box edge has fewer
        // chances to qualify.
        boolean nearBaseSurface =
                containsCell(baseWords, sizeX, sizeY, sizeZ,
                        originX, originY, originZ, x + 1, y, z)
                || containsCell(baseWords, sizeX, sizeY, sizeZ,
                        originX, originY, originZ, x - 1, y, z)
                || containsCell(baseWords, sizeX, sizeY, sizeZ,
                        originX, originY, originZ, x, y + 1, z)
                || containsCell(baseWords, sizeX, sizeY, sizeZ,
                        originX, originY, originZ, x, y - 1, z)
                || containsCell(baseWords, sizeX, sizeY, sizeZ,
                        originX, originY, originZ, x, y, z + 1)
                || containsCell(baseWords, sizeX, sizeY, sizeZ,
                        originX, originY, originZ, x, y, z - 1);
        // When no neighbour is set, includeCell is skipped and the destination stays untouched.
        return nearBaseSurface && includeCell(
                destinationWords, sizeX, sizeY, sizeZ, originX, originY, originZ,
                x, y, z);
    }

    public static boolean containsCell(
            int[] words, int sizeX, int sizeY, int sizeZ,
            int originX, int originY, int originZ,
            int x, int y, int z) {
        int localX = x - originX;
        int localY = y - originY;
        int localZ = z - originZ;
        if (localX < 0 || localY < 0 || localZ < 0
                || localX >= sizeX || localY >= sizeY || localZ >= sizeZ) {
            return false;
        }
        int bit = localX + localZ * sizeX + localY * sizeX * sizeZ;
        int word = bit >> 5;
        // A bit past the end of a short buffer reads as unset instead of throwing.
        return word < words.length && (words[word] & (1 << (bit & 31))) != 0;
    }
}
