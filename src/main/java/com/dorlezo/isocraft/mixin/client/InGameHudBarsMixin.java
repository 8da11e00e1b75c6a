/*
 * Swaps the vanilla status bars drawn by method_1760 for IsoHud.renderOrbs. The swap happens only
 * when the restyledHud config is on and a camera controller exists; otherwise vanilla runs
 * unchanged.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.render.IsoHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the status bars with the restyled orb HUD once the camera transition is at least halfway. */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class InGameHudBarsMixin {

    @Inject(method = "method_1760", at = @At("HEAD"), cancellable = true)
    private void isocraft$orbs(class_332 context, CallbackInfo ci) {
        if (!IsoConfigs.get().hud().restyledHud()) return;
        CameraController controller = IsoCamera.controller();
        // Below 0.5, and also with no controller, the method returns without cancelling, so the
        // vanilla bars are drawn.
        if (controller == null || controller.transition() < 0.5f) return;
        IsoHud.renderOrbs(context, class_310.method_1551());
        // Cancelling at HEAD means vanilla never draws its bars on a frame where the orbs were
        // drawn.
        ci.cancel();
    }
}
