package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.menu.IsoBubbleScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders bubble-capable screens scaled and moved to their bubble position. Wraps the screen's
 * {@code method_47413} render call in a matrix transform and skips the background gradient while
 * the bubble is active. {@link IsoBubbleScreen#isocraft$computeBubble()} refreshes the bubble
 * geometry for this frame so {@link MouseBubbleMixin} maps the cursor consistently.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public class ScreenBubbleMixin {

    @Unique private boolean isocraft$pushed;

    @Inject(method = "method_47413", at = @At("HEAD"))
    private void isocraft$pushBubble(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        // Reset on each call so RETURN pops only a matrix this call pushed.
        isocraft$pushed = false;
        if (!((Object) this instanceof IsoBubbleScreen bubble)) return;
        // Geometry is recomputed right before drawing so rendering and cursor mapping use the same
        // frame's values.
        bubble.isocraft$computeBubble();
        if (!bubble.isocraft$bubbleActive()) return;
        float s = bubble.isocraft$bubbleScale();
        // Move the centered panel's origin to the bubble position at the bubble scale; the inverse
        // of the cursor mapping in MouseBubbleMixin.
        context.method_51448().pushMatrix();
        // Read right to left: shift by the negative centered origin, then scale, then move to the
        // bubble corner.
        context.method_51448().translate(bubble.isocraft$bubbleX(), bubble.isocraft$bubbleY());
        context.method_51448().scale(s, s);
        context.method_51448().translate(-bubble.isocraft$centeredX(), -bubble.isocraft$centeredY());
        isocraft$pushed = true;
    }

    @Inject(method = "method_47413", at = @At("RETURN"))
    private void isocraft$popBubble(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        if (isocraft$pushed) {
            // Must pair with pushMatrix, or the leftover transform would carry into later
            // rendering.
            context.method_51448().popMatrix();
            isocraft$pushed = false;
        }
    }

    // Skip the background gradient while the bubble is shown.
    @Inject(method = "method_52752", at = @At("HEAD"), cancellable = true)
    private void isocraft$skipGradient(class_332 context, CallbackInfo ci) {
        if ((Object) this instanceof IsoBubbleScreen bubble && bubble.isocraft$bubbleActive()) {
            ci.cancel();
        }
    }

}
