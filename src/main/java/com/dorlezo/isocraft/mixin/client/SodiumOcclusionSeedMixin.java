/*
 * Per-thread anchor state is latched at the head of findVisible and cleared at its return. Between
 * those points, redirects inside init, isSectionVisible and processQueue, plus injections into
 * initWithinWorld, read that state to widen the camera-only traversal. Each hook falls back to
 * Sodium's own value whenever no pass record exists or the permission epoch has moved since the
 * pass began. The per-pass selector marks feed a static, class-locked accumulator that reports the
 * hook only after all four traversal points have run under one epoch.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.CameraVisibilityPolicy;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.occlusion.DualAnchorVisibilityPolicy;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import it.unimi.dsi.fastutil.longs.LongIterator;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.RenderSectionVisitor;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.VisibilityEncoding;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.util.collections.ReadQueue;
import net.caffeinemc.mods.sodium.client.util.collections.WriteQueue;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the iso camera requires a player root, Sodium's section traversal is
 * seeded from the player's section, accepts sections within render distance of
 * either the camera or the player, and expands outward from both anchors. The
 * camera presentation roots are handed to the section collector directly.
 *
 * <p>Each of the four traversal hooks marks a selector bit; once all four have
 * fired within one permission epoch, the visibility hook is reported as working.
 *
 * <p>{@code require = 0} on everything: a missing Sodium target is skipped
 * instead of failing startup.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/occlusion/OcclusionCuller", remap = false)
public class SodiumOcclusionSeedMixin {

    /**
     * Each selector is a distinct bit, so passes can OR them together: seed 1, player root 2,
     * range 4, outward 8.
     */
    @Unique
    private static final int isocraft$SEED_SELECTOR = 1 << 0;
    @Unique
    private static final int isocraft$PLAYER_ROOT_SELECTOR = 1 << 1;
    @Unique
    private static final int isocraft$RANGE_SELECTOR = 1 << 2;
    @Unique
    private static final int isocraft$OUTWARD_SELECTOR = 1 << 3;
    /**
     * Equals 1 | 2 | 4 | 8 = 15, the value the shared mask must reach before the hook is reported.
     */
    @Unique
    private static final int isocraft$ALL_VISIBILITY_SELECTORS = 0b1111;
    /**
     * Shared across threads and guarded by the class lock; the start value only makes the first
     * marked epoch that differs from it reset the mask.
     */
    @Unique
    private static long isocraft$selectorEpoch = Long.MIN_VALUE;
    /**
     * Accumulates selector bits from every pass in the same epoch, so one pass marking 1 and 2 and
     * a later one marking 4 and 8 together reach 15.
     */
    @Unique
    private static int isocraft$selectorsSeen;

    /**
     * Shadow bodies never run: Mixin binds these to the target's own members, so the
     * AssertionError only marks an unbound shadow.
     */
    @Shadow
    private RenderSection getRenderSection(int x, int y, int z) {
        throw new AssertionError();
    }

    @Shadow
    private static boolean isWithinRenderDistance(CameraTransform camera, RenderSection section, float renderDistance) {
        throw new AssertionError();
    }

    @Shadow
    private static int getOutwardDirections(class_4076 origin, RenderSection section) {
        throw new AssertionError();
    }

    @Shadow
    private static void visitNeighbors(WriteQueue<RenderSection> queue, RenderSection section, int flags, int frame) {
        throw new AssertionError();
    }

    // Per-pass state: set at the head of findVisible, cleared at its return.
    // The pass array holds the permission epoch and the selectors seen so far.
    @Unique
    private static final ThreadLocal<long[]> isocraft$visibilityPass = new ThreadLocal<>();
    /**
     * Player anchor section, null when no dual-anchor pass is active on this thread.
     */
    @Unique
    private static final ThreadLocal<class_4076> isocraft$playerSection = new ThreadLocal<>();
    /**
     * Player position wrapped as a CameraTransform so Sodium's distance check can measure from the
     * player as if it were the camera.
     */
    @Unique
    private static final ThreadLocal<CameraTransform> isocraft$playerTransform = new ThreadLocal<>();

    @Unique
    private static long[] isocraft$currentVisibilityPass() {
        // A pass record survives only while its snapshot epoch equals the current permission
        // epoch, so a permission change turns every hook back to camera-only behaviour mid-pass.
        long[] pass = isocraft$visibilityPass.get();
        return pass != null && pass[0] == IsoCompat.sodiumVisibilityPermissionEpoch() ? pass : null;
    }

    @Unique
    private static void isocraft$markVisibilitySelector(int selector) {
        long[] pass = isocraft$currentVisibilityPass();
        // The per-pass bit check skips the lock for a selector this pass already recorded; hooks
        // can fire many times per traversal.
        if (pass == null || (pass[1] & selector) != 0) {
            return;
        }
        pass[1] |= selector;
        synchronized (SodiumOcclusionSeedMixin.class) {
            // The epoch is rechecked under the lock, because it may have changed after the
            // unlocked check in currentVisibilityPass.
            if (pass[0] != IsoCompat.sodiumVisibilityPermissionEpoch()) {
                return; // the permission epoch changed meanwhile
            }
            // A new epoch discards bits gathered under the previous one, so reports never mix
            // permission epochs.
            if (isocraft$selectorEpoch != pass[0]) {
                isocraft$selectorEpoch = pass[0];
                isocraft$selectorsSeen = 0;
            }
            isocraft$selectorsSeen |= selector;
            // This can fire again whenever a later pass adds a bit while the mask is already 15,
            // not only on the first completion.
            if (isocraft$selectorsSeen == isocraft$ALL_VISIBILITY_SELECTORS) {
                IsoCompat.markSodiumVisibilityHookOperational(pass[0]);
            }
        }
    }

    /** Brackets one findVisible traversal and resolves the player anchors. */
    @Inject(target = @Desc(ret = void.class, args = {
            RenderSectionVisitor.class,
            Viewport.class,
            float.class, boolean.class, int.class
    }, value = "findVisible"), at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$latchDualAnchor(
            RenderSectionVisitor visitor,
            Viewport viewport,
            float renderDistance, boolean useOcclusionCulling, int frame, CallbackInfo ci) {
        // Clearing first means anchors left by an earlier pass that never reached RETURN, for
        // example after an exception, cannot leak into this one.
        isocraft$visibilityPass.remove();
        isocraft$playerSection.remove();
        isocraft$playerTransform.remove();
        CameraController controller = IsoCamera.controller();
        class_310 client = class_310.method_1551();
        // On any of these early returns all three thread-locals stay empty, so every hook below
        // keeps Sodium's camera-only result.
        if (controller == null
                || !CameraVisibilityPolicy.playerRootRequired(controller.isEnabled(), controller.transition())
                || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        if (!IsoCompat.sodiumVisibilityMutationsAllowed()) {
            return;
        }
        // Snapshot the permission epoch; no selectors have been seen in this pass yet.
        long permissionEpoch = IsoCompat.sodiumVisibilityPermissionEpoch();
        // The pass array is [permission epoch, selector bits seen in this pass]; slot 1 starts at
        // 0.
        isocraft$visibilityPass.set(new long[]{ permissionEpoch, 0L });
        isocraft$playerSection.set(class_4076.method_18682(client.field_1724.method_24515()));
        // Coordinates are the player's position, not the camera's, so range checks from this
        // transform are centred on the player.
        isocraft$playerTransform.set(new CameraTransform(
                client.field_1724.method_23317(),
                client.field_1724.method_23318(),
                client.field_1724.method_23321()));
    }

    @Inject(target = @Desc(ret = void.class, args = {
            RenderSectionVisitor.class,
            Viewport.class,
            float.class, boolean.class, int.class
    }, value = "findVisible"), at = @At("RETURN"), remap = false, require = 0)
    private void isocraft$clearDualAnchor(
            RenderSectionVisitor visitor,
            Viewport viewport,
            float renderDistance, boolean useOcclusionCulling, int frame, CallbackInfo ci) {
        // Removed at RETURN so later calls on this thread outside findVisible see no anchors.
        isocraft$visibilityPass.remove();
        isocraft$playerSection.remove();
        isocraft$playerTransform.remove();
    }

    /** Accepts a section within render distance of either the camera or the player. */
    @Redirect(target = @Desc(ret = boolean.class, args = {
            RenderSection.class,
            Viewport.class,
            float.class
    }, value = "isSectionVisible"), at = @At(value = "INVOKE", desc = @Desc(owner = OcclusionCuller.class, ret = boolean.class,
            args = {CameraTransform.class, RenderSection.class, float.class},
            value = "isWithinRenderDistance")), remap = false, require = 0)
    private static boolean isocraft$withinCameraOrPlayerRange(CameraTransform camera, RenderSection section, float renderDistance) {
        // The camera result is computed first so it can be returned unchanged when no pass is
        // active.
        boolean withinCamera = isWithinRenderDistance(camera, section, renderDistance);
        CameraTransform playerCamera = isocraft$playerTransform.get();
        if (playerCamera == null || isocraft$currentVisibilityPass() == null) {
            return withinCamera;
        }
                // Marked only on the dual-anchor path, so the selector proves the player check
                // actually ran.
                isocraft$markVisibilitySelector(isocraft$RANGE_SELECTOR);
        // The player-centred distance check reuses the same render distance as the camera check.
        return DualAnchorVisibilityPolicy.withinEitherRange(withinCamera,
                isWithinRenderDistance(playerCamera, section, renderDistance));
    }

    /** Lets center-out traversal continue past both anchors with their OR mask. */
    @Redirect(target = @Desc(ret = void.class, args = {
            RenderSectionVisitor.class,
            Viewport.class,
            float.class, boolean.class, int.class,
            ReadQueue.class, WriteQueue.class
    }, value = "processQueue"), at = @At(value = "INVOKE", desc = @Desc(owner = OcclusionCuller.class, ret = int.class,
            args = {class_4076.class, RenderSection.class},
            value = "getOutwardDirections")), remap = false, require = 0)
    private static int isocraft$outwardFromCameraOrPlayer(class_4076 cameraOrigin, RenderSection section) {
        // The camera mask is kept as the fallback and forms one half of the combined mask.
        int cameraMask = getOutwardDirections(cameraOrigin, section);
        class_4076 playerOrigin = isocraft$playerSection.get();
        if (playerOrigin == null || isocraft$currentVisibilityPass() == null) {
            return cameraMask;
        }
                isocraft$markVisibilitySelector(isocraft$OUTWARD_SELECTOR);
        // The second mask is computed from the player's section with the same Sodium helper, so
        // both masks share one bit layout.
        return DualAnchorVisibilityPolicy.unionOutwardMasks(
                cameraMask, getOutwardDirections(playerOrigin, section));
    }

    /**
     * Seeds traversal from the player's section instead of the viewport's chunk
     * coordinate while a pass is active.
     */
    @Redirect(target = @Desc(ret = void.class, args = {
            RenderSectionVisitor.class,
            WriteQueue.class,
            Viewport.class,
            boolean.class, int.class
    }, value = "init"), at = @At(value = "INVOKE", desc = @Desc(owner = Viewport.class, ret = class_4076.class, value = "getChunkCoord")), remap = false, require = 0)
    private class_4076 isocraft$worldHeightSeed(Viewport viewport) {
        class_4076 playerOrigin = isocraft$playerSection.get();
        // Only when both a live pass and a player section exist is the viewport coordinate
        // replaced; otherwise Sodium's own seed is used.
        if (isocraft$currentVisibilityPass() != null && playerOrigin != null) {
            isocraft$markVisibilitySelector(isocraft$SEED_SELECTOR);
            return playerOrigin;
        }
        return viewport.getChunkCoord();
    }

    /**
     * Hands the loaded camera presentation root sections to the collector before
     * the traversal starts.
     */
    @Inject(method = "initWithinWorld", at = @At("HEAD"), remap = false, require = 0)
    private void isocraft$queuePresentationProofs(
            RenderSectionVisitor collector,
            WriteQueue<RenderSection> queue,
            Viewport viewport,
            boolean useOcclusionCulling,
            int frame,
            CallbackInfo ci) {
        // The pattern check is needed because visitWithFlags is called on SectionCollector, not on
        // the generic visitor; other visitor types get no presentation roots.
        if (isocraft$currentVisibilityPass() == null
                || !(collector instanceof SectionCollector sections)) {
            return;
        }
        LongIterator roots = IsoOcclusion.cameraPresentationRoots().iterator();
        while (roots.hasNext()) {
            // Each root is a packed long unpacked by the three class_4076 static accessors into
            // the coordinates getRenderSection takes.
            long packed = roots.nextLong();
            RenderSection proof = getRenderSection(class_4076.method_18686(packed),
                    class_4076.method_18689(packed), class_4076.method_18690(packed));
            // Roots with no loaded section come back null and are skipped; each found one is
            // visited with flags 0.
            if (proof != null) sections.visitWithFlags(proof, 0);
        }
    }

    /** Adds the player's section as a second traversal root. */
    @Inject(method = "initWithinWorld", at = @At("RETURN"), remap = false, require = 0)
    private void isocraft$addPlayerRoot(
            RenderSectionVisitor collector,
            WriteQueue<RenderSection> queue,
            Viewport viewport,
            boolean useOcclusionCulling,
            int frame,
            CallbackInfo ci) {
        // Runs at RETURN, after Sodium's own world init has queued its roots, so the player root
        // is added alongside them.
        class_4076 playerOrigin = isocraft$playerSection.get();
        if (isocraft$currentVisibilityPass() == null || playerOrigin == null) {
            return;
        }
        isocraft$markVisibilitySelector(isocraft$PLAYER_ROOT_SELECTOR);
        isocraft$addRoot(collector, queue,
                playerOrigin.method_10263(), playerOrigin.method_10264(), playerOrigin.method_10260(),
                useOcclusionCulling, frame);
    }

    /**
     * Visits a root section once per frame and queues its neighbours, limited to
     * its face connectivity when occlusion culling is on.
     */
    private void isocraft$addRoot(
            RenderSectionVisitor collector,
            WriteQueue<RenderSection> queue,
            int blockX, int blockY, int blockZ, boolean useOcclusionCulling, int frame) {
        RenderSection root = this.getRenderSection(blockX, blockY, blockZ);
        // The frame check makes a root already reached this frame a no-op, so a player section
        // that was also the seed is not visited twice.
        if (root == null || root.getLastVisibleFrame() == frame) {
            return;
        }
        // Stamping the frame before visiting stops neighbour traversal from queuing this root
        // again in the same frame.
        root.setLastVisibleFrame(frame);
        // A root has no incoming directions.
        root.setIncomingDirections(0);
        collector.visit(root);
        // With culling on, only faces the section's visibility data connects are followed; 63 has
        // all six low bits set, so culling off masks nothing.
        int connectivity = useOcclusionCulling ? VisibilityEncoding.getConnections(root.getVisibilityData()) : 63;
        visitNeighbors(queue, root, connectivity, frame);
    }
}
