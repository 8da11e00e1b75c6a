package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.input.IsoInputAccess;
import com.dorlezo.isocraft.menu.IsoBubbles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_10185;
import net.minecraft.class_1041;
import net.minecraft.class_241;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the player keep <em>moving</em> under the open bubble menu. Keyboard input is normally
 * frozen by the open screen, so after it's computed we re-read each binding's raw key state via
 * {@link KeyBindingHelper} and rebuild the directional {@link class_10185} plus the
 * {@link class_241} movement vector.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public abstract class KeyboardInputBubbleMixin {

    @Inject(method = "method_3129", at = @At("TAIL"))
    private void isocraft$moveUnderBubble(CallbackInfo ci) {
        // Runs after vanilla has built the frozen input, so the values written here replace it.
        if (!IsoBubbles.movementAllowed()) return;
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        boolean fwd = isocraft$rawDown(window, mc.field_1690.field_1894);
        boolean back = isocraft$rawDown(window, mc.field_1690.field_1881);
        boolean left = isocraft$rawDown(window, mc.field_1690.field_1913);
        boolean right = isocraft$rawDown(window, mc.field_1690.field_1849);
        boolean jump = isocraft$rawDown(window, mc.field_1690.field_1903);

        ((class_744) (Object) this).field_54155 =
                new class_10185(fwd, back, left, right, jump, false, false);

        // Opposite keys cancel, e.g. forward and back held together give 0.
        float moveForward = fwd == back ? 0f : (fwd ? 1f : -1f);
        float moveLeft = left == right ? 0f : (left ? 1f : -1f);
        ((IsoInputAccess) this).isocraft$setMovementVector(new class_241(moveLeft, moveForward).method_35581());
    }

    /** Raw GLFW state for a key-code binding; other binding types and unbound keys read as up. */
    private static boolean isocraft$rawDown(class_1041 window, class_304 binding) {
        class_3675.class_306 key = KeyBindingHelper.getBoundKeyOf(binding);
        // Mouse buttons and scan-code bindings are not polled here and count as released.
        if (key.method_1442() != class_3675.class_307.field_1668) return false;
        int code = key.method_1444();
        if (code == class_3675.field_16237.method_1444()) return false; // unbound
        return class_3675.method_15987(window, code);
    }
}
