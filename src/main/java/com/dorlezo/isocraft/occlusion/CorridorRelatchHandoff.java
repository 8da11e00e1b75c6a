/*
 * Tracks a corridor switch. While active, it reports the union of every predecessor and successor
 * passed in; once the latest target has been presented on two consecutive output calls, it returns
 * that target alone and resets. begin() starts or extends the handoff, accumulate() replaces the
 * target, exclude() removes one position from both sets, and output() advances the confirmation
 * once per call. The class replaces its set fields with new sets rather than modifying them.
 */
package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Holds the union of predecessor and successor corridors while switching to a
 * successor. Later successors replace the target but are merged into the
 * retained union until the target has been presented twice.
 */
public final class CorridorRelatchHandoff {
    private static final int PRESENTATION_CONFIRMATIONS = 2;

    private LongSet retained = LongSets.EMPTY_SET;
    private LongSet target = LongSets.EMPTY_SET;
    private int presentedTicks;
    private boolean active;

    public void begin(LongSet predecessor, LongSet successor) {
        requireSet(predecessor, "predecessor");
        requireSet(successor, "successor");
        // The first begin adopts the predecessor reference as is; a begin during an active handoff
        // merges it into the existing union instead, so earlier corridors stay covered.
        if (!active) {
            retained = predecessor;
            active = true;
        } else retained = union(retained, predecessor);
        accumulate(successor);
    }

    public void accumulate(LongSet successor) {
        requireSet(successor, "successor");
        if (!active) throw new IllegalStateException("handoff is not active");
        // Compared by equality, not identity, so passing an equal target again keeps the
        // confirmations already counted.
        if (!target.equals(successor)) presentedTicks = 0;
        retained = union(retained, successor);
        target = successor;
    }

    public void exclude(long packedPos) {
        if (!active) return;
        retained = without(retained, packedPos);
        LongSet nextTarget = without(target, packedPos);
        // without returns the same instance when the position was absent, so identity shows
        // whether the target really changed and confirmations must restart.
        if (nextTarget != target) {
            presentedTicks = 0;
            target = nextTarget;
        }
    }

    public LongSet output(boolean targetPresented) {
        if (!active) throw new IllegalStateException("handoff is not active");
        // Any call without presentation resets the count. For example, true, false, true leaves
        // the count at 1, so the union is still returned.
        presentedTicks = targetPresented ? presentedTicks + 1 : 0;
        if (presentedTicks < PRESENTATION_CONFIRMATIONS) return retained;
        // Read before clear(), which resets target to the empty set.
        LongSet successor = target;
        clear();
        return successor;
    }

    public LongSet target() { return target; }
    public LongSet retained() { return retained; }
    public boolean active() { return active; }

    public void clear() {
        retained = LongSets.EMPTY_SET;
        target = LongSets.EMPTY_SET;
        presentedTicks = 0;
        active = false;
    }

    private static LongSet union(LongSet first, LongSet second) {
        if (second.isEmpty()) return first;
        LongOpenHashSet union = new LongOpenHashSet(first);
        union.addAll(second);
        // Keeps the existing instance when the second set added nothing new, avoiding a needless
        // new set.
        return union.equals(first) ? first : LongSets.unmodifiable(union);
    }

    private static LongSet without(LongSet source, long packedPos) {
        if (!source.contains(packedPos)) return source;
        LongOpenHashSet copy = new LongOpenHashSet(source);
        copy.remove(packedPos);
        // A copy that became empty collapses to the shared empty set.
        return copy.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(copy);
    }

    private static void requireSet(LongSet value, String name) {
        if (value == null) throw new IllegalArgumentException(name);
    }
}
