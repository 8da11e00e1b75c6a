/*
 * Redirects the first read of field_63069 inside class_824's method_74348 so that, once the iso
 * controller's transition reaches 0.5 and a client player exists, the player's method_33571
 * position is used in its place; in every other case the original field value is returned.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public class BlockEntityDistanceMixin {
    @Shadow private class_243 field_63069;

    @Redirect(
            method = "method_74348",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_824;field_63069:Lnet/minecraft/class_243;", opcode = 180, ordinal = 0)
    )
    private class_243 isocraft$distanceFromCharacter(class_824 self) {
        CameraController controller = IsoCamera.controller();
        class_310 mc = class_310.method_1551();
        // Example: at transition 0.4 the vanilla value is kept, at 0.5 or above the player
        // position is returned.
        if (controller != null && controller.transition() >= 0.5F && mc.field_1724 != null) {
            return mc.field_1724.method_33571();
        }
        return field_63069;
    }
}
