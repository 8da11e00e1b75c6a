/*
 * Hooks one client world method at its end so that each call hands its position argument to the
 * occlusion producer, which marks its room topology dirty there.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class ClientWorldOcclusionMixin {
    // Block state changes invalidate the room topology around the changed position.
    @Inject(method = "method_41928", at = @At("TAIL"))
    private void isocraft$invalidateRoomTopology(class_2338 pos, class_2680 state, int flags, CallbackInfo ci) {
        // Because this runs at TAIL, the marking follows the method's own work; the state and
        // flags arguments are unused, so every call marks, whatever their values.
        IsoOcclusion.producer().markTopologyDirty(pos);
    }
}
