/*
 * Injects at the head of class_824's method_74348 and, for a non-null block entity whose position
 * IsoOcclusion.blockEntityVisible rejects, returns null at once so the rest of that method never
 * runs for it.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public class BlockEntityCullMixin {
    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true)
    private <E extends class_2586, S extends class_11954> void isocraft$cullOutsideRoom(
            E blockEntity, float tickProgress, class_11683.class_11792 crumblingOverlay,
            CallbackInfoReturnable<S> cir
    ) {
        // A null block entity, or a visible one, falls through to vanilla unchanged.
        if (blockEntity == null || IsoOcclusion.blockEntityVisible(blockEntity.method_11016())) {
            return;
        }
        cir.setReturnValue(null);
    }
}
