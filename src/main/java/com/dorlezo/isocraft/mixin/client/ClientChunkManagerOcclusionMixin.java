/*
 * Hooks three points of class_631 and forwards each to IsoOcclusion.producer(): after method_16020
 * returns a non-null chunk its x, z column is marked, at the start of method_2859 the given
 * class_1923's column is marked, and after method_20180 the whole chunk map is marked.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_2540;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_631;
import net.minecraft.class_6603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks occlusion topology dirty when chunks are loaded or unloaded, or the chunk map is replaced.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_631.class)
public abstract class ClientChunkManagerOcclusionMixin {
    @Inject(
            method = "method_16020",
            at = @At("TAIL")
    )
    private void isocraft$invalidateLoadedChunk(
            int x,
            int z,
            class_2540 buf,
            Map<class_2902.class_2903, long[]> heightmaps,
            Consumer<class_6603.class_6605> consumer,
            CallbackInfoReturnable<class_2818> cir
    ) {
        // A null result marks nothing.
        if (cir.getReturnValue() != null) {
            IsoOcclusion.producer().markChunkTopologyDirty(x, z);
        }
    }

    @Inject(method = "method_2859", at = @At("HEAD"))
    private void isocraft$invalidateUnloadedChunk(class_1923 pos, CallbackInfo ci) {
        // Marked at HEAD, before the unload body runs; field_9181 and field_9180 are passed in the
        // same order as the load hook's x and z.
        IsoOcclusion.producer().markChunkTopologyDirty(pos.field_9181, pos.field_9180);
    }

    @Inject(method = "method_20180", at = @At("TAIL"))
    private void isocraft$invalidateReplacedChunkMap(int loadDistance, CallbackInfo ci) {
        // Runs at TAIL, once vanilla's method_20180 body has completed, and marks the whole map
        // rather than single columns.
        IsoOcclusion.producer().markChunkMapTopologyDirty();
    }
}
