/*
 * Caches at most one key and entry pair for the final camera carve. remember stores the pair, peek
 * returns the entry without removing it when the keys are equal, and take returns it under the
 * same test and always empties the cache. Keys compare by record equality over every input, with
 * coordinates held as raw double bits, so reuse needs bitwise-identical inputs. Keys with
 * fullTopCut or localCaveMode set are never stored; remember clears the cache for them instead.
 */
package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraProjectionLease;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * A single-entry cache for the final camera carve, keyed on its exact inputs.
 * Entries are not kept when a full top cut or local cave mode is active.
 */
public final class PreparedFinalCameraCarve {
    /** All inputs of the carve; coordinates are stored as their double bits. */
    public record Key(long motionRevision,
                      long topologyRevision,
                      long maskTopology,
                      boolean enclosed,
                      boolean fullTopCut,
                      CameraProjectionLease.Basis projection,
                      long focusX, long focusY, long focusZ,
                      long nearX, long nearY, long nearZ,
                      long farX, long farY, long farZ,
                      long supportBlock, long cutFeet, long cutEye,
                      int navigationTopY,
                      boolean localCaveMode) {
        /**
         * Only motionRevision and projection are validated; a revision of zero or less, or a
         * missing projection, makes the constructor throw.
         */
        public Key {
            if (motionRevision <= 0L || projection == null) {
                throw new IllegalArgumentException("prepared final camera carve key");
            }
        }

        /**
         * Each double input goes through bits, so a NaN or infinite coordinate makes key creation
         * throw instead of producing a key.
         */
        public static Key of(final long motionRevision,
                             final long topologyRevision,
                             final long maskTopology,
                             final boolean enclosed,
                             final boolean fullTopCut,
                             final CameraProjectionLease.Basis projection,
                             final double focusX, final double focusY, final double focusZ,
                             final double nearX, final double nearY, final double nearZ,
                             final double farX, final double farY, final double farZ,
                             final long supportBlock,
                             final double cutFeet, final double cutEye,
                             final int navigationTopY,
                             final boolean localCaveMode) {
            return new Key(motionRevision, topologyRevision, maskTopology,
                    enclosed, fullTopCut, projection,
                    bits(focusX), bits(focusY), bits(focusZ),
                    bits(nearX), bits(nearY), bits(nearZ),
                    bits(farX), bits(farY), bits(farZ),
                    supportBlock, bits(cutFeet), bits(cutEye),
                    navigationTopY, localCaveMode);
        }

        private static long bits(final double value) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException(
                        "prepared final camera carve coordinate");
            }
            // Because the raw bits are compared, 0.0 and -0.0 give different keys and will not
            // reuse each other's entry.
            return Double.doubleToLongBits(value);
        }
    }

    /**
     * The four sets are stored as the references given, without copying, so later changes to them
     * also change the cached entry.
     */
    public record Entry(LongSet target,
                        LongSet aperture,
                        CaveAperture.Profile apertureProfile,
                        LongSet endpointCarve) {
        public Entry {
            if (target == null || aperture == null || apertureProfile == null
                    || endpointCarve == null) {
                throw new IllegalArgumentException("prepared final camera carve entry");
            }
        }
    }

    /**
     * key and entry are always set and cleared together, so entry is non-null exactly when a key
     * is held.
     */
    private Key key;
    private Entry entry;

    public static boolean exactReuseSupported(final boolean fullTopCut,
                                              final boolean localCaveMode) {
        return !fullTopCut && !localCaveMode;
    }

    public boolean remember(final Key nextKey,
                            final LongSet target,
                            final LongSet aperture,
                            final CaveAperture.Profile apertureProfile) {
        // Without a separate endpoint carve, the target set also serves as the endpoint carve.
        return remember(nextKey, target, aperture, apertureProfile, target);
    }

    public boolean remember(final Key nextKey,
                            final LongSet target,
                            final LongSet aperture,
                            final CaveAperture.Profile apertureProfile,
                            final LongSet endpointCarve) {
        if (nextKey == null) {
            throw new IllegalArgumentException("prepared final camera carve key");
        }
        // The cache is cleared so that no earlier entry can be returned for an unsupported key.
        if (!exactReuseSupported(nextKey.fullTopCut(), nextKey.localCaveMode())) {
            clear();
            return false;
        }
        // Any previous pair is replaced.
        key = nextKey;
        entry = new Entry(target, aperture, apertureProfile, endpointCarve);
        return true;
    }

    public Entry peek(final Key expectedKey) {
        // Leaves the cache unchanged; a null or unequal key returns null.
        return expectedKey != null && expectedKey.equals(key) ? entry : null;
    }

    public Entry take(final Key expectedKey) {
        final Entry result = expectedKey != null && expectedKey.equals(key)
                ? entry : null;
        // The cache is cleared even when the key does not match, so a mismatched take also drops
        // the entry.
        clear();
        return result;
    }

    public boolean active() {
        return entry != null;
    }

    public void clear() {
        key = null;
        entry = null;
    }
}
