/*
 * Redirects the camera.method_71156 call inside method_4840 so that, once the iso controller's
 * transition passes 0.01, the player's method_33571 value is used in its place. It also scales
 * sound volumes by a shared muffle factor. isocraft$muffleFactor computes that factor, and it is
 * applied in two places: to the value method_4853 returns, and to the method_43222 result inside
 * method_4854. Both paths read the same controller, category checks and reveal snapshot, so they
 * agree on which sounds are quartered.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.RevealSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves the sound listener to the player's eyes while the iso camera is active, and
 * muffles world sounds whose source lies outside the revealed enclosure.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
public abstract class SoundSystemMixin {

    /**
     * Falls back to the original camera call when there is no controller, client instance or
     * player, so the redirect always returns a position. The test is written as !(t > 0.01f), so a
     * NaN transition also takes the fallback. For example, t = 0.005 keeps the camera value and t
     * = 0.3 switches to the player.
     */
    @Redirect(method = "method_4840", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_4184;method_71156()Lnet/minecraft/class_243;"))
    private class_243 isocraft$listenerAtPlayer(class_4184 camera) {
        CameraController c = IsoCamera.controller();
        if (c == null || !(c.transition() > 0.01f)) return camera.method_71156();
        var mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return camera.method_71156();
        return mc.field_1724.method_33571();
    }

    /**
     * Shadowed so the method_4854 redirect can still call the original method_43222 and then scale
     * its result.
     */
    @Shadow
    protected abstract float method_43222(float volume, class_3419 category);

    /** Occlusion only applies to the in-world iso view; GUI/menu sound stays clean. */
    @Unique private float isocraft$muffleFactor(class_1113 instance) {
        CameraController c = IsoCamera.controller();
        // Muffling only starts at transition 0.5, a higher threshold than the listener redirect's
        // 0.01. Between those values the listener has already moved but volumes are unchanged.
        if (c == null || c.transition() < 0.5f) return 1f;
        // Listener-relative sounds are never muffled.
        if (instance.method_4787()) return 1f;
        // These categories are not muffled either.
        var cat = instance.method_4774();
        if (cat == class_3419.field_15250 || cat == class_3419.field_15253
                || cat == class_3419.field_61058 || cat == class_3419.field_15246) return 1f;
        // The snapshot's mask must report enclosed; otherwise every remaining sound keeps full
        // volume.
        RevealSnapshot snap = IsoOcclusion.producer().snapshot();
        if (!snap.mask().enclosed()) return 1f; // no enclosure: nothing to muffle against
        // The source position is turned into integer coordinates with class_3532.method_15357 so
        // it can be tested against the mask cell by cell.
        int bx = class_3532.method_15357(instance.method_4784());
        int by = class_3532.method_15357(instance.method_4779());
        int bz = class_3532.method_15357(instance.method_4778());
        // Sources outside the mask are muffled to a quarter of their volume.
        return snap.mask().test(bx, by, bz) ? 1f : 0.25f;
    }

    /**
     * Runs on return and rewrites the result only when the factor is below 1. For example, a
     * returned 0.8 for a source outside the mask becomes 0.8 × 0.25 = 0.2, while a factor of 1
     * leaves the original value untouched.
     */
    @Inject(method = "method_4853(Lnet/minecraft/class_1113;)F",
            at = @At("RETURN"), cancellable = true)
    private void isocraft$muffleOutsideRoom(class_1113 instance,
                                            CallbackInfoReturnable<Float> cir) {
        float muffle = isocraft$muffleFactor(instance);
        if (muffle < 1f) cir.setReturnValue(cir.getReturnValue() * muffle);
    }

    /**
     * Wraps the method_43222 call inside method_4854 and receives the target's sound argument as
     * an extra parameter, so the same factor can be computed there. With a factor of 1 the result
     * equals the plain call.
     */
    @Redirect(method = "method_4854(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_1140;method_43222(FLnet/minecraft/class_3419;)F"))
    private float isocraft$mufflePlayVolume(class_1140 self, float volume, class_3419 category,
                                            class_1113 instance) {
        return method_43222(volume, category) * isocraft$muffleFactor(instance);
    }
}
