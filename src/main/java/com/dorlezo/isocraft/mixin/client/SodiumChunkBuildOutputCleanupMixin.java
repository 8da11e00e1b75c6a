/*
 * Hooks Sodium's build-output destroy method so that the output instance itself is passed to
 * IsoOcclusion whenever it is torn down.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the captured build payload when Sodium destroys that build output.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildOutput", remap = false)
public class SodiumChunkBuildOutputCleanupMixin {
    /**
     * Injected at HEAD so the hand-off runs before destroy's own body; with require = 0, a missing
     * destroy method leaves the hook out.
     */
    @Inject(method = "destroy", at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$discardCapture(CallbackInfo ci) {
        IsoOcclusion.discardSodiumMeshOutput(this);
    }
}
