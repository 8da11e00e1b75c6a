/*
 * Hooks a nested rebuild task so that a captured mesh is committed to the occlusion system only
 * while it still matches the position it was built for. At the start of method_22783 the task
 * records the capture exposed by field_20838 and the origin from field_20839. At the start of
 * method_72053 or method_23619, a moved origin or an incompatible capture makes it call
 * method_22782. At their return, an enum result with ordinal 0 commits the capture with the
 * recorded origin. All three injections use require = 0, so Mixin applies them only where their
 * targets exist.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.VanillaMeshCaptureAccess;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_846;
import net.minecraft.class_853;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_846$class_851$class_4578")
public abstract class VanillaRebuildTaskPresentationMixin {

    @Shadow
    protected class_853 field_20838;

    @Shadow
    @Final
    private class_846.class_851 field_20839;

    @Shadow
    public abstract void method_22782();

    /**
     * Null when field_20838 does not implement VanillaMeshCaptureAccess, which skips both the
     * compatibility check and the commit.
     */
    @Unique
    private IsoOcclusion.VanillaMeshCapture isocraft$capture;

    @Unique
    private int isocraft$originX;

    @Unique
    private int isocraft$originY;

    @Unique
    private int isocraft$originZ;

    /**
     * Guards the origin comparison: until method_22783 has run, the stored coordinates are zero
     * defaults and must not be compared.
     */
    @Unique
    private boolean isocraft$taskCaptured;

    @Inject(method = "method_22783", at = @At("HEAD"), require = 0)
    private void isocraft$captureTaskGeneration(CallbackInfoReturnable<?> cir) {
        isocraft$capture = field_20838 instanceof VanillaMeshCaptureAccess access
                ? access.isocraft$vanillaCapture()
                : null;
        class_2338 origin = field_20839.method_3670();
        isocraft$originX = origin.method_10263();
        isocraft$originY = origin.method_10264();
        isocraft$originZ = origin.method_10260();
        isocraft$taskCaptured = true;
    }

    @Inject(method = {"method_72053", "method_23619"}, at = @At("HEAD"),
            require = 0)
    private void isocraft$rejectStaleMeshCommit(
            CallbackInfoReturnable<?> cir) {
        class_2338 currentOrigin = field_20839.method_3670();
        // A changed origin means the task object now serves another position. For example,
        // recorded (16, 64, 32) against current (32, 64, 32) counts as recycled.
        boolean recycled = isocraft$taskCaptured && (
                currentOrigin.method_10263() != isocraft$originX
                        || currentOrigin.method_10264() != isocraft$originY
                        || currentOrigin.method_10260() != isocraft$originZ);
        if (recycled || (isocraft$capture != null
                && !IsoOcclusion.isVanillaMeshCaptureCompatible(
                isocraft$capture,
                isocraft$originX, isocraft$originY, isocraft$originZ))) {
            // The injection does not cancel, so the target method still runs after this call.
            method_22782();
        }
    }

    /**
     * Commits the captured vanilla mesh only after the upload returned the first
     * (successful) result constant.
     */
    @Inject(method = {"method_72053", "method_23619"}, at = @At("RETURN"),
            require = 0)
    private void isocraft$commitAfterUpload(CallbackInfoReturnable<?> cir) {
        Object outcome = cir.getReturnValue();
        // A null or non-enum return fails the pattern match and skips the commit, as does any
        // ordinal other than 0.
        if (!(outcome instanceof Enum<?> result) || result.ordinal() != 0)
            return;
        if (isocraft$capture != null) {
            IsoOcclusion.commitVanillaMeshPresented(isocraft$capture,
                    isocraft$originX,
                    isocraft$originY, isocraft$originZ);
        }
    }
}
