/*
 * After Sodium uploads a batch of build results to the GPU, each output is passed to IsoOcclusion
 * together with the origin coordinates of its render section.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import java.util.Collection;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stages each build output as presented once Sodium has uploaded the results.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/region/RenderRegionManager", remap = false)
public class SodiumRenderRegionUploadMixin {
    /**
     * Injected at RETURN so staging happens only after the whole upload call has finished; require
     * = 0 skips the hook if the signature is absent.
     */
    @Inject(method = "uploadResults(Lnet/caffeinemc/mods/sodium/client/gl/device/CommandList;Ljava/util/Collection;)V",
            at = @At("RETURN"), remap = false, require = 0)
    private void isocraft$stagePresented(
            CommandList commands,
            Collection<BuilderTaskOutput> results,
            CallbackInfo ci) {
        // Origins are read from each output's render section, so outputs are staged against the
        // section they were built for.
        for (BuilderTaskOutput output : results) {
            IsoOcclusion.stageSodiumMeshPresented(output, output.render.getOriginX(),
                    output.render.getOriginY(), output.render.getOriginZ());
        }
    }
}
