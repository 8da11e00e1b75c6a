package com.dorlezo.isocraft.occlusion;

/**
 * Pure visibility predicate for interaction queries: a face is visible when the
 * block or its air side is in the room mask, or the air side is presented as hidden.
 */
public final class SurfaceInteractionPolicy {
    private SurfaceInteractionPolicy() {}

    public static boolean faceVisible(boolean blockInRoomMask,
            boolean airSideInRoomMask, boolean airSidePresentedAsHidden) {
        // Any one of the three conditions makes the face visible.
        return blockInRoomMask || airSideInRoomMask || airSidePresentedAsHidden;
    }
}
