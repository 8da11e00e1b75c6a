package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.menu.IsoBubbleScreen;
import com.dorlezo.isocraft.menu.IsoBubbles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps the raw cursor into the active bubble's unscaled screen space by offsetting about the
 * bubble's position and dividing by its scale, so clicks land on the right spot of the scaled
 * panel. No-op when no bubble is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class MouseBubbleMixin {

    /**
     * Maps the cursor into the panel's centered coordinates: centeredX + (rawX - bubbleX) / scale,
     * e.g. with scale 0.5, raw 110, bubble 100 and centered 300 this gives 320.
     */
    @Inject(method = "method_68879", at = @At("RETURN"), cancellable = true)
    private void isocraft$offsetX(class_1041 window, CallbackInfoReturnable<Double> cir) {
        IsoBubbleScreen bubble = IsoBubbles.active();
        if (bubble != null) {
            cir.setReturnValue(bubble.isocraft$centeredX()
                    + (cir.getReturnValue() - bubble.isocraft$bubbleX()) / bubble.isocraft$bubbleScale());
        }
    }

    /**
     * Same mapping as for X; it must stay the exact inverse of the translate, scale, translate in
     * ScreenBubbleMixin.
     */
    @Inject(method = "method_68883", at = @At("RETURN"), cancellable = true)
    private void isocraft$offsetY(class_1041 window, CallbackInfoReturnable<Double> cir) {
        IsoBubbleScreen bubble = IsoBubbles.active();
        if (bubble != null) {
            cir.setReturnValue(bubble.isocraft$centeredY()
                    + (cir.getReturnValue() - bubble.isocraft$bubbleY()) / bubble.isocraft$bubbleScale());
        }
    }
}
