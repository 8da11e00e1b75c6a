/*
 * Redirects two camera reads inside class_8679: the class_2338 from method_19328 in method_52821
 * and the class_243 from method_71156 in method_52834. Both consult isocraft$isoPlayer, which
 * yields the client player only while a controller exists and is enabled; then the player's
 * method_24515 or method_33571 value replaces the camera's, otherwise the camera's own value is
 * returned.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Re-seeds vanilla's chunk-culling search from the player's position instead of the camera while iso is
 * enabled.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_8679")
public class ChunkOcclusionSeedMixin {
    @Redirect(
            method = "method_52821",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19328()Lnet/minecraft/class_2338;")
    )
    private class_2338 isocraft$seedSection(class_4184 camera) {
        class_746 player = isocraft$isoPlayer();
        return player != null ? player.method_24515() : camera.method_19328();
    }

    @Redirect(
            method = "method_52834",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_71156()Lnet/minecraft/class_243;")
    )
    private class_243 isocraft$seedPos(class_4184 camera) {
        class_746 player = isocraft$isoPlayer();
        return player != null ? player.method_33571() : camera.method_71156();
    }

    /**
     * Checks only isEnabled, not the transition threshold used in BlockEntityDistanceMixin, so the
     * player seed applies for the whole time iso is enabled.
     */
    private static class_746 isocraft$isoPlayer() {
        CameraController c = IsoCamera.controller();
        if (c == null || !c.isEnabled()) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        // No client or no player yet gives null, and both redirects fall back to the camera.
        return mc != null ? mc.field_1724 : null;
    }
}
