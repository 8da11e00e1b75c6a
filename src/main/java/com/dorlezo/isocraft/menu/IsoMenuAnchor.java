/*
 * Keeps the last recorded block position and entity, each with a System.nanoTime stamp, so callers
 * can ask whether either was recorded within a given number of milliseconds and which was recorded
 * later.
 */
package com.dorlezo.isocraft.menu;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2338;

/** Most recently recorded block and entity, used to anchor menus. */
@Environment(EnvType.CLIENT)
public final class IsoMenuAnchor {
    private static class_2338 block;
    private static long blockNanos;
    private static class_1297 entity;
    private static long entityNanos;

    private IsoMenuAnchor() {
    }

    public static void recordBlock(class_2338 pos) {
        // Stores the result of method_10062 rather than pos itself; a null pos clears the block
        // but still refreshes its stamp.
        block = pos == null ? null : pos.method_10062();
        blockNanos = System.nanoTime();
    }

    public static void recordEntity(class_1297 newEntity) {
        entity = newEntity;
        entityNanos = System.nanoTime();
    }

    public static class_2338 recentBlock(long withinMs) {
        return block != null && isFresh(blockNanos, withinMs) ? block : null;
    }

    public static class_1297 recentEntity(long withinMs) {
        return entity != null && isFresh(entityNanos, withinMs) ? entity : null;
    }

    /**
     * Ties count as entity-newer, including the state where neither was ever recorded and both
     * stamps are zero.
     */
    public static boolean entityNewer() {
        return entityNanos >= blockNanos;
    }

    private static boolean isFresh(long stampNanos, long withinMs) {
        // Example: withinMs 250 allows up to 250,000,000 ns elapsed; subtracting nanoTime values
        // stays correct even if the counter wraps.
        return System.nanoTime() - stampNanos <= withinMs * 1_000_000L;
    }
}
