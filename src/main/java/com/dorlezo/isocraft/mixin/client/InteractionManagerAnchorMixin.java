/*
 * Feeds IsoMenuAnchor at the head of three class_636 interaction methods. The block is recorded
 * from the hit result, and the entity from either entity entrypoint. These records are what
 * HandledScreenBubbleMixin later reads to anchor a container screen. Injecting at HEAD records the
 * target before the method runs, so a screen it opens can already find the target.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.menu.IsoMenuAnchor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records what the player is interacting with so the container UI can anchor to it, by
 * instrumenting {@link class_636}'s block and entity interaction entrypoints.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public class InteractionManagerAnchorMixin {

    @Inject(method = "method_2896", at = @At("HEAD"))
    private void isocraft$recordBlock(class_746 player, class_1268 hand, class_3965 hitResult,
                                      CallbackInfoReturnable<class_1269> cir) {
        // A null hit result records nothing, so the previous block record stays in place.
        if (hitResult != null) IsoMenuAnchor.recordBlock(hitResult.method_17777());
    }

    @Inject(method = "method_2905", at = @At("HEAD"))
    private void isocraft$recordEntity(class_1657 player, class_1297 entity, class_1268 hand,
                                       CallbackInfoReturnable<class_1269> cir) {
        // Passes the entity on without a null check.
        IsoMenuAnchor.recordEntity(entity);
    }

    @Inject(method = "method_2917", at = @At("HEAD"))
    private void isocraft$recordEntityAt(class_1657 player, class_1297 entity, class_3966 hitResult,
                                         class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        // Records the entity the same way as method_2905, so either entrypoint leaves the same
        // record.
        IsoMenuAnchor.recordEntity(entity);
    }
}
