package com.dorlezo.isocraft.occlusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Accessor for the attached vanilla mesh capture. */
@Environment(EnvType.CLIENT)
public interface VanillaMeshCaptureAccess {
    /**
     * Prefixed name is the mixin accessor for the capture attached to the vanilla object.
     */
    IsoOcclusion.VanillaMeshCapture isocraft$vanillaCapture();
}
