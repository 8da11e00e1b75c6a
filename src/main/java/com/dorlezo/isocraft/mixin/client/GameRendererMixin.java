package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.FocusedEntityVisibility;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.input.IsoBridgeAssist;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.render.IsoPostPass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5498;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    // Hide the first-person hands while the owned lens is far enough from the player's eye
    // that the player is rendered detached.
    @Redirect(method = "method_3172",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5498;method_31034()Z"))
    private boolean isocraft$hideHandsAtDetachedLens(class_5498 perspective) {
        // The check uses the squared distance from the camera position to the player eye.
        CameraController controller = IsoCamera.controller();
        class_310 mc = class_310.method_1551();
        if (controller != null && controller.ownsPhysicalLens() && mc != null && mc.field_1724 != null
                && FocusedEntityVisibility.shouldRenderDetached(
                        mc.field_1773.method_19418().method_71156().method_1025(mc.field_1724.method_33571()))) {
            return false;
        }
        // Otherwise the perspective's own first-person answer is used.
        return perspective.method_31034();
    }

    // Capture the world depth before it is cleared.
    @Inject(method = "method_3188", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/CommandEncoder;clearDepthTexture(Lcom/mojang/blaze3d/textures/GpuTexture;D)V"))
    private void isocraft$captureWorldDepth(CallbackInfo ci) {
        // Runs just before the depth clear, while world depth still holds valid data.
        IsoPostPass.captureDepth();
    }

    // Run the reveal post pass just before the world renderer's class_761.method_3254 call.
    @Inject(method = "method_3192", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_3254()V", shift = At.Shift.BEFORE))
    private void isocraft$revealPostPass(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        IsoPostPass.render();
    }

    // Let the camera controller replace the rendered FOV.
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void isocraft$narrowFov(class_4184 camera, float tickProgress, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        CameraController controller = IsoCamera.controller();
        if (controller == null) return;
        // The value is replaced only when it differs, so an unchanged FOV keeps vanilla's return.
        float vanillaFov = cir.getReturnValueF();
        float renderedFov = controller.resolveRenderedFov(vanillaFov, changingFov);
        if (renderedFov != vanillaFov) {
            cir.setReturnValue(renderedFov);
        }
    }

    // Extend the far plane when the iso camera needs more depth than vanilla provides.
    @Inject(method = "method_32796", at = @At("RETURN"), cancellable = true)
    private void isocraft$extendFarPlane(CallbackInfoReturnable<Float> cir) {
        CameraController controller = IsoCamera.controller();
        if (controller == null) return;
        // During any part of the transition the far plane can only grow, never shrink below
        // vanilla's value.
        if (controller.transition() > 0.0001f) {
            float need = (float) controller.requiredFarPlane();
            if (need > cir.getReturnValueF()) cir.setReturnValue(need);
        }
    }

    // While iso input is active the cursor target may replace vanilla's crosshair target;
    // otherwise the bridge assist is cleared.
    @Inject(method = "method_3190", at = @At("HEAD"), cancellable = true)
    private void isocraft$cursorTarget(float tickProgress, CallbackInfo ci) {
        CameraController controller = IsoCamera.controller();
        if (controller == null || !controller.inputActive()) {
            IsoBridgeAssist.clear();
            return;
        }
        // Cancelling skips vanilla's crosshair raycast; a false return lets vanilla pick the
        // target.
        if (IsoTargeting.updateCursorTarget(tickProgress)) ci.cancel();
    }

    // Head-bob sways the camera relative to the floor plane; isometric framing holds it still.
    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void isocraft$noViewBob(class_4587 matrices, float tickProgress, CallbackInfo ci) {
        CameraController controller = IsoCamera.controller();
        // 0.01 is a small transition threshold, so the bob stops almost as soon as the transition
        // starts.
        if (controller != null && controller.transition() > 0.01F) ci.cancel();
    }

    // Suppress the damage tilt while the iso view is active.
    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void isocraft$noHurtTilt(class_4587 matrices, float tickProgress, CallbackInfo ci) {
        CameraController controller = IsoCamera.controller();
        if (controller != null && controller.transition() > 0.01F) ci.cancel();
    }

}
