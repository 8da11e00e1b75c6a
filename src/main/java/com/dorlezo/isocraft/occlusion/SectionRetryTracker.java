package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Iterator;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/** Bounded retry scheduler for vanilla section meshes. */
public final class SectionRetryTracker {
    static final int BURST_TICKS = 20;
    static final int VANILLA_RECOVERY_TICKS = 60;
    static final int RETRY_TICKS = 800;
    private final Long2IntOpenHashMap ages = new Long2IntOpenHashMap();

    /** Ages every tracked section by one tick and drops those that reach the retry limit. */
    public void advanceTick() {
        ObjectIterator<Long2IntMap.Entry> iterator = ages.long2IntEntrySet().fastIterator();
        while (iterator.hasNext()) {
            Long2IntMap.Entry entry = iterator.next();
            int nextAge = entry.getIntValue() + 1;
            // A section is dropped when its age reaches 800, so ages never go past 799.
            if (nextAge >= RETRY_TICKS) {
                iterator.remove();
            } else {
                entry.setValue(nextAge);
            }
        }
    }

    /** Restarts the retry cadence for a section. */
    public void refresh(long sectionPos) {
        // Refreshing resets the age to 0, so the section is due at once on the next pass.
        ages.put(sectionPos, 0);
    }

    public void complete(long sectionPos) {
        ages.remove(sectionPos);
    }

    public void forEachDue(LongConsumer consumer) {
        forEachDue(true, consumer);
    }

    /**
     * Fresh sections are always due; with periodic retries, sections are also due every other tick
     * during the burst and every tenth tick afterwards.
     */
    public void forEachDue(boolean periodicRetries, LongConsumer consumer) {
        for (Iterator<Long2IntMap.Entry> iterator = ages.long2IntEntrySet().iterator(); iterator.hasNext();) {
            Long2IntMap.Entry entry = iterator.next();
            int age = entry.getIntValue();
            // With periodic retries, ages 2, 4 to 18, then 20, 30, 40 are due; age 10 meets both
            // rules but is reported once.
            if (age == 0 || (periodicRetries && ((age < BURST_TICKS && age % 2 == 0) || age % 10 == 0))) {
                consumer.accept(entry.getLongKey());
            }
        }
    }

    /** Recovery uses its own cadence, independent of the retry burst. */
    public void forEachVanillaRecoveryDue(LongConsumer consumer) {
        forEachVanillaRecoveryDue(sectionPos -> false, consumer);
    }

    /** Sections that are already presented are removed instead of being reported. */
    public void forEachVanillaRecoveryDue(LongPredicate alreadyPresented, LongConsumer consumer) {
        ObjectIterator<Long2IntMap.Entry> iterator = ages.long2IntEntrySet().fastIterator();
        while (iterator.hasNext()) {
            Long2IntMap.Entry entry = iterator.next();
            long sectionPos = entry.getLongKey();
            // Presented sections are removed during iteration, so this pass also prunes the
            // tracker.
            if (alreadyPresented.test(sectionPos)) {
                iterator.remove();
                continue;
            }
            int age = entry.getIntValue();
            // Recovery fires at ages 0, 60, 120 and so on up to 780, before the section expires at
            // 800.
            if (age == 0 || age % VANILLA_RECOVERY_TICKS == 0) {
                consumer.accept(sectionPos);
            }
        }
    }

    public void clear() {
        ages.clear();
    }

    int size() {
        return ages.size();
    }

    int age(long sectionPos) {
        // Age -1 means untracked, since stored ages are never negative.
        return ages.getOrDefault(sectionPos, -1);
    }
}
