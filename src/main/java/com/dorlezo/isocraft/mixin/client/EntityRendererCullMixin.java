package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Iso entity visibility: occluded entities are culled, except nearby hostiles (`class_1569`) on
// the shown floor; visible entities in range are rendered regardless of the frustum.
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public class EntityRendererCullMixin {
    /**
     * Below half transition the vanilla frustum result stands.
     */
    @Inject(method = "method_3933", at = @At("HEAD"), cancellable = true)
    private void isocraft$isoCull(class_1297 entity, class_4604 frustum, double cameraX, double cameraY, double cameraZ,
                               CallbackInfoReturnable<Boolean> cir) {
        CameraController c = IsoCamera.controller();
        if (c == null || c.transition() < 0.5f) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Occlusion overrides the frustum: occluded entities get a definite answer either way.
        if (!IsoOcclusion.entityVisible(entity)) {
            // Occluded: only hostiles within 12 blocks on the shown floor still render.
            if (entity instanceof class_1569 && IsoOcclusion.entityOnShownFloor(entity)
                    && entity.method_5858(mc.field_1724) <= 12.0 * 12.0) {
                cir.setReturnValue(true);
            } else {
                cir.setReturnValue(false);
            }
            return;
        }

        // Visible entities within range skip the frustum check; farther ones fall back to vanilla.
        double range = 64.0;
        // Squared comparison, 64 blocks. Beyond it no value is set and vanilla culling decides.
        if (entity.method_5858(mc.field_1724) <= range * range) {
            cir.setReturnValue(true);
        }
    }
}
