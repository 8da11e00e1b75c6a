/*
 * Maps renderer and mask-composite conditions to one of three hidden-set decisions, and
 * hiddenAuthorized is a boolean shortcut over decide. The checks in decide run in a fixed order,
 * so an earlier condition wins. For example, without a replacement renderer the result is
 * APPLY_DESIRED whatever the other flags are.
 */
package com.dorlezo.isocraft.occlusion;

/** Decides when the mesh renderer may own the shipped covered room's hidden set. */
public final class RendererCapabilityPolicy {

    public enum CompositeState {
        MATCH,
        PENDING,
        UNAVAILABLE
    }

    public enum HiddenDecision {
        APPLY_DESIRED,
        HOLD_CURRENT,
        DRAW_REAL_WORLD
    }

    private RendererCapabilityPolicy() {}

    public static boolean hiddenAuthorized(boolean replacementRenderer, boolean enclosed,
            boolean meshPresentationChain, boolean visibilityHook, boolean currentMaskComposite) {
        // A false composite flag maps to UNAVAILABLE, never PENDING, and the generation flag is
        // passed as false, so this shortcut can never reach HOLD_CURRENT.
        CompositeState composite = currentMaskComposite
                ? CompositeState.MATCH
                : CompositeState.UNAVAILABLE;
        return decide(
                replacementRenderer, enclosed, meshPresentationChain, visibilityHook,
                composite, false) == HiddenDecision.APPLY_DESIRED;
    }

    public static HiddenDecision decide(boolean replacementRenderer, boolean enclosed,
            boolean meshPresentationChain, boolean visibilityHook, CompositeState composite,
            boolean sameWorldCurrentGeneration) {
        if (!replacementRenderer) {
            return HiddenDecision.APPLY_DESIRED;
        }
        // The presentation chain is checked before enclosure, so a missing chain forces the real
        // world even for an unenclosed mask.
        if (!meshPresentationChain) {
            return HiddenDecision.DRAW_REAL_WORLD;
        }
        if (!enclosed) {
            return HiddenDecision.APPLY_DESIRED;
        }
        if (!visibilityHook) {
            return HiddenDecision.DRAW_REAL_WORLD;
        }
        if (composite == CompositeState.MATCH) {
            return HiddenDecision.APPLY_DESIRED;
        }
        // PENDING holds the current set only within the same world and generation; otherwise it
        // falls through to DRAW_REAL_WORLD, the same as UNAVAILABLE.
        if (composite == CompositeState.PENDING && sameWorldCurrentGeneration) {
            return HiddenDecision.HOLD_CURRENT;
        }
        return HiddenDecision.DRAW_REAL_WORLD;
    }
}
