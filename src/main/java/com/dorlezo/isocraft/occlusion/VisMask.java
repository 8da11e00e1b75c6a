/*
 * Holds one frame's visibility mask as a bitset over a fixed 48x24x48 grid anchored at an origin,
 * plus a second interior bitset and two packed-long sets. Local cells are laid out x fastest, then
 * z, then y, 32 per int word. test admits every cell of an unenclosed mask and none outside an
 * enclosed frame, while interiorTest rejects every cell of an unenclosed mask. The constructor
 * counts the interior bits once and, for enclosed frames only, folds the origin, both bitsets and
 * the two sets into a topology hash.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;

/**
 * Immutable structural-air visibility mask for one frame of a fixed-size grid.
 *
 * Membership (x, y, z) checks {@code words[lin(x,y,z) >> 5] & (1 << (lin & 31))}.
 */
@Environment(EnvType.CLIENT)
public final class VisMask {
    public static final int SX = 48, SY = 24, SZ = 48;
    /**
     * 48 * 24 * 48 = 55296 cells, which fills exactly 1728 words.
     */
    public static final int WORD_COUNT = (SX * SY * SZ + 31) >> 5;

    /** Unenclosed mask; {@link #test} admits every cell. */
    public static final VisMask NONE = new VisMask(false, 0, 0, 0,
            new int[0], new int[0], LongSets.EMPTY_SET, LongSets.EMPTY_SET,
            0, 0, 0, 0, 0, 0);

    private final boolean enclosed;
    private final int ox, oy, oz;
    private final int[] words;
    private final int[] interiorWords;
    private final int interiorCellCount;
    private final LongSet boundary, columns;
    private final int airMinX, airMinY, airMinZ, airMaxX, airMaxY, airMaxZ;
    private final long topologyHash;

    VisMask(boolean enclosed, int ox, int oy, int oz, int[] words, int[] interiorWords,
            LongSet boundary, LongSet columns, int airMinX, int airMinY, int airMinZ,
            int airMaxX, int airMaxY, int airMaxZ) {
        this.enclosed = enclosed;
        this.ox = ox; this.oy = oy; this.oz = oz; this.words = words;
        this.interiorWords = interiorWords;
        int cells = 0;
        // Popcount over the interior words, computed once at construction.
        for (int word : interiorWords) {
            cells += Integer.bitCount(word);
        }
        this.interiorCellCount = cells;
        this.boundary = boundary;
        this.columns = columns;
        this.airMinX = airMinX; this.airMinY = airMinY; this.airMinZ = airMinZ;
        this.airMaxX = airMaxX; this.airMaxY = airMaxY; this.airMaxZ = airMaxZ;
        // Only enclosed frames get a topology hash.
        this.topologyHash = enclosed ? computeTopologyHash() : 0L;
    }

    public int airMinX() { return airMinX; }
    public int airMinY() { return airMinY; }
    public int airMinZ() { return airMinZ; }
    public int airMaxX() { return airMaxX; }
    public int airMaxY() { return airMaxY; }
    public int airMaxZ() { return airMaxZ; }

    public boolean enclosed() { return enclosed; }
    public int originX() { return ox; }
    public int originY() { return oy; }
    public int originZ() { return oz; }
    /**
     * Both accessors return the backing arrays themselves, so writes through them change this
     * mask. interiorCellCount and topologyHash are not recomputed.
     */
    public int[] words() { return words; }
    public int[] interiorWords() { return interiorWords; }
    public int interiorCellCount() { return interiorCellCount; }
    public long topologyHash() { return topologyHash; }
    public LongSet boundary() { return boundary; }
    public LongSet columns() { return columns; }

    /** World membership test. True for everything when unenclosed, false outside the frame. */
    public boolean test(int x, int y, int z) {
        if (!enclosed) return true;
        int lx = x - ox, ly = y - oy, lz = z - oz;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= SX || ly >= SY || lz >= SZ) return false;
        // Example: local (1, 2, 3) gives 1 + 3*48 + 2*2304 = 4753, which is word 148, bit 17.
        int lin = lx + lz * SX + ly * (SX * SZ);
        return (words[lin >> 5] & (1 << (lin & 31))) != 0;
    }

    /** World membership in the interior words. */
    public boolean interiorTest(int x, int y, int z) {
        // Unlike test, an unenclosed mask admits no interior cell.
        if (!enclosed) return false;
        return test(interiorWords, ox, oy, oz, x, y, z);
    }

    /** True when the cell is in the mask and it or a face neighbour is interior. */
    public boolean localCaveProofTest(int x, int y, int z) {
        // A neighbour outside the frame fails the bounds check in test, so edge cells rely only on
        // in-frame neighbours.
        return enclosed && test(words, ox, oy, oz, x, y, z)
                && (interiorTest(x, y, z)
                || interiorTest(x + 1, y, z) || interiorTest(x - 1, y, z)
                || interiorTest(x, y + 1, z) || interiorTest(x, y - 1, z)
                || interiorTest(x, y, z + 1) || interiorTest(x, y, z - 1));
    }

    /** AABB-vs-mask intersection; false for a null box. */
    public boolean intersects(class_238 box) {
        if (box == null) return false;
        return MaskSpatialVisibility.intersectsAabb(enclosed, words, ox, oy, oz, SX, SY, SZ,
                box.field_1323, box.field_1322, box.field_1321,
                box.field_1320, box.field_1325, box.field_1324);
    }

    public boolean testCellOrFaceNeighbor(int x, int y, int z) {
        return MaskSpatialVisibility.cellOrFaceNeighbor(enclosed, words, ox, oy, oz,
                SX, SY, SZ, x, y, z);
    }

    /**
     * There is no bounds check, so callers must pass in-frame coordinates. An x outside [ox,
     * ox+48) aliases another cell or indexes past the array.
     */
    static void set(int[] words, int ox, int oy, int oz, int x, int y, int z) {
        int lin = (x - ox) + (z - oz) * SX + (y - oy) * (SX * SZ);
        words[lin >> 5] |= 1 << (lin & 31);
    }

    /**
     * Static form of the bounds-checked lookup, so the same layout can be read from any word
     * array, such as interiorWords.
     */
    static boolean test(int[] words, int ox, int oy, int oz, int x, int y, int z) {
        int lx = x - ox, ly = y - oy, lz = z - oz;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= SX || ly >= SY || lz >= SZ) return false;
        int lin = lx + lz * SX + ly * (SX * SZ);
        return (words[lin >> 5] & (1 << (lin & 31))) != 0;
    }

    private long computeTopologyHash() {
        // FNV-1a style, using the standard 64-bit offset basis and prime, but it folds whole
        // values rather than bytes. Int arguments are sign-extended to long.
        long hash = 0xcbf29ce484222325L;
        hash = fnv(hash, ox); hash = fnv(hash, oy); hash = fnv(hash, oz);
        for (int word : words) hash = fnv(hash, word);
        // A fixed separator keeps a bit moving between the full and interior arrays from producing
        // the same sequence.
        hash = fnv(hash, 0x6d61736bL); // separate interior from full-air words.
        for (int word : interiorWords) hash = fnv(hash, word);

        // Set iteration order is unspecified, so each element is mixed and combined with XOR and a
        // sum, which do not depend on order. The size is hashed too.
        long boundaryXor = 0L, boundarySum = 0L;
        for (long raw : boundary) {
            long mixed = mix64(raw);
            boundaryXor ^= mixed;
            boundarySum += mixed;
        }
        hash = fnv(hash, boundary.size());
        hash = fnv(hash, boundaryXor); hash = fnv(hash, boundarySum);

        long columnXor = 0L, columnSum = 0L;
        for (long raw : columns) {
            long mixed = mix64(raw);
            columnXor ^= mixed;
            columnSum += mixed;
        }
        hash = fnv(hash, columns.size());
        hash = fnv(hash, columnXor);
        return fnv(hash, columnSum);
    }

    private static long fnv(long hash, long value) {
        return (hash ^ value) * 0x100000001b3L;
    }

    private static long mix64(long value) {
        // The SplitMix64 finalizer spreads input bits across the whole word before the
        // order-independent XOR and sum.
        value ^= value >>> 30; value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27; value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
