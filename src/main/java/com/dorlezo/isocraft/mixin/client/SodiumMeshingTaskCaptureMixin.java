package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets Sodium's section meshing with a mesh capture: it begins before the level slice copies
 * its data, and the finished build output carries it on to the upload.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/compile/tasks/ChunkBuilderMeshingTask", remap = false)
public class SodiumMeshingTaskCaptureMixin {
    @Inject(method = "execute", at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$beginCapture(CallbackInfoReturnable<?> cir) {
        IsoOcclusion.beginSodiumMeshCapture();
    }

    /**
     * Runs only when execute returns normally, so a throw skips it. The begin hook must stay at
     * HEAD so the capture is open before the slice copies.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false, require = 0)
    private void isocraft$finishCapture(CallbackInfoReturnable<?> cir) {
        IsoOcclusion.finishSodiumMeshCapture(cir.getReturnValue());
    }
}
