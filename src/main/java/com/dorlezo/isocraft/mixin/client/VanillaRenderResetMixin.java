package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flags a vanilla renderer reset so slot-keyed occlusion state can be invalidated,
 * when the vanilla mesh pipeline is in use.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_846.class)
public class VanillaRenderResetMixin {

    /**
     * Several names are listed and require is 0 so that whichever reset method exists is hooked
     * and a missing one does not fail loading.
     */
    @Inject(method = {"method_22752", "reset", "method_3619"},
            at = @At("HEAD"), require = 0)
    private void isocraft$flagVanillaRendererReset(CallbackInfo ci) {
        // Only the vanilla pipeline consumes this flag; the Sodium path tracks resets on its own.
        if (IsoCompat.revealBackend().usesVanillaMeshPipeline())
            IsoOcclusion.flagVanillaRendererReset();
    }
}
