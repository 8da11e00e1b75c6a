package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.input.IsoBridgeAssist;
import com.dorlezo.isocraft.input.IsoTargeting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Two hooks on the client's interaction methods:
 *
 * <ul>
 *   <li>{@link #isocraft$latchPreciseAttackTarget} hands the current crosshair target to
 *       {@link IsoTargeting} at the start of an attack.</li>
 *   <li>{@link #isocraft$bridgeUseStart}/{@link #isocraft$bridgeUseEnd} swap {@code field_1765}
 *       for the {@link IsoBridgeAssist} placement hit while item use runs, when the crosshair
 *       target is missing or a miss, and restore the original target afterwards.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientBridgeMixin {

    @Shadow public class_239 field_1765;

    @Unique private class_239 isocraft$savedTarget;
    @Unique private boolean isocraft$swapped;

    @Inject(method = "method_1536", at = @At("HEAD"))
    private void isocraft$latchPreciseAttackTarget(CallbackInfoReturnable<Boolean> cir) {
        // The target is taken before vanilla handles the attack, so it matches the target vanilla
        // uses.
        IsoTargeting.beginAttack((class_310) (Object) this, field_1765);
    }

    /** Engage the bridge: use the placement hit as the target for this use. */
    @Inject(method = "method_1583", at = @At("HEAD"))
    private void isocraft$bridgeUseStart(CallbackInfo ci) {
        // Defensive: never start a new swap over one left unrestored.
        if (isocraft$swapped) {
            // A swap left over from a use call that never reached RETURN is dropped without
            // restoring it.
            isocraft$swapped = false;
            isocraft$savedTarget = null;
        }
        class_3965 bridge = IsoBridgeAssist.placementHit();
        // The placement hit only replaces an absent or missed target, so a real block or entity
        // target always wins.
        if (bridge != null
                && (field_1765 == null || field_1765.method_17783() == class_239.class_240.field_1333)) {
            isocraft$savedTarget = field_1765;
            field_1765 = bridge;
            isocraft$swapped = true;
        }
    }

    /** Restore the original target so only the use call sees the substituted one. */
    @Inject(method = "method_1583", at = @At("RETURN"))
    private void isocraft$bridgeUseEnd(CallbackInfo ci) {
        if (isocraft$swapped) {
            // This can restore null if the original target was null.
            field_1765 = isocraft$savedTarget;
            isocraft$savedTarget = null;
            isocraft$swapped = false;
        }
    }
}
