/*
 * Gives each class_853 region its own VanillaMeshCapture when constructed and, if cutaway is
 * enabled at that moment, the capture's hidden set. The method_8320 and method_8316 hooks check
 * each queried position's packed long against that set; a hit is reported to
 * IsoOcclusion.captureVanillaHidden and answered with air's state or air's fluid state. The
 * capture is exposed through VanillaMeshCaptureAccess so other code can read it back from the
 * region.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.VanillaMeshCaptureAccess;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the cutaway set to vanilla's chunk renderer region: hidden positions read as air, so vanilla
 * builds its block and fluid meshes without them. The set is latched when the region is constructed.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_853.class)
public class ChunkRendererRegionCutawayMixin implements VanillaMeshCaptureAccess {
    /**
     * Empty until the constructor hook runs, and stays empty when cutaway is off, so both lookup
     * hooks then pass every position through.
     */
    @Unique
    private LongSet isocraft$hidden = LongSets.EMPTY_SET;

    @Unique
    private IsoOcclusion.VanillaMeshCapture isocraft$capture;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void isocraft$latchHidden(CallbackInfo ci) {
        // The capture is made whether or not cutaway is on; the flag is read once here, so a later
        // toggle only affects regions built afterwards.
        isocraft$capture = IsoOcclusion.newVanillaMeshCapture();
        isocraft$hidden = IsoOcclusion.cutawayEnabled()
                ? isocraft$capture.hidden()
                : LongSets.EMPTY_SET;
    }

    @Inject(method = "method_8320", at = @At("HEAD"), cancellable = true)
    private void isocraft$cutawayBlock(class_2338 pos, CallbackInfoReturnable<class_2680> cir) {
        long packed = pos.method_10063();
        // The isEmpty check avoids the set lookup when nothing is hidden; a hidden position is
        // recorded and answered with air's default state.
        if (!isocraft$hidden.isEmpty() && isocraft$hidden.contains(packed)) {
            IsoOcclusion.captureVanillaHidden(isocraft$capture, packed);
            cir.setReturnValue(class_2246.field_10124.method_9564());
        }
    }

    @Inject(method = "method_8316", at = @At("HEAD"), cancellable = true)
    private void isocraft$cutawayFluid(class_2338 pos, CallbackInfoReturnable<class_3610> cir) {
        long packed = pos.method_10063();
        if (!isocraft$hidden.isEmpty() && isocraft$hidden.contains(packed)) {
            IsoOcclusion.captureVanillaHidden(isocraft$capture, packed);
            // A hidden position's fluid reads as air's fluid state too, so captureVanillaHidden
            // can run twice for one position if both its block and fluid are queried.
            cir.setReturnValue(class_2246.field_10124.method_9564().method_26227());
        }
    }

    @Override
    public IsoOcclusion.VanillaMeshCapture isocraft$vanillaCapture() {
        return isocraft$capture;
    }
}
