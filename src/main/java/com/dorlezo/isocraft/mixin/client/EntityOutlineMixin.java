package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.compat.OutlineCompatibilityPolicy;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Forces an outline on the hovered entity, the bow-locked entity and nearby hostiles that are
// on the shown floor but otherwise hidden by occlusion.
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class EntityOutlineMixin {

    /**
     * HEAD-cancellable: setting the return value forces glowing, while returning leaves vanilla's
     * answer unchanged.
     */
    @Inject(method = "method_27022", at = @At("HEAD"), cancellable = true)
    private void isocraft$hoverGlow(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        CameraController c = IsoCamera.controller();
        // Only once the iso transition is at least halfway in.
        if (c == null || c.transition() < 0.5F) return;
        boolean syntheticOutline = entity == IsoContextCursor.hoveredEntity()
                || entity == IsoTargeting.bowLockedEntity();
        // Hidden hostiles within 12 blocks on the shown floor also get the outline.
        if (!syntheticOutline) {
            class_310 self = (class_310) (Object) this;
            // 144 is 12 squared, the distance compared in squared form. Only occluded hostiles on
            // the shown floor qualify.
            syntheticOutline = entity instanceof class_1569
                    && self.field_1724 != null
                    && entity.method_5858(self.field_1724) <= 144.0
                    && IsoOcclusion.entityOnShownFloor(entity)
                    && !IsoOcclusion.entityVisible(entity);
        }
        // Entities that match none of these cases keep vanilla outline behaviour.
        if (!syntheticOutline) return;
        // The shader state decides whether the synthetic outline is allowed.
        if (OutlineCompatibilityPolicy.allowSyntheticEntityOutline(IsoCompat.irisShaderState())) {
            cir.setReturnValue(true);
        }
    }
}
