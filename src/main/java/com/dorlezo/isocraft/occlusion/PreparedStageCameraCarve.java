/*
 * Caches one carve set under a key made of revisions, renderer flags and camera values, with the
 * camera doubles stored as exact bit patterns, so a lookup hits only when every field matches
 * exactly. Callers build a key with Key.of, store the computed set with remember, and on later
 * frames call peek with a freshly built key. A null result from peek means the carve must be
 * computed and remembered again. Only one entry is held, so remembering a new key replaces the
 * previous one.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Holds the stage-only local-cave carve for the current subpixel camera eye.
 * The key is an exact IEEE-bit match, not tolerance-based invalidation.
 */
public final class PreparedStageCameraCarve {
    private Key key;
    private LongSet carve;

    public record Key(
            long motionRevision,
            long topologyRevision,
            long maskTopology,
            boolean replacementRenderer,
            boolean fullTopCut,
            long fraction,
            long eyeX,
            long eyeY,
            long eyeZ,
            long verticalFov,
            long aspect,
            long supportBlock,
            int navigationTopY,
            boolean localCaveMode) {
        /**
         * A motion revision of zero or below is rejected, so zero can never serve as a valid
         * revision in a key.
         */
        public Key {
            if (motionRevision <= 0L) {
                throw new IllegalArgumentException("stage camera carve revision");
            }
        }

        public static Key of(
                long motionRevision,
                long topologyRevision,
                long maskTopology,
                boolean replacementRenderer,
                boolean fullTopCut,
                double fraction,
                double eyeX,
                double eyeY,
                double eyeZ,
                double verticalFov,
                double aspect,
                long supportBlock,
                int navigationTopY,
                boolean localCaveMode) {
            return new Key(
                    motionRevision, topologyRevision, maskTopology, replacementRenderer, fullTopCut,
                    bits(fraction), bits(eyeX), bits(eyeY), bits(eyeZ),
                    bits(verticalFov), bits(aspect), supportBlock, navigationTopY, localCaveMode);
        }

        /**
         * NaN and infinities are rejected before conversion. Because doubleToLongBits compares
         * exact bits, 0.5 and 0.5000000001 give different keys, and so do -0.0 and 0.0.
         */
        private static long bits(double value) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("stage camera carve coordinate");
            }
            return Double.doubleToLongBits(value);
        }
    }

    public void remember(Key nextKey, LongSet nextCarve) {
        if (nextKey == null || nextCarve == null) {
            throw new IllegalArgumentException("stage camera carve entry");
        }
        this.key = nextKey;
        this.carve = nextCarve;
    }

    public LongSet peek(Key expectedKey) {
        // The stored set is returned only when the record's equals matches every field; a null
        // key, a cleared cache or any differing field yields null. The set is handed back as
        // stored, not copied.
        return expectedKey != null && expectedKey.equals(key) ? carve : null;
    }

    public void clear() {
        key = null;
        carve = null;
    }
}
