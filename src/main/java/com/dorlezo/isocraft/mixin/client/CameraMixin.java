/*
 * Adjusts class_4184 after its method_19321 update and when it reports a submersion type. At the
 * tail of the update, a non-null controller computes a CameraState from this camera, the focused
 * entity and tick progress; a non-null state sets yaw, pitch and position, and field_18719 is then
 * decided from the method_1025 value between the eye and the entity's method_33571 position. The
 * submersion hook later reads that same field_18719, with the controller's enabled flag and
 * transition, to decide whether to report class_5636.field_27888 instead.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraState;
import com.dorlezo.isocraft.camera.DetachedLensEffects;
import com.dorlezo.isocraft.camera.FocusedEntityVisibility;
import com.dorlezo.isocraft.camera.IsoCamera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the camera's view angle and position AFTER the vanilla update, before the world render.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {
    /**
     * Written by the update hook and read by the submersion hook, so its value reflects the most
     * recent update.
     */
    @Shadow private boolean field_18719;

    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Shadow protected abstract void method_19322(class_243 pos);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void isocraft$applyIso(
            class_1937 area, class_1297 focusedEntity, boolean thirdPersonRequested,
            boolean inverseView, float tickProgress, CallbackInfo ci
    ) {
        CameraController controller = IsoCamera.controller();
        if (controller == null) {
            return;
        }
        // A null controller or a null state leaves vanilla's camera untouched, including
        // field_18719.
        CameraState state = controller.computeState((class_4184) (Object) this, focusedEntity, tickProgress);
        if (state != null) {
            method_19325(state.yaw(), state.pitch());
            method_19322(state.eyePos());
            // Uses the state's eye position, the same value just passed to method_19322, rather
            // than re-reading the camera.
            field_18719 = FocusedEntityVisibility.shouldRenderDetached(
                    state.eyePos().method_1025(focusedEntity.method_33571())
            );
        }
    }

    @Inject(method = "method_19334", at = @At("RETURN"), cancellable = true)
    private void isocraft$ignoreDetachedLensSubmersion(CallbackInfoReturnable<class_5636> cir) {
        // An existing field_27888 result is left alone and the controller lookup is skipped.
        if (cir.getReturnValue() == class_5636.field_27888) {
            return;
        }

        CameraController controller = IsoCamera.controller();
        class_4184 camera = (class_4184) (Object) this;
        class_1297 focusedEntity = camera.method_19331();
        // Without a controller or focused entity the vanilla result stands.
        if (controller == null || focusedEntity == null) {
            return;
        }

        if (DetachedLensEffects.suppressSubmersion(
                controller.isEnabled(),
                controller.transition(),
                field_18719,
                camera.method_71156().method_1025(focusedEntity.method_33571())
        )) {
            // Only a true answer from DetachedLensEffects overrides the result; otherwise the
            // vanilla value is returned.
            cir.setReturnValue(class_5636.field_27888);
        }
    }
}
