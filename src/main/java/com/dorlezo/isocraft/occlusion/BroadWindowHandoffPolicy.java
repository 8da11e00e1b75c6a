/*
 * Lets a successor start whenever no broad-window handoff is active, and during an active handoff
 * only on structural invalidation.
 */
package com.dorlezo.isocraft.occlusion;

public final class BroadWindowHandoffPolicy {
    private BroadWindowHandoffPolicy() {}

    public static boolean mayStartSuccessor(
        boolean broadWindowHandoffActive, boolean structuralInvalidation
    ) {
        return !broadWindowHandoffActive || structuralInvalidation;
    }
}
