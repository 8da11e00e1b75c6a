package com.dorlezo.isocraft.occlusion;
import com.dorlezo.isocraft.compat.IsoCompat;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OcclusionProducer {

    private final class_2338.class_2339 scratch = new class_2338.class_2339();
    private boolean thickSightlineBlocked;
    private VisMask mask = VisMask.NONE;
    private final AtomicLong supportedTopologyDirtyEpoch = new AtomicLong();
    private final AtomicLong sightlineTopologyDirtyEpoch = new AtomicLong();

    private boolean localCaveMask;
    // Camera corridor latched while the player falls, plus the pending successor during a relatch.
    private net.minecraft.class_243 corridorLatchCam, corridorLatchEye;
    private int corridorLatchSpan;
    private boolean corridorLatchFloorBounded;
    private boolean corridorLatchApertureMode;
    private int corridorLatchNavigationTopY = Integer.MIN_VALUE;
    private long corridorLatchTopology = Long.MIN_VALUE;
    private it.unimi.dsi.fastutil.longs.LongSet corridorLatchBand = it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
    private net.minecraft.class_243 corridorPendingCam, corridorPendingEye;
    private int corridorPendingSpan;
    private boolean corridorPendingFloorBounded;
    private boolean corridorPendingApertureMode;
    private int corridorPendingNavigationTopY = Integer.MIN_VALUE;
    private long corridorPendingTopology = Long.MIN_VALUE;
    private LongSet corridorPendingBand = LongSets.EMPTY_SET;
    private LongSet corridorFallDollyRange = LongSets.EMPTY_SET;
    private net.minecraft.class_243 supportedApertureCam, supportedApertureNearCam, supportedApertureEye;
    private CaveAperture.Profile supportedApertureProfile;
    private boolean supportedApertureEnclosed, supportedApertureCaveWindow;
    private long supportedApertureTopology = Long.MIN_VALUE;
    private long supportedApertureMaskFingerprint = Long.MIN_VALUE;
    private long supportedApertureSupportBlock = Long.MIN_VALUE;
    private int supportedApertureNavigationTopY = Integer.MIN_VALUE;
    private LongSet supportedApertureBand = LongSets.EMPTY_SET;
    private final DollyLensLeaseState supportedDollyLease = new DollyLensLeaseState();
    private net.minecraft.class_243 supportedAperturePendingCam, supportedAperturePendingNearCam, supportedAperturePendingEye;
    private CaveAperture.Profile supportedAperturePendingProfile;
    private boolean supportedAperturePendingEnclosed, supportedAperturePendingCaveWindow;
    private long supportedAperturePendingTopology = Long.MIN_VALUE;
    private long supportedAperturePendingMaskFingerprint = Long.MIN_VALUE;
    private long supportedAperturePendingSupportBlock = Long.MIN_VALUE;
    private int supportedAperturePendingNavigationTopY = Integer.MIN_VALUE;
    private LongSet supportedAperturePendingBand = LongSets.EMPTY_SET;
    private final CorridorRelatchHandoff supportedApertureHandoff = new CorridorRelatchHandoff();
    private final CorridorRelatchHandoff corridorRelatchHandoff = new CorridorRelatchHandoff();
    private LongSet corridorLandingBuffer = LongSets.EMPTY_SET;
    private final CorridorLandingHold corridorLandingHold = new CorridorLandingHold(8);

    /**
     * Builds the block set carved around the camera this frame. The order is: landing handoff,
     * then the lease check, then the fall latch, then the supported path. Each stage can return
     * early, and the later stages assume the earlier ones did not fire.
     */
    private LongSet isocraftSafetyCorridor(class_1937 world, class_310 mc, class_746 p,
                                          net.minecraft.class_243 liveCam,
                                          net.minecraft.class_243 cam, net.minecraft.class_243 nearCam,
                                          net.minecraft.class_243 eye, boolean cameraSettled,
                                          CaveAperture.Profile apertureProfile) {
        scratch.method_10103(net.minecraft.class_3532.method_15357(liveCam.field_1352),
                net.minecraft.class_3532.method_15357(liveCam.field_1351),
                net.minecraft.class_3532.method_15357(liveCam.field_1350));
        // The camera counts as embedded when the block holding the live camera position has a
        // non-empty collision shape. Floor is used so that negative coordinates land on the
        // correct block.
        boolean cameraEmbedded = !world.method_8320(scratch).method_26220(world, scratch).method_1110();
        boolean apertureMode = LocalCaveCutawayPolicy.usesMeshWindow(IsoCompat.revealBackend().usesSodiumMeshPipeline(), localCaveMask);
        int safeFallSpan = isocraftSafeFallLookahead(world, p);
        int navigationTopY = isocraftNavigationTopY(p);
        long fallTopology = sightlineTopologyDirtyEpoch.get();
        // The falling velocity is mapped to a lookahead, in blocks, bounded by 4 and 20. Only the
        // live latch comparison uses this lead; a pending latch is compared with a lead of 0.
        int presentationLead = CameraCorridor.fallingLookaheadBlocks(p.method_18798().field_1351,
                4, 20);
        boolean supported = CameraCorridor.stableSupport(p.method_24828(), p.method_6101(),
                p.method_5799(), p.method_31549().field_7479);
        boolean descending = CameraCorridor.realDescent(p.method_18798().field_1351);
        boolean landingHandoff = CameraCorridor.landingHandoffRequired(
                isocraftHasActiveFallBand(), supported, descending, safeFallSpan);
        // On landing, the retained fall band keeps being shown and is joined with the landing
        // buffer. This stops the view snapping from the fall corridor to the supported one in a
        // single frame.
        if (landingHandoff) {
            LongSet fallingBand = isocraftRetainedFallOutput(mc);
            LongSet currentPose = buildCachedCameraCorridor(world, mc, p, cam, eye, 0,
                    apertureMode, apertureProfile);
            // The landing buffer only grows across the hold frames. Every pose seen since landing
            // stays carved until the hold lets go.
            corridorLandingBuffer = isocraftAccumulateLandingBuffer(currentPose);
            LongSet doubleBuffer = isocraftUnion(fallingBand, corridorLandingBuffer);
            LongSet presentedLanding = isocraftWithoutBreaking(mc, corridorLandingBuffer);
            // While still unsupported, the union is always returned. Once supported, the union is
            // kept only for as long as the landing hold keeps it.
            if (!supported || corridorLandingHold.retain(true, true, cameraSettled,
                    IsoOcclusion.hiddenPresented(presentedLanding))) {
                return isocraftWithoutBreaking(mc, doubleBuffer);
            }
        }
        boolean normallyRequired = LocalCaveCutawayPolicy.requiresSafetyCarve(
                apertureMode, mask.enclosed(), cameraEmbedded, thickSightlineBlocked);
        boolean activeFallingEpoch = DollyLensLeasePolicy.beginsFallEpoch(
                mask.enclosed(), supported, descending, safeFallSpan);
        activeFallingEpoch = activeFallingEpoch || CameraCorridor.retainArmedFallEpoch(false,
                isocraftHasActiveFallBand(), supported, descending);
        // When the lease is not kept, both latches are dropped, so the next carve starts from
        // nothing rather than a stale band.
        if (!DollyLensLeasePolicy.retain(normallyRequired, mask.enclosed(), supported,
                activeFallingEpoch)) {
            isocraftClearCorridorLatch();
            isocraftClearSupportedAperture();
            return LongSets.EMPTY_SET;
        }
        if (safeFallSpan > 0) {
            // A span under 20 counts as floor bounded. A change in this flag forces a relatch even
            // when the pose could otherwise be reused.
            boolean floorBounded = safeFallSpan < 20;
            // This path always latches with aperture mode off, whatever the current aperture mode
            // is.
            boolean fallApertureMode = false;
            if (corridorRelatchHandoff.active()) {
                // Computing this output can finish the handoff and promote the pending band. That
                // is why the handoff is checked a second time right after it.
                LongSet pendingOutput = isocraftFallRelatchOutput(mc);
                if (!corridorRelatchHandoff.active()) {
                    // The handoff has just completed, so the promoted band is now the latch. It is
                    // judged with the live presentation lead.
                    if (corridorLatchFloorBounded == floorBounded && isocraftFallLatchReusable(cam, eye,
                            navigationTopY, fallTopology,
                            corridorLatchCam, corridorLatchEye, corridorLatchSpan,
                            corridorLatchNavigationTopY, corridorLatchTopology,
                            corridorLatchFloorBounded, corridorLatchApertureMode,
                            fallApertureMode, presentationLead)) {
                        // The band from the finished handoff is returned as it is.
                        return pendingOutput;
                    }
                    return isocraftBeginPendingFallBand(world, mc, p, cam, eye,
                            safeFallSpan, fallApertureMode);
                }
                // During a handoff, reuse is measured against the pending successor with zero
                // lead. This keeps a relatch from being restarted on every frame while the camera
                // drifts.
                if (corridorPendingFloorBounded == floorBounded && isocraftFallLatchReusable(cam, eye,
                        navigationTopY, fallTopology,
                        corridorPendingCam, corridorPendingEye, corridorPendingSpan,
                        corridorPendingNavigationTopY, corridorPendingTopology,
                        corridorPendingFloorBounded, corridorPendingApertureMode,
                        fallApertureMode, 0)) {
                    return pendingOutput;
                }
                return isocraftBeginPendingFallBand(world, mc, p, cam, eye,
                        safeFallSpan, fallApertureMode);
            }
            // First airborne frame: latch the fall band, carrying over the supported dolly range.
            if (!isocraftHasActiveFallBand()) {
                // A fresh latch discards any leftover handoff so an old predecessor cannot leak
                // into the new fall.
                corridorRelatchHandoff.clear();
                corridorLatchCam = cam;
                corridorLatchEye = eye;
                corridorLatchSpan = safeFallSpan;
                corridorLatchFloorBounded = floorBounded;
                corridorLatchApertureMode = fallApertureMode;
                corridorLatchNavigationTopY = navigationTopY;
                corridorLatchTopology = fallTopology;
                LongSet firstFallBand = buildCachedCameraCorridor(world, mc, p, cam, eye,
                        safeFallSpan, fallApertureMode);
                // The dolly range from the supported state is moved into the fall band. It stays
                // in every later successor until the latch is cleared.
                corridorFallDollyRange = supportedDollyLease.transfer();
                corridorLatchBand = isocraftUnion(corridorFallDollyRange, firstFallBand);
                isocraftClearSupportedAperture();
                // Every new latch resets the landing buffer and re-arms the hold. A landing after
                // a relatch then accumulates only poses from the new band.
                corridorLandingBuffer = LongSets.EMPTY_SET;
                corridorLandingHold.arm();
                return isocraftWithoutBreaking(mc, corridorLatchBand);
            }
            if (corridorLatchFloorBounded == floorBounded && isocraftFallLatchReusable(cam, eye,
                    navigationTopY, fallTopology,
                    corridorLatchCam, corridorLatchEye, corridorLatchSpan,
                    corridorLatchNavigationTopY, corridorLatchTopology,
                    corridorLatchFloorBounded, corridorLatchApertureMode,
                    fallApertureMode, presentationLead)) {
                return isocraftWithoutBreaking(mc, corridorLatchBand);
            }
            return isocraftBeginPendingFallBand(world, mc, p, cam, eye,
                    safeFallSpan, fallApertureMode);
        }
        // Reaching this point means no fall lookahead is left, so the path switches to supported
        // carving.
        isocraftClearCorridorLatch();
        return isocraftSupportedSafetyCorridor(world, mc, p, cam, nearCam, eye,
                apertureMode, cameraSettled, apertureProfile);
    }

    /**
     * Starts or restarts a relatch handoff. The predecessor is the pending band if a handoff is
     * already running; otherwise it is the live latch. The new successor replaces whatever
     * successor came before.
     */
    private LongSet isocraftBeginPendingFallBand(class_1937 world, class_310 mc,
                                                 class_746 player,
                                                 net.minecraft.class_243 cam,
                                                 net.minecraft.class_243 eye, int span,
                                                 boolean fallApertureMode) {
        LongSet predecessor = corridorRelatchHandoff.active()
                ? corridorPendingBand : corridorLatchBand;
        LongSet successorCore = buildCachedCameraCorridor(world, mc, player,
                cam, eye, span, fallApertureMode);
        // The carried dolly range is joined in so the successor never uncovers what the supported
        // state revealed.
        LongSet successor = isocraftUnion(corridorFallDollyRange, successorCore);
        corridorRelatchHandoff.begin(predecessor, successor);
        corridorPendingCam = cam;
        corridorPendingEye = eye;
        corridorPendingSpan = span;
        corridorPendingFloorBounded = span < 20;
        corridorPendingApertureMode = fallApertureMode;
        corridorPendingNavigationTopY = isocraftNavigationTopY(player);
        corridorPendingTopology = sightlineTopologyDirtyEpoch.get();
        corridorPendingBand = successor;
        corridorLandingBuffer = LongSets.EMPTY_SET;
        corridorLandingHold.arm();
        return isocraftFallRelatchOutput(mc);
    }

    /**
     * Moves the fall handoff forward one frame. When the handoff finishes inside output(), the
     * pending band is promoted before the result is returned.
     */
    private LongSet isocraftFallRelatchOutput(class_310 mc) {
        if (!corridorRelatchHandoff.active()) {
            return isocraftWithoutBreaking(mc, corridorLatchBand);
        }
        corridorRelatchHandoff.accumulate(corridorPendingBand);
        LongSet presentedTarget = isocraftWithoutBreaking(mc, corridorRelatchHandoff.target());
        LongSet output = corridorRelatchHandoff.output(
                IsoOcclusion.hiddenPresented(presentedTarget));
        if (!corridorRelatchHandoff.active()) isocraftPromotePendingFallBand();
        return isocraftWithoutBreaking(mc, output);
    }

    /**
     * Reads the fall band for the landing path. It can accumulate, but it never advances the
     * handoff, so a landing cannot complete a relatch.
     */
    private LongSet isocraftRetainedFallOutput(class_310 mc) {
        if (!corridorRelatchHandoff.active()) {
            return isocraftWithoutBreaking(mc, corridorLatchBand);
        }
        corridorRelatchHandoff.accumulate(corridorPendingBand);
        return isocraftWithoutBreaking(mc, corridorRelatchHandoff.retained());
    }

    /**
     * Copies every pending field into the latch as one step and then clears the pending state. Any
     * new latch field has to be added both here and in the pending setters.
     */
    private void isocraftPromotePendingFallBand() {
        corridorLatchCam = corridorPendingCam;
        corridorLatchEye = corridorPendingEye;
        corridorLatchSpan = corridorPendingSpan;
        corridorLatchFloorBounded = corridorPendingFloorBounded;
        corridorLatchApertureMode = corridorPendingApertureMode;
        corridorLatchNavigationTopY = corridorPendingNavigationTopY;
        corridorLatchTopology = corridorPendingTopology;
        corridorLatchBand = corridorPendingBand;
        isocraftClearPendingFallBand();
    }

    /**
     * Returns the same instance when nothing new was added, so callers and caches that compare
     * identity can see there was no change. An empty result is turned into the shared empty set.
     */
    private LongSet isocraftAccumulateLandingBuffer(LongSet currentPose) {
        LongOpenHashSet next = new LongOpenHashSet(corridorLandingBuffer);
        next.addAll(currentPose);
        if (next.equals(corridorLandingBuffer)) return corridorLandingBuffer;
        return next.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(next);
    }

    private LongSet isocraftSupportedSafetyCorridor(class_1937 world, class_310 mc,
                                                    class_746 player,
                                                    net.minecraft.class_243 cam,
                                                    net.minecraft.class_243 nearCam,
                                                    net.minecraft.class_243 eye,
                                                    boolean apertureMode, boolean cameraSettled,
                                                    CaveAperture.Profile apertureProfile) {
        // Supported carving keeps its own topology epoch, separate from the sightline epoch used
        // for falling.
        long topology = supportedTopologyDirtyEpoch.get();
        long maskFingerprint = isocraftMaskFingerprint();
        long supportBlock = isocraftSupportBlock(player);
        int navigationTopY = isocraftNavigationTopY(player);
        // The first supported frame, or the first after a clear, builds the band directly without
        // a handoff.
        if (supportedApertureCam == null || supportedApertureNearCam == null
                || supportedApertureEye == null) {
            supportedApertureCam = cam;
            supportedApertureNearCam = nearCam;
            supportedApertureEye = eye;
            supportedApertureProfile = apertureProfile;
            supportedApertureEnclosed = mask.enclosed();
            supportedApertureCaveWindow = apertureMode;
            supportedApertureTopology = topology;
            supportedApertureMaskFingerprint = maskFingerprint;
            supportedApertureSupportBlock = supportBlock;
            supportedApertureNavigationTopY = navigationTopY;
            supportedApertureBand = isocraftBuildDollyRangeCorridor(world, mc, player,
                    nearCam, cam, eye, apertureProfile, apertureMode);
            return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                    supportedApertureCam, supportedApertureEye, supportedApertureBand);
        }

        // While a handoff is running, reuse is judged against the pending successor rather than
        // the live band. This way one pose change starts only one successor.
        net.minecraft.class_243 comparisonCam = supportedApertureHandoff.active()
                ? supportedAperturePendingCam : supportedApertureCam;
        net.minecraft.class_243 comparisonNearCam = supportedApertureHandoff.active()
                ? supportedAperturePendingNearCam : supportedApertureNearCam;
        net.minecraft.class_243 comparisonEye = supportedApertureHandoff.active()
                ? supportedAperturePendingEye : supportedApertureEye;
        CaveAperture.Profile comparisonProfile = supportedApertureHandoff.active()
                ? supportedAperturePendingProfile : supportedApertureProfile;
        boolean comparisonEnclosed = supportedApertureHandoff.active()
                ? supportedAperturePendingEnclosed : supportedApertureEnclosed;
        boolean comparisonCaveWindow = supportedApertureHandoff.active()
                ? supportedAperturePendingCaveWindow : supportedApertureCaveWindow;
        long comparisonTopology = supportedApertureHandoff.active()
                ? supportedAperturePendingTopology : supportedApertureTopology;
        long comparisonMaskFingerprint = supportedApertureHandoff.active()
                ? supportedAperturePendingMaskFingerprint : supportedApertureMaskFingerprint;
        long comparisonSupportBlock = supportedApertureHandoff.active()
                ? supportedAperturePendingSupportBlock : supportedApertureSupportBlock;
        int comparisonNavigationTopY = supportedApertureHandoff.active()
                ? supportedAperturePendingNavigationTopY : supportedApertureNavigationTopY;
        // A structural change (enclosure, cave window, topology, mask) makes any successor
        // invalid. Whether a new successor may start during an active handoff is decided by
        // BroadWindowHandoffPolicy.
        boolean structuralSuccessorInvalid = mask.enclosed() != comparisonEnclosed
                || apertureMode != comparisonCaveWindow
                || topology != comparisonTopology
                || maskFingerprint != comparisonMaskFingerprint;
        // A successor only starts once the camera has settled, so a camera still moving does not
        // start a rebuild every frame.
        if (cameraSettled && BroadWindowHandoffPolicy.mayStartSuccessor(
                supportedApertureHandoff.active(), structuralSuccessorInvalid)
                && !isocraftSupportedPoseReusable(cam, nearCam, eye, apertureProfile,
                mask.enclosed(), apertureMode, topology, supportBlock, navigationTopY,
                comparisonCam, comparisonNearCam, comparisonEye,
                comparisonProfile, comparisonEnclosed, comparisonCaveWindow,
                comparisonTopology, comparisonMaskFingerprint,
                comparisonSupportBlock, comparisonNavigationTopY)) {
            LongSet predecessor = supportedApertureHandoff.active()
                    ? supportedAperturePendingBand : supportedApertureBand;
            LongSet successor = isocraftBuildDollyRangeCorridor(world, mc, player,
                    nearCam, cam, eye, apertureProfile, apertureMode);
            supportedApertureHandoff.begin(predecessor, successor);
            supportedAperturePendingCam = cam;
            supportedAperturePendingNearCam = nearCam;
            supportedAperturePendingEye = eye;
            supportedAperturePendingProfile = apertureProfile;
            supportedAperturePendingEnclosed = mask.enclosed();
            supportedAperturePendingCaveWindow = apertureMode;
            supportedAperturePendingTopology = topology;
            supportedAperturePendingMaskFingerprint = maskFingerprint;
            supportedAperturePendingSupportBlock = supportBlock;
            supportedAperturePendingNavigationTopY = navigationTopY;
            supportedAperturePendingBand = successor;
        }
        if (!supportedApertureHandoff.active()) {
            return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                    comparisonCam, comparisonEye, supportedApertureBand);
        }
        // An unsettled camera holds the retained band and does not advance the handoff.
        if (!cameraSettled) {
            return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                    comparisonCam, comparisonEye, supportedApertureHandoff.retained());
        }
        supportedApertureHandoff.accumulate(supportedAperturePendingBand);
        // Completion is measured on the successor alone, after breaking blocks are removed. The
        // output union does not count toward it.
        LongSet presentedTarget = isocraftWithoutBreaking(mc, supportedAperturePendingBand);
        LongSet output = supportedApertureHandoff.output(
                IsoOcclusion.hiddenPresented(presentedTarget));
        if (!supportedApertureHandoff.active()) isocraftPromoteSupportedAperturePending();
        return isocraftFinalizeSupportedOutput(world, mc, player, cam, eye, topology,
                comparisonCam, comparisonEye, output);
    }

    /**
     * Promotes the pending supported pose and then resets the pending fields to their sentinels
     * (null, false, MIN_VALUE, empty). A later null check on the pending fields then shows there
     * is no pending pose.
     */
    private void isocraftPromoteSupportedAperturePending() {
        supportedApertureCam = supportedAperturePendingCam;
        supportedApertureNearCam = supportedAperturePendingNearCam;
        supportedApertureEye = supportedAperturePendingEye;
        supportedApertureProfile = supportedAperturePendingProfile;
        supportedApertureEnclosed = supportedAperturePendingEnclosed;
        supportedApertureCaveWindow = supportedAperturePendingCaveWindow;
        supportedApertureTopology = supportedAperturePendingTopology;
        supportedApertureMaskFingerprint = supportedAperturePendingMaskFingerprint;
        supportedApertureSupportBlock = supportedAperturePendingSupportBlock;
        supportedApertureNavigationTopY = supportedAperturePendingNavigationTopY;
        supportedApertureBand = supportedAperturePendingBand;
        supportedAperturePendingCam = null;
        supportedAperturePendingNearCam = null;
        supportedAperturePendingEye = null;
        supportedAperturePendingProfile = null;
        supportedAperturePendingEnclosed = false;
        supportedAperturePendingCaveWindow = false;
        supportedAperturePendingTopology = Long.MIN_VALUE;
        supportedAperturePendingMaskFingerprint = Long.MIN_VALUE;
        supportedAperturePendingSupportBlock = Long.MIN_VALUE;
        supportedAperturePendingNavigationTopY = Integer.MIN_VALUE;
        supportedAperturePendingBand = LongSets.EMPTY_SET;
    }

    /**
     * Whether the supported corridor built for the previous pose can still be used: the structural
     * state, support column and navigation top must match, and the eye translation and camera axes
     * must stay within the reuse limits.
     */
    private boolean isocraftSupportedPoseReusable(
            net.minecraft.class_243 cam, net.minecraft.class_243 nearCam,
            net.minecraft.class_243 eye, CaveAperture.Profile apertureProfile,
            boolean enclosed, boolean caveWindow, long topology, long supportBlock,
            int navigationTopY, net.minecraft.class_243 previousCam,
            net.minecraft.class_243 previousNearCam, net.minecraft.class_243 previousEye,
            CaveAperture.Profile previousProfile, boolean previousEnclosed,
            boolean previousCaveWindow, long previousTopology, long previousMaskFingerprint,
            long previousSupportBlock, int previousNavigationTopY) {
        // Any missing previous pose fails reuse, which forces a rebuild.
        if (previousCam == null || previousNearCam == null || previousEye == null
                || previousProfile == null) return false;
        if (enclosed != previousEnclosed || caveWindow != previousCaveWindow
                || topology != previousTopology
                || isocraftMaskFingerprint() != previousMaskFingerprint) return false;
        // method_10071 keeps only one coordinate of the packed position, so the support may move
        // along the other axes and still be reused.
        if (class_2338.method_10071(supportBlock) != class_2338.method_10071(previousSupportBlock)
                || navigationTopY != previousNavigationTopY) return false;
        // The reuse check gets both the squared full translation and the absolute vertical change
        // of the eye, with a limit of 3.0.
        if (!CameraCorridor.supportedTranslationReusable(
                        eye.method_1020(previousEye).method_37268(),
                        Math.abs(eye.field_1351 - previousEye.field_1351), 3.0)) return false;
        // Axes are compared as offsets from the eye. Moving the player and camera together leaves
        // the axis delta at zero, so only translation is tested for that case.
        net.minecraft.class_243 nearAxis = nearCam.method_1020(eye);
        net.minecraft.class_243 farAxis = cam.method_1020(eye);
        net.minecraft.class_243 previousNear = previousNearCam.method_1020(previousEye);
        net.minecraft.class_243 previousFar = previousCam.method_1020(previousEye);
        return CameraCorridor.supportedAxisReusable(
                nearAxis.method_1025(previousNear), farAxis.method_1025(previousFar),
                previousProfile, apertureProfile);
    }

    private LongSet isocraftSupportedApertureRetained() {
        return supportedApertureHandoff.active()
                ? supportedApertureHandoff.retained() : supportedApertureBand;
    }

    /**
     * A missing anchor makes both deltas infinite, so the live core is always rebuilt the first
     * time.
     */
    private LongSet isocraftSupportedOutput(class_1937 world, class_310 mc,
                                            class_746 player,
                                            net.minecraft.class_243 cam,
                                            net.minecraft.class_243 eye, long topology,
                                            net.minecraft.class_243 anchorCam,
                                            net.minecraft.class_243 anchorEye, LongSet broad) {
        LongSet liveCore = LongSets.EMPTY_SET;
        double eyeTranslationSquared = anchorEye == null
                ? Double.POSITIVE_INFINITY : eye.method_1025(anchorEye);
        double axisDeltaSquared = anchorCam != null && anchorEye != null
                ? cam.method_1020(eye).method_1025(
                anchorCam.method_1020(anchorEye)) : Double.POSITIVE_INFINITY;
        // 0.0625 equals 0.25 squared, so the live core is computed when the eye or axis moves
        // about a quarter block or more.
        if (SupportedLiveCorePolicy.requiresLiveCore(eyeTranslationSquared,
                axisDeltaSquared, 0.0625)) {
            liveCore = isocraftSupportedLiveCore(world, mc, player, cam, eye, topology);
        }
        // The lease combines the broad band with the live core. The filtered result is adopted
        // back into the lease, so a later fall transfer carries only blocks that were actually
        // shown.
        LongSet output = supportedDollyLease.publish(broad, liveCore);
        output = isocraftWithoutBreaking(mc, output);
        // Blocks on the player's navigation path are removed last, after breaking blocks are
        // filtered out.
        output = isocraftWithoutPlayerNavigation(player, output);
        supportedDollyLease.adopt(output);
        return output;
    }
}
