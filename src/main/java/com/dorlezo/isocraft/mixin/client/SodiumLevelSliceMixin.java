package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cutaway for Sodium's section meshing: {@code getBlockState} returns AIR for a
 * position in the hidden set of the mesh generation latched when the slice
 * copied its data, so the mesher emits no geometry for it.
 *
 * <p>{@code require = 0}: if a target method is missing, the cutaway is skipped
 * instead of failing the client.</p>
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/LevelSlice", remap = false)
public class SodiumLevelSliceMixin {

    /**
     * Starts empty so a slice read before any copyData hides nothing.
     */
    @Unique
    private LongSet isocraft$hidden = LongSets.EMPTY_SET;

    @Unique
    private IsoOcclusion.RenderGeneration isocraft$generation;

    /**
     * True only between copyData and reset, so an unlatched slice never counts as evidence that
     * the hook works.
     */
    @Unique
    private boolean isocraft$snapshotLatched;

    /**
     * Shared by every slice; once set, later reads skip the report.
     */
    @Unique
    private static volatile boolean isocraft$hookReported;

    /** Latches the current mesh generation and its hidden set for this slice. */
    @Inject(method = "copyData", at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$latchHidden(CallbackInfo ci) {
        this.isocraft$generation = IsoOcclusion.currentSodiumMeshGeneration();
        // With cutaway off the empty set is latched, but the generation is still kept for this
        // slice.
        this.isocraft$hidden = IsoOcclusion.cutawayEnabled()
                ? this.isocraft$generation.hidden() : LongSets.EMPTY_SET;
        this.isocraft$snapshotLatched = true;
    }

    @Inject(method = "reset", at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$resetHidden(CallbackInfo ci) {
        this.isocraft$hidden = LongSets.EMPTY_SET;
        this.isocraft$generation = null;
        this.isocraft$snapshotLatched = false;
    }

    /**
     * Reports the hook as working once a latched slice is read, and returns AIR
     * for hidden positions, recording each hit against the latched generation.
     */
    @Inject(target = @Desc(ret = class_2680.class, args = {int.class, int.class, int.class}, value = "getBlockState"),
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void isocraft$cutaway(int x, int y, int z, CallbackInfoReturnable<class_2680> cir) {
        if (!isocraft$hookReported && this.isocraft$snapshotLatched) {
            IsoCompat.markSodiumMeshHookOperational();
            isocraft$hookReported = true;
        }
        long packed = class_2338.method_10064(x, y, z);
        // The isEmpty check skips the hash lookup when nothing is hidden.
        if (!this.isocraft$hidden.isEmpty() && this.isocraft$hidden.contains(packed)) {
            IsoOcclusion.captureSodiumHidden(isocraft$generation, packed);
            cir.setReturnValue(class_2246.field_10124.method_9564()); // AIR
        }
    }
}
