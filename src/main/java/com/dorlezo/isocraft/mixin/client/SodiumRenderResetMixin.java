/*
 * The constructor hook stores the current roots revision and reports the renderer reset. Each
 * needsUpdate call then compares that revision and dirties the graph once per change. At the head
 * of processChunkBuildResults, stale outputs are removed from the list, destroyed, and where
 * needed their sections are re-armed before a presentation batch opens. The RETURN hook commits
 * that batch and can turn the method's result to true when re-armed work still needs a graph
 * update.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.MeshGenerationFence;

import java.util.ArrayList;
import java.util.Iterator;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkUpdateTypes;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports renderer creation, marks the section graph dirty when the camera
 * presentation roots change, and discards stale build outputs before Sodium
 * processes them, bracketing each batch as a presentation batch.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager", remap = false)
public abstract class SodiumRenderResetMixin {
    /**
     * Last roots revision this manager acted on; needsUpdate compares against it.
     */
    @Unique
    private long isocraft$cameraPresentationRootsRevision;
    /**
     * Set only during the head hook of processChunkBuildResults and read by its RETURN hook, so it
     * describes one batch.
     */
    @Unique
    private boolean isocraft$rearmedPresentationWork;

    @Shadow
    public abstract void markGraphDirty();

    /** Records the current roots revision and reports the renderer reset. */
    @Inject(method = "<init>*", at = @At("RETURN"), remap = false, require = 0)
    private void isocraft$onRendererCreated(CallbackInfo ci) {
        // Capturing the revision at construction means needsUpdate dirties the graph only for
        // changes made after this manager exists.
        this.isocraft$cameraPresentationRootsRevision = IsoOcclusion.cameraPresentationRootsRevision();
        IsoCompat.markSodiumResetHookOperational();
        IsoCompat.flagSodiumRendererReset();
    }

    @Inject(method = "needsUpdate", at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$invalidateGraphForCameraProofRoots(CallbackInfoReturnable<Boolean> callback) {
        long revision = IsoOcclusion.cameraPresentationRootsRevision();
        // Updating the stored revision before markGraphDirty makes one change trigger exactly one
        // dirty mark.
        if (revision != this.isocraft$cameraPresentationRootsRevision) {
            this.isocraft$cameraPresentationRootsRevision = revision;
            markGraphDirty();
        }
    }

    /** Discards stale outputs and re-arms their sections for another build where needed. */
    @Inject(method = "processChunkBuildResults(Ljava/util/ArrayList;)Z",
            at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$beginPresentationBatch(
            ArrayList<BuilderTaskOutput> results,
            CallbackInfoReturnable<Boolean> callback) {
        // Reset first so a previous batch's re-arm cannot force a graph update for this one.
        this.isocraft$rearmedPresentationWork = false;
        // An explicit iterator lets stale outputs be removed in place before Sodium's own loop
        // sees the list.
        Iterator<BuilderTaskOutput> outputs = results.iterator();
        while (outputs.hasNext()) {
            BuilderTaskOutput output = outputs.next();
            if (!IsoOcclusion.discardIfStaleSodiumMeshOutput(output)) {
                continue;
            }
            int lastSubmittedFrame = output.render.getLastSubmittedFrame();
            // A non-null running job is taken as this section still owning a job, which, with the
            // submit time and last submitted frame, decides whether to clear it.
            boolean ownsCurrentJob = output.render.getRunningJob() != null;
            if (MeshGenerationFence.shouldRetireRejectedJob(
                    ownsCurrentJob, output.submitTime, lastSubmittedFrame)) {
                output.render.setRunningJob(null);
            }
            MeshGenerationFence.RejectedOutputRecovery recovery =
                    MeshGenerationFence.rejectedOutputRecovery(output.render.isDisposed(),
                            output.render.isBuilt(), output.submitTime, lastSubmittedFrame);
            if (recovery != MeshGenerationFence.RejectedOutputRecovery.NONE) {
                // INITIAL_BUILD recovery joins Sodium's initial-build flag; every other non-NONE
                // recovery joins the value 2 into the pending update.
                int update = recovery == MeshGenerationFence.RejectedOutputRecovery.INITIAL_BUILD
                        ? ChunkUpdateTypes.INITIAL_BUILD : 2;
                output.render.setPendingUpdate(ChunkUpdateTypes.join(
                        output.render.getPendingUpdate(), update), System.nanoTime());
                // Dirtying the graph and raising the flag lets the RETURN hook report queued work
                // even if Sodium processed nothing.
                this.markGraphDirty();
                this.isocraft$rearmedPresentationWork = true;
            }
            // Removed from the list before destroy, so Sodium never processes an output that has
            // already been destroyed.
            outputs.remove();
            output.destroy();
        }
        // The batch opens after filtering, so it covers only the outputs Sodium will actually
        // process.
        IsoOcclusion.beginSodiumPresentationBatch();
    }

    /** Commits the presentation batch and requests a graph update when work was re-armed. */
    @Inject(method = "processChunkBuildResults(Ljava/util/ArrayList;)Z",
            at = @At("RETURN"), remap = false, require = 0, cancellable = true)
    private void isocraft$commitPresentationBatch(
            ArrayList<BuilderTaskOutput> results,
            CallbackInfoReturnable<Boolean> callback) {
        // Committed at RETURN, after Sodium has handled every surviving output of the batch.
        IsoOcclusion.commitSodiumPresentationBatch();
        boolean queued = MeshGenerationFence.requiresGraphUpdate(
                callback.getReturnValueZ(), this.isocraft$rearmedPresentationWork);
        // cancellable = true is what allows setReturnValue at RETURN; the value is replaced only
        // when the fence's answer differs from Sodium's.
        if (queued != callback.getReturnValueZ()) {
            callback.setReturnValue(queued);
        }
    }
}
