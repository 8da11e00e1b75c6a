package com.dorlezo.isocraft.occlusion;

/** Backend-independent rules for the local cave cutaway. */
public final class LocalCaveCutawayPolicy {
    private LocalCaveCutawayPolicy() {}

    /**
     * The shader window is used only while no replacement renderer owns the
     * frame; with a replacement renderer the local cave is cut from the mesh.
     */
    public static boolean usesShaderWindow(boolean replacementRenderer, boolean localCaveSet) {
        // Exactly one of the shader and mesh windows applies when a local cave is set; neither
        // applies without one.
        return localCaveSet && !replacementRenderer;
    }

    public static boolean usesMeshWindow(boolean replacementRenderer, boolean localCaveSet) {
        return localCaveSet && replacementRenderer;
    }

    /**
     * Returns the safety-carve requirement. A mesh window always requires it;
     * otherwise the camera corridor decides.
     */
    public static boolean requiresSafetyCarve(boolean meshWindow, boolean enclosed,
                                              boolean cameraEmbedded, boolean rejectedThickRun) {
        // The corridor check is skipped entirely for a mesh window, so its inputs only matter on
        // the shader path.
        return meshWindow || CameraCorridor.required(enclosed, cameraEmbedded, rejectedThickRun);
    }
}
