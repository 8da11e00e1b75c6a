package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cursor-driven control and zoom. While the camera's input is active, mouse movement drives a
 * free-moving cursor instead of turning the player. The wheel zooms when no screen is open;
 * Shift+wheel is passed through to vanilla hotbar scrolling.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseMixin {

    @Shadow private double field_1789;
    @Shadow private double field_1787;

    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true)
    private void isocraft$redirectToCursor(double timeDelta, CallbackInfo ci) {
        CameraController controller = IsoCamera.controller();
        if (controller == null || !controller.inputActive()) return;
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        double sw = window.method_4486();
        double sh = window.method_4502();
        double sens = controller.cursorInputSensitivity();
        // Raw pixel deltas are converted to scaled GUI units, e.g. a 1920 px window at sw 960
        // halves them; Math.max avoids dividing by a zero width.
        double dx = field_1789 * (sw / Math.max(1, window.method_4480())) * sens;
        double dy = field_1787 * (sh / Math.max(1, window.method_4507())) * sens;
        controller.cursor().moveClamped(dx, dy, sw, sh);
        // The movement is used up here, as vanilla does after turning the player; cancelling keeps
        // the player from turning while the cursor moves.
        field_1789 = 0;
        field_1787 = 0;
        ci.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void isocraft$wheelZoom(long window, double horizontal, double vertical, CallbackInfo ci) {
        CameraController controller = IsoCamera.controller();
        class_310 mc = class_310.method_1551();
        // With a screen open, or with no player, the wheel keeps its vanilla behaviour.
        if (controller == null || !controller.inputActive() || mc.field_1755 != null || mc.field_1724 == null) return;
        long handle = mc.method_22683().method_4490();
        boolean shift = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        if (shift) return; // Shift+wheel -> vanilla hotbar scrolling
        // Wheel up (positive) gives a negative zoom step; the event is still swallowed when only
        // horizontal scroll arrives.
        if (vertical != 0) controller.adjustZoom(-vertical);
        ci.cancel();
    }
}
