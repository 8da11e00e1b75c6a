package com.dorlezo.isocraft.camera;

import com.dorlezo.isocraft.config.CameraConfig;
import com.dorlezo.isocraft.config.ConfigManager;
import com.dorlezo.isocraft.input.IsoCursor;
import com.dorlezo.isocraft.util.Easing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Owns the camera's raw (unshaken) state for the current frame:
 *
 *   - yaw/pitch/zoom target, settled current, live current, and transition
 *   - a revisioned public lifecycle for fixed-duration orbit-center migration
 *   - smooth (exponentially-eased) interpolation toward the target
 *   - easing the eye-to-orbit-center transition instead of snapping
 *   - cursor screen position + its orbit-relative pan offset
 *   - the rotation/intent debouncers, cursor sensitivity, and movement facing
 *
 * Owns the render lifecycle and physical perspective policy; shake-only
 * camera transforms remain pure helper state.
 */
@Environment(EnvType.CLIENT)
public final class CameraController {

    /** One camera-motion request retained as a value after stage owners advance. */
    @Environment(EnvType.CLIENT)
    public record MotionRequest(
            long revision,
            double startYaw,
            double startPitch,
            double startZoom,
            double startTransitionT,
            double targetYaw,
            double targetPitch,
            double targetZoom,
            double targetTransitionT,
            net.minecraft.class_243 trajectoryAnchor,
            net.minecraft.class_243 focusEye,
            net.minecraft.class_243 startEye,
            float startCameraYaw,
            float startCameraPitch,
            net.minecraft.class_243 startPan,
            net.minecraft.class_243 targetPan
    ) {
        public MotionRequest {
            // Anchor and focus eye are needed for every trajectory sample and fluid route check;
            // other vectors may be null.
            if (trajectoryAnchor == null || focusEye == null) {
                throw new IllegalArgumentException("camera motion anchor");
            }
        }
    }

    /** One deterministic sample in the same persisted transition waypoint timeline. */
    @Environment(EnvType.CLIENT)
    public record MotionSample(
            int stage,
            double fraction,
            net.minecraft.class_243 eye,
            double cameraYaw,
            double cameraPitch,
            double transition
    ) {}

    private final ConfigManager config;
    private final CameraMotionGate motionGate = new CameraMotionGate();
    private boolean enabled;

    // ---- live state ----
    private boolean initialized;
    private double targetYaw, targetPitch, targetZoom;
    private double settledYaw, settledPitch, settledZoom;
    private double curYaw, curPitch, curZoom;       // smoothed live values
    private double transition;                    // current eased transition value
    private double transitionT;                   // raw 0..1 transition progress

    private double motionStartYaw, motionStartPitch, motionStartZoom, motionStartTransitionT;
    private double motionTargetYaw, motionTargetPitch, motionTargetZoom;
    private double motionProgress;
    private double motionWheelInputZoom;
    private double liveWheelZoomOffset;
    private FluidSafeCameraPose.SafetyTier motionFluidSafetyTier = FluidSafeCameraPose.SafetyTier.BUFFERED;
    private FluidSafeCameraPose.SafetyTier settledFluidSafetyTier = FluidSafeCameraPose.SafetyTier.BUFFERED;
    private net.minecraft.class_243 motionStartEye;
    private net.minecraft.class_243 motionTrajectoryAnchor = net.minecraft.class_243.field_1353;
    private net.minecraft.class_243 motionFocusEye = net.minecraft.class_243.field_1353;
    private float motionStartCameraYaw, motionStartCameraPitch;
    private net.minecraft.class_243 motionStartPan = net.minecraft.class_243.field_1353;
    private net.minecraft.class_243 motionTargetPan = net.minecraft.class_243.field_1353;
    private net.minecraft.class_243 appliedPan = net.minecraft.class_243.field_1353;

    private double queuedTurnYaw = Double.NaN;
    private boolean turnBurstPending;
    private boolean turnInputThisTick;
    private int turnBurstQuietTicks;
    private int turnBurstAgeTicks;
    private int rotationInputDirection;
    private net.minecraft.class_243 preparationHeldEye;
    private float preparationHeldYaw;
    private float preparationHeldPitch;
    private net.minecraft.class_1297 lastRenderedFocus;
    private net.minecraft.class_243 lastRenderedFocusAnchor;
    private net.minecraft.class_1937 fluidFallbackWorld;
    private long fluidFallbackCell = Long.MIN_VALUE;
    private long fluidFallbackSignature;
    private long motionFluidProofAnchorCell = Long.MIN_VALUE;
    private net.minecraft.class_1937 motionFluidProofWorld;
    private long lastMotionFluidProofTick = Long.MIN_VALUE;
    private net.minecraft.class_1937 motionBufferAttemptWorld;
    private long motionBufferAttemptAnchorCell = Long.MIN_VALUE;
    private long motionBufferAttemptSignature;

    private long lastNanos;

    // ---- gameplay-mode lock (we drive the combat camera in every mode) ----
    private net.minecraft.class_5498 savedPerspective;
    private boolean perspectiveActive;

    // Effective half-life for smoothing the player's facing toward its target.
    // ~60 ms settle: still a light ease, but short enough that rotation does
    // not trail visibly behind the held input.
    private static final double FACING_HALF_LIFE = 0.060;

    // ---- cursor screen position ----
    private final IsoCursor cursor = new IsoCursor();
    // World-pan is derived from the cursor relative to this orbit-relative
    // neutral point. The cursor's raw screen position is a separate fact.

    // Small cursor translation radius while detached, in world blocks.
    private static final double CURSOR_PAN = 2.5;
    private static final double PAN_FOLLOWUP_EPSILON_SQUARED = 1.0e-4;
    private static final double MOTION_IDENTITY_EPSILON = 1.0e-6;
    private static final int TURN_BURST_QUIET_TICKS = 1;
    private static final int TURN_BURST_MAX_TICKS = 10;
    private static final double FULLY_ISO_TRANSITION = 0.9999;
    private static final double ORDINARY_WHEEL_ZOOM_MAX_HALF_LIFE = 0.04;
    private static final double ORDINARY_WHEEL_ZOOM_SNAP_EPSILON_BLOCKS = 0.01;
    private static final double HELD_ROTATION_MAX_FRAME_SECONDS = 0.10;
    private static final double PURE_ZOOM_START_EYE_TOLERANCE_SQUARED = 0.0625;
    private static final double COMPACT_ZOOM_MAX_ANGLE_DEGREES = 4.0;

    private double faceYaw, facePitch; private boolean faceInit;
    // Smoothed pitch when flying — quick, like Minecraft's raw vertical aim.
    private static final double FLIGHT_YAW_HALF_LIFE   = 0.250;
    private static final double FLIGHT_PITCH_HALF_LIFE = 0.180;
    private static final float PREPARATION_REVEAL_TRANSITION = 0.020f;
    private static final double FLUID_ROUTE_SAMPLE_STEP = 0.5;
    private static final int FLUID_CLEARANCE_RADIUS = 2;
    private static final int FLUID_REPLAN_WARNING_RADIUS = 3;
    private static final int FLUID_REPLAN_MAX_TICK_GAP = 10;
    // Glide keeps the isometric view.
    private static final boolean SUSPEND_WHILE_GLIDING = false;
    private double flightYaw, flightPitch; private boolean flightInit;

    /** Zoom the trajectory heads for, and the zoom that later wheel input is measured against. */
    @Environment(EnvType.CLIENT)
    record MotionZoomChannels(double trajectoryTargetZoom, double wheelInputZoom) {}

    /**
     * A fully detached start keeps its current zoom in both channels; otherwise
     * both channels take the requested zoom.
     */
    static MotionZoomChannels motionZoomChannels(
            double currentZoom, double requestedZoom, double startTransition) {
        // Non-finite inputs are rejected here so they cannot reach a published request.
        if (!Double.isFinite(currentZoom) || !Double.isFinite(requestedZoom)
                || !Double.isFinite(startTransition)) {
            throw new IllegalArgumentException("camera motion zoom channels");
        }
        // A detached start keeps its current zoom so the motion does not also dolly; only wheel
        // input made afterward changes it.
        if (fullyDetached(startTransition)) {
            return new MotionZoomChannels(currentZoom, currentZoom);
        }
        return new MotionZoomChannels(requestedZoom, requestedZoom);
    }

    public CameraController(ConfigManager config) {
        this.config = config;
    }

    private CameraConfig cfg() { return config.current().camera(); }

    // ---------------------------------------------------------------- enable

    public void toggle() { setEnabled(!enabled); }

    /**
     * Arms and disarms dormant camera state without touching camera motion.
     * Entity rendering, particles, and culling use {@link #ownsPhysicalLens()}
     * as their separate composition authority.
     */
    public void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        clearTurnBurst();
        queuedTurnYaw = Double.NaN;
        if (on) {
            ensureInitialized();
            // The isometric combat mechanic requires the overhead vantage
            // regardless of what perspective the player was in, so enabling
            // drives Minecraft's actual perspective. The player's own chosen
            // perspective is restored by computeState() once iso is off
            // and the crossfade has settled.
            var mc = net.minecraft.class_310.method_1551();
            // The player's perspective is saved only once, so toggling again before the crossfade
            // settles does not overwrite it with the forced overhead one.
            if (!perspectiveActive && mc != null && mc.field_1690 != null) {
                savedPerspective = mc.field_1690.method_31044();
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                perspectiveActive = true;
            }
            if (mc != null && mc.method_22683() != null) {
                // Center the cursor so the initial view is dead-centre and
                // the first mouse motion doesn't jump.
                cursor.center(mc.method_22683().method_4486(), mc.method_22683().method_4502());
            }
            // Pan is recomputed after centering so the first motion starts from the neutral pan,
            // not a stale cursor position.
            appliedPan = cursorPanOffset(targetYaw);
            faceInit = false;
            requestCameraMotion();
        } else {
            // Disabling cancels staged motion and drops the projection lease and held eye so no
            // stale revision survives re-enable; perspective is restored later by computeState.
            motionGate.cancel();
            authorizedProjectionLease = null;
            preparationHeldEye = null;
        }
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Whether camera state owns the physical lens. Active enablement claims it
     * immediately; after disable, any transition half-life is a visible render
     * tail. The perspective check covers fixed overhead vanilla mechanics too.
     */
    public boolean ownsPhysicalLens() {
        return CameraOwnershipPolicy.ownsPhysicalLens(enabled, transition, perspectiveActive);
    }

    /** Enabled and not currently in a screen (so input + cursor should run). */
    public boolean inputActive() {
        if (!enabled) return false;
        var mc = net.minecraft.class_310.method_1551();
        return mc != null && mc.field_1755 == null && mc.field_1724 != null && mc.field_1687 != null;
    }

    /**
     * Performs one bounded fluid probe from the exact tick post-simulation
     * world and player state. Static presentation can therefore update proof
     * and fallback state without waiting for a render frame.
     */
    public void tickFluidSafety(net.minecraft.class_310 mc) {
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null || !enabled) return;
        if (motionGate.active()) tickActiveMotionFluidSafety(mc);
    }

    /**
     * Re-probes only when the world changed, the anchor moved to another block, or at least 10
     * ticks passed since the last proof; otherwise returns without touching state.
     */
    private void tickActiveMotionFluidSafety(net.minecraft.class_310 mc) {
        MotionRequest request = motionRequest();
        if (request == null) return;
        // Fixed-axis requests change only zoom and transition, so their fluid proof from request
        // time still holds.
        if (fixedAxisMotion(request)) {
            // Fixed-axis motion keeps orbit angles and pan invariant; the
            // unchanged revisioned request needs no fluid re-probe.
            return;
        }
        if (mc.field_1724.method_5869()) {
            // No fluid re-probe while the player is submerged.
            return;
        }
        net.minecraft.class_243 anchor = request.trajectoryAnchor();
        long anchorCell = blockCell(anchor);
        long tick = mc.field_1687.method_75260();
        boolean worldChanged = motionFluidProofWorld != mc.field_1687;
        boolean anchorCellChanged = anchorCell != motionFluidProofAnchorCell;
        boolean periodicDue = lastMotionFluidProofTick == Long.MIN_VALUE
                || tick - lastMotionFluidProofTick >= FLUID_REPLAN_MAX_TICK_GAP;
        boolean probeDue = worldChanged || anchorCellChanged || periodicDue;
        if (!probeDue) return;

        net.minecraft.class_243 endpoint = motionEyeAt(request, 1.0);
        long endpointCell = blockCell(endpoint);
        long signature = fluidNeighborhoodSignature(
                mc.field_1687,
                endpoint,
                FLUID_REPLAN_WARNING_RADIUS);
        boolean fallbackEnvironmentUnchanged = fluidFallbackWorld == mc.field_1687
                && fluidFallbackCell == endpointCell
                && fluidFallbackSignature == signature;
        boolean bufferAttemptUnchanged = motionBufferAttemptWorld == mc.field_1687
                && motionBufferAttemptAnchorCell == anchorCell
                && motionBufferAttemptSignature == signature;
        boolean suppressRetry = FluidSafeCameraPose.shouldSuppressRetry(
                motionFluidSafetyTier,
                fallbackEnvironmentUnchanged);
        // When no revalidation is wanted the proof timestamps still advance, so the periodic probe
        // does not fire again on the next tick.
        if (!FluidSafeCameraPose.shouldRevalidateActiveMotion(
                enabled,
                true,
                false,
                probeDue,
                probeDue,
                suppressRetry)) {
            motionFluidProofWorld = mc.field_1687;
            motionFluidProofAnchorCell = anchorCell;
            lastMotionFluidProofTick = tick;
            return;
        }

        // The route is re-checked from current progress, not from the start, so only the unflown
        // part must stay clear.
        FluidSafeCameraPose.SafetyTier translatedTier = fluidSafetyTierForRequest(
                mc.field_1687,
                request,
                motionProgress,
                fluidProbe(mc.field_1687));
        boolean supersede = FluidSafeCameraPose.shouldSupersedeTranslatedMotion(
                motionFluidSafetyTier,
                translatedTier,
                fallbackEnvironmentUnchanged,
                bufferAttemptUnchanged);
        if (!supersede) {
            motionFluidSafetyTier = translatedTier;
            motionFluidProofWorld = mc.field_1687;
            motionFluidProofAnchorCell = anchorCell;
            lastMotionFluidProofTick = tick;
            recordFluidFallback(mc.field_1687, endpoint, translatedTier);
            return;
        }

        // Install a new request with identical endpoint intent and adopt the
        // resolver's replacement endpoint through the ordinary preparation path.
        requestCameraMotion(motionTargetYaw);
        // Only a HARD result records the buffer attempt, so an unchanged neighborhood is not
        // re-planned every probe.
        if (translatedTier == FluidSafeCameraPose.SafetyTier.HARD) {
            motionBufferAttemptWorld = mc.field_1687;
            motionBufferAttemptAnchorCell = anchorCell;
            motionBufferAttemptSignature = signature;
        }
    }

    /** Whether the local player is currently elytra-gliding. */
    private boolean isGliding() {
        var mc = net.minecraft.class_310.method_1551();
        return mc != null && mc.field_1724 != null && mc.field_1724.method_6128();
    }

    public IsoCursor cursor() { return cursor; }

    /**
     * Live (smoothed) orbit yaw in degrees. Unlike the target yaw — which has
     * already snapped a whole quarter-turn before rotation eases in — this
     * tracks the yaw actually on screen, so visuals (billboard entities,
     * corner gating) turn in lockstep with the view instead of pre-turning.
     */
    public double currentYaw() { return curYaw; }

    /** Mouse sensitivity multiplier, stored in camera config. */
    public double cursorSensitivity() {
        return resolvedCursorSensitivity(cfg().cursorSensitivity());
    }

    /**
     * Finite non-negative pointer multiplier. Zero is deliberately distinct:
     * it disables display-pixel cursor-pan motion.
     */
    static double resolvedCursorSensitivity(double configured) {
        // Non-finite or negative configured values fall back to 1.0; zero passes through and turns
        // off cursor pan.
        return Double.isFinite(configured) && configured >= 0.0 ? configured : 1.0;
    }

    /**
     * Non-zero divisor for the raw physical cursor coordinate. Mouse input only
     * accepts non-zero deltas, so retaining the first recenter baseline avoids
     * fabricating motion when sensitivity later becomes positive.
     */
    public double cursorInputSensitivity() {
        return resolvedCursorInputSensitivity(cfg().cursorSensitivity());
    }

    static double resolvedCursorInputSensitivity(double configured) {
        double resolved = resolvedCursorSensitivity(configured);
        // Zero sensitivity maps to 1.0 here so it can be used as a divisor.
        return resolved > 0.0 ? resolved : 1.0;
    }

    /** Whether the player character auto-faces the movement direction. */
    public boolean movementFacingOn() { return cfg().movementFacingOn(); }

    /**
     * Eased player body yaw/pitch driving the model while grounded — strafe
     * sideways or walk backward instead of flipping 180°. Smoothed on a tight
     * half-life so turns stay responsive.
     */
    public float[] smoothFacing(double targetYawDeg, double targetPitchDeg) {
        if (!faceInit) {
            faceYaw = targetYawDeg; facePitch = targetPitchDeg; faceInit = true;
        } else {
            // A fixed 0.05 s step assumes one call per 20 Hz game tick; calling at another rate
            // changes the effective half-life.
            double dt = 0.05;   // ~one tick between updates
            faceYaw = Easing.expDecayAngle(faceYaw, targetYawDeg, FACING_HALF_LIFE, dt);
            // Pitch is signed (-90..90), so ease it linearly, NOT via expDecayAngle.
            facePitch = Easing.expDecay(facePitch, targetPitchDeg, FACING_HALF_LIFE, dt);
        }
        return new float[] { (float) faceYaw, (float) facePitch };
    }

    /** Smoothed player pitch while flying — quick vertical, no delay. */
    public float[] smoothFlight(double targetYawDeg, double targetPitchDeg) {
        if (!flightInit) {
            flightYaw = targetYawDeg; flightPitch = targetPitchDeg; flightInit = true;
        } else {
            double dt = 0.05;
            flightYaw   = Easing.expDecayAngle(flightYaw,   targetYawDeg,   FLIGHT_YAW_HALF_LIFE, dt);
            flightPitch = Easing.expDecay(flightPitch, targetPitchDeg, FLIGHT_PITCH_HALF_LIFE, dt);
        }
        return new float[] { (float) flightYaw, (float) flightPitch };
    }
    public void resetFlight() { flightInit = false; }
    public void resetFacing() { faceInit  = false; }

    // -------------------------------------------------------------- movement

    /** Rotate the orbit one (configured) step. quarterTurns may be ±1. */
    public void rotate(int quarterTurns) {
        ensureInitialized();
        // The step is at least 1 degree per quarter-turn, so a zero or negative configured step
        // still rotates.
        double delta = quarterTurns * java.lang.Math.max(1.0, cfg().rotateStepDegrees());
        if (!Double.isFinite(delta) || java.lang.Math.abs(delta) <= MOTION_IDENTITY_EPSILON) return;
        // While disabled only the logical target moves; no motion is published until the camera is
        // enabled.
        if (!enabled) {
            targetYaw += delta;
            return;
        }
        // A visible motion publishes an immutable identity. Every accepted key
        // therefore advances the logical target only; no held command can add
        // repeated input directly to live camera yaw.
        targetYaw = CameraTurnIntent.latestTarget(curYaw, targetYaw, delta);
        turnBurstPending = true;
        turnInputThisTick = true;
    }

    /** Apply per-tick held-key camera rotation. Positive is yaw plus, negative minus. */
    public void setRotationInput(int direction) {
        boolean wasDirect = directRotationActive();
        rotationInputDirection = enabled ? Integer.compare(direction, 0) : 0;
        // Held rotation entering while a motion runs cancels that motion at once; releasing it
        // instead re-requests any pitch change held back meanwhile.
        if (directRotationActive() && motionGate.active()) {
            abandonMotionForDirectRotation();
        } else if (wasDirect && rotationInputDirection == 0) {
            resumePitchAfterDirectRotation();
        }
    }

    public boolean directRotationActive() {
        return enabled && rotationInputDirection != 0 && fullyDetached(transitionT);
    }

    /** Coalesce a turn burst, then promote its final target if no motion is active. */
    public void tickTurnIntent() {
        if (!turnBurstPending) {
            turnInputThisTick = false;
            return;
        }
        if (!enabled) {
            clearTurnBurst();
            return;
        }
        turnBurstAgeTicks++;
        if (turnInputThisTick) {
            turnBurstQuietTicks = 0;
        } else {
            turnBurstQuietTicks++;
        }
        turnInputThisTick = false;
        // With a quiet threshold of 1 tick and a 10-tick cap, a burst is published one quiet tick
        // after the last key, or after 10 ticks of continuous input.
        if (turnBurstQuietTicks < TURN_BURST_QUIET_TICKS
                && turnBurstAgeTicks < TURN_BURST_MAX_TICKS) {
            return;
        }
        clearTurnBurst();
        // The target is brought to the equivalent angle nearest the live yaw so the motion takes
        // the short way round.
        double requested = CameraTurnIntent.nearestEquivalent(curYaw, targetYaw);
        targetYaw = requested;
        if (motionGate.active()) {
            // A running motion keeps its identity; the latest request waits and is chained when
            // that revision finishes.
            queuedTurnYaw = requested;
            return;
        }
        queuedTurnYaw = Double.NaN;
        if (java.lang.Math.abs(Easing.wrapDegrees(requested - curYaw))
                <= MOTION_IDENTITY_EPSILON) return;
        requestCameraMotion(requested);
    }

    public void adjustZoom(double steps) {
        ensureInitialized();
        // Zoom only sets the target; the frame loop eases toward it, and the staged wheel offset
        // is never advanced.
        double next = clampZoom(targetZoom + steps * cfg().zoomStep(), cfg());
        if (next != targetZoom) {
            targetZoom = next;
        }
    }

    /** Adjust pitch by deltaDegrees, clamped to [minPitch, maxPitch]. */
    public void adjustPitch(double deltaDegrees) {
        ensureInitialized();
        double next = clampPitch(targetPitch + deltaDegrees, cfg());
        if (next != targetPitch) {
            targetPitch = next;
            if (enabled) {
                // Held orbit rotation owns the live pose, so the pitch change is deferred until
                // release instead of cancelling that input.
                if (directRotationActive()) {
                    // Sustained orbit rotation owns live yaw. Keyboard pitch
                    // remains settled and requests one identity-changing
                    // vertical motion when that orbit input releases.
                    settledPitch = curPitch;
                } else {
                    requestCameraMotion(targetYaw);
                }
            }
        }
    }

    /** Snap back to the configured defaults (used by reset). */
    public void resetToConfig() {
        clearTurnBurst();
        queuedTurnYaw = Double.NaN;
        if (!initialized) {
            ensureInitialized();
            if (enabled) requestCameraMotion();
            return;
        }
        CameraConfig c = cfg();
        targetYaw = c.yaw();
        targetPitch = clampPitch(c.pitch(), c);
        targetZoom = clampZoom(c.zoom(), c);
        if (enabled) {
            requestCameraMotion();
        } else {
            // While disabled the pose is written directly, with no transition, so the next enable
            // starts from the configured defaults.
            double physicalZoom = requestedPhysicalZoom(c);
            curYaw = targetYaw;
            curPitch = targetPitch;
            curZoom = physicalZoom;
            settledYaw = targetYaw;
            settledPitch = targetPitch;
            settledZoom = physicalZoom;
        }
    }

    // ----------------------------------------------------------- tick update

    /** Eased iso weight (0 = normal perspective, 1 = full iso). */
    public float transition() { return (float) transition; }

    /**
     * Transition used by render-owned presentation handles such as fixed
     * particles. A small epsilon is passed for the reveal, not an absolute
     * blend floor.
     */
    public float revealTransition() {
        return RevealHandshakeStrength.resolve(
                enabled, motionGate.active(), (float) transition, PREPARATION_REVEAL_TRANSITION);
    }

    /** Iso-mode vertical FOV from config, clamped to a safe range. */
    public float isoFov() {
        CameraConfig c = cfg();
        return (float) Easing.clamp(c.fov(), safe(c.minFov(), 1.0), safe(c.maxFov(), 179.0));
    }

    /**
     * Projection rendered in this world frame: vanilla blended toward iso, and
     * clamped by the authorized projection lease while a motion is active.
     */
    public float resolveRenderedFov(float vanillaFov, boolean changingFov) {
        // Only frames that actually recompute FOV update the observed value and aspect, so skipped
        // frames reuse the last real one.
        if (changingFov && Float.isFinite(vanillaFov)) {
            observedVanillaProjectionFov = vanillaFov;
            observedProjectionAspect = currentFramebufferAspect(observedProjectionAspect);
        }
        float desired = ProjectionFov.blend(vanillaFov, isoFov(), transition());
        // While a motion is active the rendered FOV is clamped to the lease captured at stage one,
        // so the projection cannot jump mid-dolly.
        if (motionGate.active() && authorizedProjectionLease != null) {
            double aspect = currentFramebufferAspect(authorizedProjectionLease.aspect());
            return CameraProjectionLease.clampRenderedFov(
                    desired, aspect, authorizedProjectionLease, transition());
        }
        return desired;
    }

    /**
     * Projection used by camera-owned world visibility. A vanilla frame cadence
     * may intentionally skip the projection hook; retain that frame's observed
     * Minecraft value instead of falling back to an unrelated placeholder.
     */
    public float effectiveProjectionFov(float fallbackVanillaFov) {
        return effectiveProjectionFov(fallbackVanillaFov, transition());
    }

    /** Same as {@link #effectiveProjectionFov(float)} for explicit frame testing. */
    public float effectiveProjectionFov(float fallbackVanillaFov, float sampleTransition) {
        float vanillaFov = Float.isFinite(observedVanillaProjectionFov)
                ? observedVanillaProjectionFov
                : fallbackVanillaFov;
        float desired = ProjectionFov.blend(vanillaFov, isoFov(), sampleTransition);
        if (motionGate.active() && authorizedProjectionLease != null) {
            return CameraProjectionLease.clampRenderedFov(
                    desired,
                    currentFramebufferAspect(authorizedProjectionLease.aspect()),
                    authorizedProjectionLease,
                    sampleTransition);
        }
        return desired;
    }

    /** Complete vanilla-to-dolly basis for one rendered visual grid. */
    public CameraProjectionLease.Basis projectionBasis(float fallbackVanillaFov, double aspect) {
        float vanillaFov = Float.isFinite(observedVanillaProjectionFov)
                ? observedVanillaProjectionFov
                : fallbackVanillaFov;
        return new CameraProjectionLease.Basis(vanillaFov, isoFov(), aspect);
    }

    /** Preserves the exact projection whose curve has already been visibly authorized. */
    public CameraProjectionLease.Basis authorizedProjectionBasis() {
        return authorizedProjectionLease;
    }

    private float observedVanillaProjectionFov = Float.NaN;
    private double observedProjectionAspect = Double.NaN;
    private CameraProjectionLease.Basis authorizedProjectionLease;

    /** Production far plane required by the current dolly plus stable content. */
    public double requiredFarPlane() {
        // The far plane covers the farther of live and target zoom plus a non-negative margin, so
        // a dolly out is never clipped in its first frames.
        return java.lang.Math.max(curZoom, targetZoom) + java.lang.Math.max(0.0, cfg().farPlaneMargin());
    }

    /** Two possible worlds on one endpoint's focus-anchored stable camera ray. */
    @Environment(EnvType.CLIENT)
    public record DollyAxis(net.minecraft.class_243 nearEye, net.minecraft.class_243 farEye) {
        public DollyAxis {
            if (nearEye == null || farEye == null) throw new IllegalArgumentException("camera dolly axis");
        }
    }

    /** Current settled dolly extremes in one authority's anchor-local coordinates. */
    public DollyAxis dollyAxis(net.minecraft.class_1297 focus) {
        if (focus == null) throw new IllegalArgumentException("camera dolly focus");
        ensureInitialized();
        CameraConfig c = cfg();
        net.minecraft.class_243 anchor = focus.method_30950(1.0f)
                .method_1031(0.0, c.anchorHeight(), 0.0)
                .method_1019(appliedPan);
        net.minecraft.class_243 direction = forward(curYaw, curPitch);
        return new DollyAxis(
                anchor.method_1020(direction.method_1021(clampZoom(c.minZoom(), c))),
                anchor.method_1020(direction.method_1021(clampZoom(c.maxZoom(), c))));
    }

    /** The exact dolly path retained by one immutable camera request. */
    public DollyAxis dollyAxis(MotionRequest request) {
        if (request == null) throw new IllegalArgumentException("camera dolly request");
        CameraConfig c = cfg();
        net.minecraft.class_243 anchor = request.trajectoryAnchor().method_1019(request.targetPan());
        net.minecraft.class_243 direction = forward(request.targetYaw(), request.targetPitch());
        return new DollyAxis(
                anchor.method_1020(direction.method_1021(clampZoom(c.minZoom(), c))),
                anchor.method_1020(direction.method_1021(clampZoom(c.maxZoom(), c))));
    }

    /** Farthest settled camera radius, available before any world update mutates state. */
    public double maximumZoom() {
        return clampZoom(cfg().maxZoom(), cfg());
    }

    /** Current versioned request, or {@code null} after settlement or cancellation. */
    public MotionRequest motionRequest() {
        if (!motionGate.active()) return null;
        return currentMotionParameters(motionGate.revision());
    }

    /** Whether this revision is still waiting for its preparation. */
    public boolean motionAwaitingPreparation(long revision) {
        return motionGate.revision() == revision && motionGate.awaitingPreparation();
    }

    /** Authorizes one immutable transition waypoint through an inclusive global fraction. */
    public boolean authorizeMotionStage(long revision, int stage, double fraction) {
        return motionGate.authorizeThrough(revision, stage, fraction);
    }

    /**
     * Authorizes a render-stage transition while retaining the exact projection
     * that the same waypoint has revealed. Only stage one starts a new lease.
     */
    public boolean authorizeMotionStage(
            long revision,
            int stage,
            double fraction,
            CameraProjectionLease.Basis projectionLease) {
        // A lease is required and authorization must succeed; only stage 1 replaces the lease, so
        // later stages keep the projection already shown.
        if (projectionLease == null || !motionGate.authorizeThrough(revision, stage, fraction)) {
            return false;
        }
        if (stage == 1) authorizedProjectionLease = projectionLease;
        return true;
    }

    /** Resets projection authority at idle and when preparation unavailability cancels a move. */
    public void resetMotionProjectionLease() {
        if (!motionGate.active()) {
            authorizedProjectionLease = null;
        } else if (authorizedProjectionLease == null) {
            seedCurrentProjectionLease();
        }
    }

    /** Whether one presented camera revision has converged to its immutable parameters. */
    public boolean motionTargetReached(long revision) {
        return motionGate.revision() == revision && motionGate.targetReached();
    }

    /** Whether another camera-render turn is still settling the accepted burst. */
    public boolean turnBurstPending() { return turnBurstPending; }

    public boolean hasQueuedTurnSuccessor(long revision) {
        // A successor exists only while enabled, for this exact revision, once it reached its
        // target, and when the queued yaw differs from the reached yaw by more than the identity
        // epsilon.
        if (!enabled || motionGate.revision() != revision || !motionGate.targetReached()
                || !Double.isFinite(queuedTurnYaw)) return false;
        double successor = CameraTurnIntent.nearestEquivalent(motionTargetYaw, queuedTurnYaw);
        return java.lang.Math.abs(Easing.wrapDegrees(successor - motionTargetYaw))
                > MOTION_IDENTITY_EPSILON;
    }

    /**
     * Consumes the just-reached revision and publishes its latest queued turn
     * inside the same client frame. Replacement fluid admission may immediately
     * reject that new identity and leave the returned revision cancelled.
     */
    public boolean chainQueuedTurn(long revision) {
        return hasQueuedTurnSuccessor(revision)
                && finishMotion(revision)
                && motionGate.active();
    }

    /** Finishes one visible revision and publishes any queued successor. */
    public boolean finishMotion(long revision) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        boolean finished = motionGate.finish(revision);
        if (finished) {
            settledYaw = motionTargetYaw;
            settledPitch = motionTargetPitch;
            // Presentation smoothing may lag for a few more frames, but its
            // zoom target is part of the same completed authority request.
            settledZoom = curZoom;
            settledFluidSafetyTier = motionFluidSafetyTier;
            appliedPan = motionTargetPan;
            preparationHeldEye = null;
            if (mc != null && mc.field_1687 != null && mc.field_1724 != null) {
                recordFluidFallback(
                        mc.field_1687, settledEye(mc.field_1724), settledFluidSafetyTier);
            }
            double queuedYaw = queuedTurnYaw;
            queuedTurnYaw = Double.NaN;
            if (enabled && Double.isFinite(queuedYaw)) {
                targetYaw = CameraTurnIntent.nearestEquivalent(settledYaw, queuedYaw);
                if (java.lang.Math.abs(Easing.wrapDegrees(targetYaw - settledYaw))
                        > MOTION_IDENTITY_EPSILON) {
                    requestCameraMotion(targetYaw);
                }
            }
            // Same-yaw cursor follow-up is ordinary persistent motion state,
            // not held orbit input. It must retarget the current settled yaw.
            net.minecraft.class_243 livePan = cursorPanOffset(settledYaw);
            // A pan follow-up is requested only when no queued turn has already started a motion;
            // moves under 0.01 blocks (squared 1e-4) are ignored.
            if (!motionGate.active() && enabled && livePan.method_1025(appliedPan) > PAN_FOLLOWUP_EPSILON_SQUARED) {
                requestCameraMotion(settledYaw);
            }
            // The lease survives only if a successor motion was started.
            if (!motionGate.active()) authorizedProjectionLease = null;
        }
        return finished;
    }

    /**
     * Re-requests the active revision toward the same target yaw and returns
     * the freshly installed request.
     */
    public MotionRequest reprepareMotion(long revision) {
        if (!enabled || !motionGate.active() || motionGate.revision() != revision) return null;
        requestCameraMotion(motionTargetYaw);
        return motionRequest();
    }

    /** Current live camera anchor before its rendered frame has been snapshotted. */
    public net.minecraft.class_243 motionOrbitAnchor(net.minecraft.class_1297 focus) {
        CameraConfig c = cfg();
        return focus.method_30950(1.0f).method_1031(0.0, c.anchorHeight(), 0.0);
    }

    /** Current one-frame-stale complete camera eye for a live immutable endpoint. */
    public net.minecraft.class_243 motionTargetEye(net.minecraft.class_1297 focus) {
        MotionRequest request = motionRequest();
        if (request != null) {
            CameraConfig c = cfg();
            net.minecraft.class_243 liveAnchor = focus.method_30950(1.0f)
                    .method_1031(0.0, c.anchorHeight(), 0.0);
            return followFocus(
                    motionEyeAt(request, 1.0),
                    request.trajectoryAnchor(),
                    liveAnchor);
        }
        CameraConfig c = cfg();
        net.minecraft.class_243 anchor = focus.method_30950(1.0f)
                .method_1031(0.0, c.anchorHeight(), 0.0)
                .method_1019(cursorPanOffset(settledYaw));
        return anchor.method_1020(forward(settledYaw, settledPitch).method_1021(settledZoom));
    }

    /** Exact finite stages for one immutable orbit request and preparation gate. */
    public java.util.List<MotionSample> motionSamples(
            MotionRequest request,
            double maxSegmentBlocks
    ) {
        // Invalid input yields an empty list rather than an exception.
        if (request == null || !Double.isFinite(maxSegmentBlocks) || maxSegmentBlocks <= 0.0) {
            return java.util.List.of();
        }
        double yawDelta = java.lang.Math.abs(
                Easing.wrapDegrees(request.targetYaw() - request.startYaw()));
        double pitchDelta =
                java.lang.Math.abs(request.targetPitch() - request.startPitch());
        double zoomDelta = java.lang.Math.abs(request.targetZoom() - request.startZoom());
        // One step per 10° of the larger angle change or per 3 blocks of zoom, at least one; 25°
        // yaw with 7 blocks zoom gives max(3, 3) = 3.
        int steps = java.lang.Math.max(
                1,
                java.lang.Math.max(
                        (int) java.lang.Math.ceil(
                                java.lang.Math.max(yawDelta, pitchDelta) / 10.0),
                        (int) java.lang.Math.ceil(zoomDelta / 3.0)));
        CameraMotionTrajectory.Request trajectory = trajectoryRequest(request);
        CameraTransitionPath.Point anchor = point(request.trajectoryAnchor());
        java.util.List<CameraStagePlanner.Stage> planned = CameraStagePlanner.plan(
                fraction -> CameraMotionTrajectory.at(trajectory, anchor, fraction).eye(),
                steps,
                maxSegmentBlocks,
                512);
        java.util.ArrayList<MotionSample> samples = new java.util.ArrayList<>(planned.size());
        for (CameraStagePlanner.Stage stage : planned) {
            samples.add(motionSampleAt(
                    trajectory, anchor, stage.index(), stage.fraction()));
        }
        return java.util.List.copyOf(samples);
    }

    /**
     * Samples the authored presentation curve. Compact zoom is muted to its
     * exact endpoints because modulation cannot preserve camera-ray linearity
     * without hiding the requested finish.
     */
    public java.util.List<MotionSample> presentationMotionSamples(
            MotionRequest request, double maxSegmentBlocks) {
        if (request == null || !Double.isFinite(maxSegmentBlocks)
                || maxSegmentBlocks <= 0.0) return java.util.List.of();
        // Compact zoom returns only its two endpoints so the eye stays on one straight camera ray.
        if (compactDetachedZoom(request)) {
            return java.util.List.of(motionSampleAt(request, 0.0), motionSampleAt(request, 1.0));
        }
        return motionSamples(request, maxSegmentBlocks);
    }

    /** Muted-only wheel burst; ordinary rotation and cursor pan keep the hill path. */
    public static boolean compactDetachedZoom(MotionRequest request) {
        if (request == null || request.startPan() == null || request.targetPan() == null) {
            return false;
        }
        net.minecraft.class_243 canonicalStartEye = request.trajectoryAnchor()
                .method_1019(request.startPan())
                .method_1020(forward(
                        request.startYaw(),
                        request.startPitch()).method_1021(request.startZoom()));
        // A missing start eye counts as on the ray; otherwise it must be within 0.25 blocks
        // (squared 0.0625) of the canonical start.
        boolean startsOnCanonicalRay = request.startEye() == null ||
                request.startEye().method_1025(canonicalStartEye)
                        <= PURE_ZOOM_START_EYE_TOLERANCE_SQUARED;
        return startsOnCanonicalRay
                && java.lang.Math.abs(request.startTransitionT() - 1.0)
                        <= MOTION_IDENTITY_EPSILON
                && java.lang.Math.abs(request.targetTransitionT() - 1.0)
                        <= MOTION_IDENTITY_EPSILON
                && java.lang.Math.abs(Easing.wrapDegrees(
                        request.targetYaw() - request.startYaw()))
                        <= COMPACT_ZOOM_MAX_ANGLE_DEGREES
                && java.lang.Math.abs(request.targetPitch() - request.startPitch())
                        <= COMPACT_ZOOM_MAX_ANGLE_DEGREES
                && java.lang.Math.abs(request.targetZoom() - request.startZoom())
                        > MOTION_IDENTITY_EPSILON
                && request.startPan().method_1025(request.targetPan())
                        <= 1.0e-12;
    }

    /** Compact detached zoom whose yaw and pitch do not change at all. */
    public static boolean pureDetachedZoom(MotionRequest request) {
        return compactDetachedZoom(request)
                && java.lang.Math.abs(Easing.wrapDegrees(
                        request.targetYaw() - request.startYaw())) <= MOTION_IDENTITY_EPSILON
                && java.lang.Math.abs(request.targetPitch() - request.startPitch())
                        <= MOTION_IDENTITY_EPSILON;
    }

    /** True when yaw, pitch and pan stay fixed, so only zoom and transition can change. */
    static boolean fixedAxisMotion(MotionRequest request) {
        return request != null
                && request.startPan() != null
                && request.targetPan() != null
                && java.lang.Math.abs(Easing.wrapDegrees(
                        request.targetYaw() - request.startYaw())) <= MOTION_IDENTITY_EPSILON
                && java.lang.Math.abs(request.targetPitch() - request.startPitch())
                        <= MOTION_IDENTITY_EPSILON
                && request.startPan().method_1025(request.targetPan())
                        <= 1.0e-12;
    }

    /** Exact stage sample for the shared translation owner. */
    public MotionSample motionSampleAt(MotionRequest request, double fraction) {
        if (request == null || !Double.isFinite(fraction)) {
            throw new IllegalArgumentException("camera motion sample");
        }
        return motionSampleAt(
                trajectoryRequest(request),
                point(request.trajectoryAnchor()), -1, fraction);
    }

    private MotionSample motionSampleAt(
            CameraMotionTrajectory.Request trajectory,
            CameraTransitionPath.Point anchor,
            int stage,
            double fraction
    ) {
        CameraMotionTrajectory.State state = CameraMotionTrajectory.at(
                trajectory, anchor, fraction);
        CameraTransitionPath.Point point = state.eye();
        return new MotionSample(
                stage,
                fraction,
                new net.minecraft.class_243(point.x(), point.y(), point.z()),
                state.cameraYaw(),
                state.cameraPitch(),
                state.easedTransition());
    }

    /** Exact eye for one fraction of the same one-frame-stale preparation curve. */
    public net.minecraft.class_243 motionEyeAt(MotionRequest request, double fraction) {
        if (request == null) throw new IllegalArgumentException("camera motion eye");
        CameraTransitionPath.Point anchor = point(request.trajectoryAnchor());
        CameraMotionTrajectory.State state = CameraMotionTrajectory.at(
                trajectoryRequest(request), anchor, fraction);
        return vec(state.eye());
    }

    private CameraMotionTrajectory.Request trajectoryRequest(MotionRequest request) {
        return new CameraMotionTrajectory.Request(
                new CameraTransitionPath.Orbit(
                        request.startYaw(), request.startPitch(), request.startZoom()),
                new CameraTransitionPath.Orbit(
                        request.targetYaw(), request.targetPitch(), request.targetZoom()),
                request.startTransitionT(),
                request.targetTransitionT(),
                request.startEye() == null ? null : point(request.startEye()),
                request.startCameraYaw(),
                request.startCameraPitch(),
                point(request.startPan()),
                point(request.targetPan()));
    }

    private static CameraTransitionPath.Point point(net.minecraft.class_243 value) {
        return new CameraTransitionPath.Point(value.field_1352, value.field_1351, value.field_1350);
    }

    private static net.minecraft.class_243 vec(CameraTransitionPath.Point value) {
        return new net.minecraft.class_243(value.x(), value.y(), value.z());
    }

    /**
     * Advances the smoothed values and returns the raw (unshaken) camera
     * state for this frame. Called once per rendered frame.
     *
     * @param tickProgress partial-tick for the focus entity's position
     */
    public CameraState computeState(net.minecraft.class_4184 camera,
                                    net.minecraft.class_1297 focus,
                                    float tickProgress) {
        long now = System.nanoTime();
        // The first frame after construction has no previous timestamp, so it advances with zero
        // elapsed time; the clamp to 0.25 s keeps a stall from jumping smoothing, transition and
        // held rotation several seconds at once.
        double dt = lastNanos == 0L ? 0.0 : (now - lastNanos) / 1.0e9;
        lastNanos = now;
        dt = Easing.clamp(dt, 0.0, 0.25);

        CameraConfig c = cfg();
        double transHalf  = java.lang.Math.max(0.01, c.transitionHalfLife());
        double smoothHalf = java.lang.Math.max(0.01, c.smoothingHalfLife());

        net.minecraft.class_243 liveFocusAnchor = focus == null ? null
                : focus.method_30950(tickProgress).method_1031(0.0, c.anchorHeight(), 0.0);
        lastRenderedFocus = focus;
        lastRenderedFocusAnchor = liveFocusAnchor;

        boolean active = enabled;
        // Entry lasts ten transition half-lives bounded to 0.6..3 s, and exit takes 60% of that; a
        // 0.15 s half-life gives 1.5 s in and 0.9 s out.
        double inDuration = Easing.clamp(transHalf * 10.0, 0.6, 3.0);
        double outDuration = inDuration * 0.6;
        // Without an active motion the whole path counts as granted, so the settlement check below
        // never blocks on authorization.
        double grantedFraction = motionGate.active() ? motionGate.grantedFraction() : 1.0;

        if (!active) {
            transitionT = Easing.clamp(transitionT - dt / outDuration, 0.0, 1.0);
        } else if (motionGate.moving()) {
            MotionRequest progressingRequest = motionRequest();
            // A batched detached turn jumps straight to the granted fraction; any other motion
            // eases toward it over time, so neither runs past what the stage owner has authorized.
            if (CameraTurnPresentation.isBatchedDetachedTurn(progressingRequest)) {
                // Batched detached turns snap to the presented ceiling instead
                // of applying an additional rotation curve.
                motionProgress = CameraMotionProgress.snapToPresentedCeiling(
                        motionProgress, grantedFraction);
            } else {
                motionProgress = CameraMotionProgress.advance(
                        motionProgress, grantedFraction, dt, motionStartTransitionT,
                        inDuration, smoothHalf);
            }
            // Raw transition is remapped from the motion's starting transition up to full iso as
            // progress runs 0..1, so a motion begun mid-crossfade still finishes fully detached.
            transitionT = Easing.lerp(motionProgress, motionStartTransitionT, 1.0);
        } else if (!motionGate.active()) {
            // No staged motion: ease the raw transition toward full iso.
            transitionT = java.lang.Math.min(1.0, transitionT + dt / inDuration);
        }
        // The staged branch below overwrites both values from the trajectory, so this smoothstep
        // only stands when no request is staged.
        transition = smoothStep(transitionT);

        // Off + fully settled to perspective -> nothing to draw; restore the
        // player's own view and yield to vanilla.
        if (!active && transition < 0.002) {
            transition = 0.0;
            // The saved perspective is restored only once, and only if enabling actually captured
            // it.
            if (!enabled && perspectiveActive) {
                var mc = net.minecraft.class_310.method_1551();
                if (mc != null && mc.field_1690 != null && savedPerspective != null) {
                    mc.field_1690.method_31043(savedPerspective);
                }
                perspectiveActive = false;
            }
            return null;
        }
        if (focus == null) return null;

        ensureInitialized();

        // Held rotation takes over only when the view is fully detached; during a crossfade the
        // key input is ignored here rather than fighting the transition.
        if (active && rotationInputDirection != 0 && fullyDetached(transitionT)) {
            if (motionGate.active()) {
                // A staged motion and held rotation would both write live yaw, so the motion is
                // cancelled and its state collapsed onto the current pose first.
                abandonMotionForDirectRotation();
            }
            curYaw = advanceHeldRotation(
                    curYaw, rotationInputDirection, c.rotateStepDegrees(), dt);
            // Every yaw channel follows the held yaw so no later motion or settle pulls the camera
            // back to a stale quarter-turn.
            targetYaw = curYaw;
            settledYaw = curYaw;
            motionTargetYaw = curYaw;
            appliedPan = cursorPanOffset(curYaw);
        }
        if (active && motionGate.active()) {
            // The last argument is always false, so this call returns the offset unchanged and
            // wheel input never adds to a staged motion from here.
            liveWheelZoomOffset = advanceStagedWheelZoomOffset(
                    liveWheelZoomOffset,
                    targetZoom,
                    motionWheelInputZoom,
                    smoothHalf,
                    dt,
                    false);
        }

        // Until the stage owner prepares the revision, the camera stays on the eye captured at
        // request time, shifted only by how far the focus has moved since.
        if (active && motionGate.awaitingPreparation() && preparationHeldEye != null) {
            net.minecraft.class_243 heldEye = followFocus(
                    preparationHeldEye, motionTrajectoryAnchor, liveFocusAnchor);
            // A local transition of 0 means only a fully detached start lets the wheel dolly the
            // held eye; attached starts keep it fixed.
            double dollyBlend = liveWheelDollyBlend(motionStartTransitionT, 0.0);
            if (dollyBlend > 0.0) {
                // While preparation holds the eye, still track the live wheel
                // zoom along the held view axis, without cursor pan or
                // orbit-center easing.
                curZoom = stagedWheelZoom(motionStartZoom, liveWheelZoomOffset, c);
                heldEye = applyLiveWheelDolly(
                        heldEye,
                        preparationHeldYaw,
                        preparationHeldPitch,
                        curZoom - motionStartZoom,
                        dollyBlend);
            }
            return new CameraState(heldEye, preparationHeldYaw, preparationHeldPitch);
        }

        MotionRequest stagedRequest = active ? motionRequest() : null;
        CameraMotionTrajectory.State stagedState = null;
        if (stagedRequest != null) {
            // A staged request is the single source for live orbit, transition and pan; smoothing
            // toward settled values is skipped while it exists.
            stagedState = CameraMotionTrajectory.at(
                    trajectoryRequest(stagedRequest),
                    point(stagedRequest.trajectoryAnchor()),
                    motionProgress);
            curYaw = stagedState.orbit().yaw();
            curPitch = stagedState.orbit().pitch();
            curZoom = stagedWheelZoom(stagedState.orbit().zoom(), liveWheelZoomOffset, c);
            transitionT = stagedState.rawTransition();
            transition = stagedState.easedTransition();
            appliedPan = vec(stagedState.pan());
        } else {
            curYaw   = Easing.expDecayAngle(curYaw,   settledYaw,   smoothHalf, dt);
            curPitch = Easing.expDecay(curPitch, settledPitch, smoothHalf, dt);
            curZoom  = advanceOrdinaryWheelZoom(curZoom, targetZoom, smoothHalf, dt);
            // With no staged motion the wheel target becomes the settled zoom straight away, so
            // later requests start from it.
            settledZoom = targetZoom;
        }
        CameraMotionTrajectory.State stagedTarget = stagedState == null ? null
                : CameraMotionTrajectory.at(
                        trajectoryRequest(stagedRequest),
                        point(stagedRequest.trajectoryAnchor()), 1.0);
        // Settlement needs the full path granted and the live state geometrically at the target;
        // progress hitting 1 alone does not mark the revision reached.
        if (active && motionGate.moving() && grantedFraction >= 0.999999999
                && stagedTrajectoryReached(stagedState, stagedTarget)) {
            // Settlement is a geometric fact of the live state, not an untyped
            // complete proposal.
            motionProgress = 1.0;
            // Snapping onto the exact target state removes the small residue the convergence
            // tolerance allowed, so the finished pose matches the request.
            stagedState = stagedTarget;
            curYaw = stagedState.orbit().yaw();
            curPitch = stagedState.orbit().pitch();
            curZoom = stagedWheelZoom(
                    stagedState.orbit().zoom(), liveWheelZoomOffset, c);
            transitionT = stagedState.rawTransition();
            transition = stagedState.easedTransition();
            appliedPan = vec(stagedState.pan());
            motionGate.markTargetReached(motionGate.revision());
        }

        net.minecraft.class_243 forward = forward(curYaw, curPitch);
        double t = transition;
        net.minecraft.class_243 pos;
        double yaw, pitch;

        // Staged eyes were computed around the captured anchor; followFocus shifts them by the
        // focus motion since then so the camera keeps up with a moving player.
        if (active && stagedState != null) {
            net.minecraft.class_243 stagedEye = followFocus(
                    vec(stagedState.eye()), stagedRequest.trajectoryAnchor(), liveFocusAnchor);
            pos = applyLiveWheelDolly(
                    stagedEye,
                    stagedState.cameraYaw(),
                    stagedState.cameraPitch(),
                    curZoom - stagedState.orbit().zoom(),
                    liveWheelDollyBlend(
                            motionStartTransitionT, stagedState.localTransition()));
            yaw = stagedState.cameraYaw();
            pitch = stagedState.cameraPitch();
        } else if (active) {
            appliedPan = cursorPanOffset(curYaw);
            net.minecraft.class_243 isoEye = liveFocusAnchor.method_1019(appliedPan)
                    .method_1020(forward.method_1021(curZoom));
            pos = isoEye;
            yaw = curYaw;
            pitch = curPitch;
        } else {
            appliedPan = cursorPanOffset(curYaw);
            net.minecraft.class_243 isoEye = liveFocusAnchor.method_1019(appliedPan)
                    .method_1020(forward.method_1021(curZoom));
            pos = lerp(camera.method_71156(), isoEye, t);
            // Blend yaw on the short way around so the entry doesn't sweep
            // the long way round.
            yaw = camera.method_19330()
                    + Easing.wrapDegrees(curYaw - camera.method_19330()) * t;
            pitch = Easing.lerp(t, camera.method_19329(), curPitch);
        }

        // Shake is applied last, scaled by transition, so the raw controller state kept above
        // stays unshaken.
        pos = IsoShake.apply(pos, forward, (float) t);
        return new CameraState(pos, (float) yaw, (float) pitch);
    }

    private void ensureInitialized() {
        if (initialized) return;
        CameraConfig c = cfg();
        targetYaw   = c.yaw();
        targetPitch = clampPitch(c.pitch(), c);
        targetZoom  = clampZoom(c.zoom(), c);
        double physicalZoom = requestedPhysicalZoom(c);
        curYaw = targetYaw; curPitch = targetPitch; curZoom = physicalZoom;
        settledYaw = targetYaw; settledPitch = targetPitch; settledZoom = physicalZoom;
        motionTargetYaw = targetYaw; motionTargetPitch = targetPitch; motionTargetZoom = physicalZoom;
        motionWheelInputZoom = targetZoom; liveWheelZoomOffset = 0.0;
        appliedPan = cursorPanOffset(targetYaw);
        motionStartPan = appliedPan;
        motionTargetPan = appliedPan;
        motionProgress = 1.0;
        initialized = true;
    }

    private void clearTurnBurst() {
        turnBurstPending = false;
        turnInputThisTick = false;
        turnBurstQuietTicks = 0;
        turnBurstAgeTicks = 0;
    }

    private void abandonMotionForDirectRotation() {
        motionGate.cancel();
        authorizedProjectionLease = null;
        preparationHeldEye = null;
        queuedTurnYaw = Double.NaN;
        clearTurnBurst();
        settledYaw = curYaw;
        settledPitch = curPitch;
        settledZoom = curZoom;
        targetYaw = curYaw;
        motionTargetYaw = curYaw;
        motionTargetPitch = curPitch;
        motionTargetZoom = curZoom;
        motionWheelInputZoom = targetZoom;
        liveWheelZoomOffset = 0.0;
        motionProgress = 1.0;
    }

    private void resumePitchAfterDirectRotation() {
        if (!enabled || motionGate.active() || !fullyDetached(transitionT)) return;
        CameraConfig c = cfg();
        targetPitch = clampPitch(targetPitch, c);
        if (java.lang.Math.abs(targetPitch - curPitch) > MOTION_IDENTITY_EPSILON) {
            requestCameraMotion(curYaw);
        } else {
            settledPitch = curPitch;
        }
    }

    private void requestCameraMotion() {
        requestCameraMotion(targetYaw);
    }

    /**
     * Order matters: start values are captured from the live pose first, the resolver then picks a
     * fluid-checked endpoint, and only then is the gate bumped to publish a new revision.
     */
    private void requestCameraMotion(double requestedYaw) {
        // Any new request drops the record of the last hard-tier buffer attempt, so the next
        // active-motion probe cannot wrongly call the environment unchanged.
        clearMotionBufferAttempt();
        CameraConfig c = cfg();
        motionStartYaw = curYaw;
        motionStartPitch = curPitch;
        motionStartZoom = curZoom;
        motionStartTransitionT = transitionT;
        // Split the requested zoom into the trajectory's target and the
        // baseline that later wheel input is measured against.
        MotionZoomChannels zoomChannels = motionZoomChannels(
                motionStartZoom,
                requestedPhysicalZoom(c),
                motionStartTransitionT);
        motionWheelInputZoom = zoomChannels.wheelInputZoom();
        liveWheelZoomOffset = 0.0;
        motionStartPan = appliedPan;
        motionProgress = 0.0;
        // Both are cleared so that, with no live camera available, the request has no start eye
        // rather than reusing the previous motion's.
        motionStartEye = null;
        preparationHeldEye = null;

        var mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            net.minecraft.class_243 tickAnchor = motionOrbitAnchor(mc.field_1724);
            // The rendered anchor is reused only when it belongs to the same entity as the player;
            // a different focus would put the orbit center somewhere unrelated.
            boolean hasMatchingRenderedAnchor = lastRenderedFocus == mc.field_1724
                    && lastRenderedFocusAnchor != null;
            // The last render snapshot of the same focus is the resumed
            // orbit-center endpoint; otherwise fall back to the tick anchor.
            motionTrajectoryAnchor = hasMatchingRenderedAnchor
                    ? lastRenderedFocusAnchor : tickAnchor;
            // The player's eye is shifted by the same offset as the chosen anchor so eye and
            // anchor stay consistent for the fluid route distances.
            motionFocusEye = mc.field_1724.method_33571().method_1019(
                    motionTrajectoryAnchor.method_1020(tickAnchor));
        }
        net.minecraft.class_4184 liveCamera =
                mc != null && mc.field_1773 != null ? mc.field_1773.method_19418() : null;
        if (liveCamera != null) {
            preparationHeldEye = liveCamera.method_71156();
            preparationHeldYaw = liveCamera.method_19330();
            preparationHeldPitch = liveCamera.method_19329();
            motionStartEye = preparationHeldEye;
            motionStartCameraYaw = preparationHeldYaw;
            motionStartCameraPitch = preparationHeldPitch;
        }
        FluidSafeCameraPose.Pose requested = new FluidSafeCameraPose.Pose(
                requestedYaw, clampPitch(targetPitch, c), zoomChannels.trajectoryTargetZoom());
        net.minecraft.class_243 requestedPan = cursorPanOffset(requested.yaw());
        // A request that keeps yaw, pitch and pan fixed is a fixed-axis
        // transaction and skips the fluid proof below.
        boolean fixedAxisIntent =
                java.lang.Math.abs(Easing.wrapDegrees(requested.yaw() - motionStartYaw))
                        <= MOTION_IDENTITY_EPSILON
                && java.lang.Math.abs(requested.pitch() - motionStartPitch)
                        <= MOTION_IDENTITY_EPSILON
                && motionStartPan.method_1025(requestedPan)
                        <= 1.0e-12;
        FluidSafeCameraPose.Resolution resolution = new FluidSafeCameraPose.Resolution(
                requested, FluidSafeCameraPose.SafetyTier.BUFFERED);
        // Probe fluid clearance for candidate poses while the player is not submerged.
        net.minecraft.class_243 proofAnchor = null;
        // Fixed-axis requests and a submerged player keep the default BUFFERED resolution without
        // probing.
        if (!fixedAxisIntent && mc != null && mc.field_1687 != null
                && mc.field_1724 != null && !mc.field_1724.method_5869()) {
            proofAnchor = motionTrajectoryAnchor;
            CameraTransitionPath.Point trajectoryAnchor = point(proofAnchor);
            net.minecraft.class_243 focusEye = motionFocusEye;
            FluidClearanceCache probe = fluidProbe(mc.field_1687);
            // Both predicates share one cache per request, so each candidate pose is traced at
            // most once even though it is tested for BUFFERED and for not UNPROVEN.
            java.util.Map<FluidSafeCameraPose.Pose, FluidSafeCameraPose.SafetyTier> candidateSafety =
                    new java.util.HashMap<>();
            resolution = FluidSafeCameraPose.resolveWithStatus(
                    requested,
                    safe(c.minPitch(), 1.0),
                    safe(c.maxPitch(), 89.0),
                    safe(c.minZoom(), 1.0),
                    candidate -> candidateSafety.computeIfAbsent(
                            candidate,
                            pose -> fluidSafetyTierForMotionCandidate(
                                    mc.field_1687, focusEye, trajectoryAnchor, pose, probe))
                            == FluidSafeCameraPose.SafetyTier.BUFFERED,
                    candidate -> candidateSafety.computeIfAbsent(
                            candidate,
                            pose -> fluidSafetyTierForMotionCandidate(
                                    mc.field_1687, focusEye, trajectoryAnchor, pose, probe))
                            != FluidSafeCameraPose.SafetyTier.UNPROVEN);
        }
        FluidSafeCameraPose.Pose resolved = resolution.pose();
        motionTargetYaw = resolved.yaw();
        motionTargetPitch = resolved.pitch();
        // The resolved pose replaces the raw request before the retained
        // cursor presentation is chosen.
        motionTargetZoom = resolved.zoom();
        // A fixed-axis request keeps the requested pan; otherwise pan follows the resolved yaw,
        // which may differ from the requested one.
        motionTargetPan = fixedAxisIntent
                ? requestedPan
                : cursorPanOffset(resolved.yaw());
        motionFluidSafetyTier = resolution.tier();
        motionFluidProofWorld = mc == null ? null : mc.field_1687;
        motionFluidProofAnchorCell = proofAnchor == null
                ? Long.MIN_VALUE : blockCell(proofAnchor);
        lastMotionFluidProofTick = mc != null && mc.field_1687 != null
                ? mc.field_1687.method_75260() : Long.MIN_VALUE;
        if (mc != null && mc.field_1687 != null && mc.field_1724 != null) {
            // Revision 0 is used only to compute the endpoint eye; the published revision comes
            // from the gate.
            MotionRequest resolvedRequest = currentMotionParameters(0L);
            recordFluidFallback(mc.field_1687, motionEyeAt(resolvedRequest, 1.0), motionFluidSafetyTier);
        }
        motionGate.request();
        // Seed the projection lease once the request values describe the
        // source projection, before any stage can be authorized.
        if (authorizedProjectionLease == null) seedCurrentProjectionLease();
    }

    /** Captures the already-presented FOV and current framebuffer for a fresh dolly. */
    private void seedCurrentProjectionLease() {
        var mc = net.minecraft.class_310.method_1551();
        // The options FOV stands in before any vanilla projection has been observed; 70 is used
        // only when options are unavailable.
        float fallback = mc != null && mc.field_1690 != null
                ? mc.field_1690.method_41808().method_41753()
                : 70.0f;
        double aspect = Double.isFinite(observedProjectionAspect) && observedProjectionAspect > 0.0
                ? observedProjectionAspect
                : currentFramebufferAspect(16.0 / 9.0);
        authorizedProjectionLease = projectionBasis(fallback, aspect);
    }

    private static double currentFramebufferAspect(double fallback) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.method_22683() != null
                && mc.method_22683().method_4489() > 0 && mc.method_22683().method_4506() > 0) {
            return (double) mc.method_22683().method_4489() / mc.method_22683().method_4506();
        }
        return Double.isFinite(fallback) && fallback > 0.0
                ? fallback : 16.0 / 9.0;
    }

    private void clearMotionBufferAttempt() {
        motionBufferAttemptWorld = null;
        motionBufferAttemptAnchorCell = Long.MIN_VALUE;
        motionBufferAttemptSignature = 0L;
    }

    private MotionRequest currentMotionParameters(long revision) {
        return new MotionRequest(
                revision,
                motionStartYaw,
                motionStartPitch,
                motionStartZoom,
                motionStartTransitionT,
                motionTargetYaw,
                motionTargetPitch,
                motionTargetZoom,
                1.0,
                motionTrajectoryAnchor,
                motionFocusEye,
                motionStartEye,
                motionStartCameraYaw,
                motionStartCameraPitch,
                motionStartPan,
                motionTargetPan);
    }

    private FluidSafeCameraPose.SafetyTier fluidSafetyTierForMotionCandidate(
            net.minecraft.class_1937 world, net.minecraft.class_243 focusEye,
            CameraTransitionPath.Point anchor,
            FluidSafeCameraPose.Pose candidate, FluidClearanceCache probe
    ) {
        MotionRequest request = new MotionRequest(
                0L,
                motionStartYaw,
                motionStartPitch,
                motionStartZoom,
                motionStartTransitionT,
                candidate.yaw(),
                candidate.pitch(),
                candidate.zoom(),
                1.0,
                vec(anchor),
                focusEye,
                motionStartEye,
                motionStartCameraYaw,
                motionStartCameraPitch,
                motionStartPan,
                cursorPanOffset(candidate.yaw()));
        // Candidate checks start at progress 0, so the whole route from the current pose to the
        // candidate endpoint is tested.
        return fluidSafetyTierForRequest(world, request, 0.0, probe);
    }

    private FluidSafeCameraPose.SafetyTier fluidSafetyTierForRequest(
            net.minecraft.class_1937 world,
            MotionRequest request,
            double startProgress,
            FluidClearanceCache probe
    ) {
        if (world == null || request == null || probe == null
                || !Double.isFinite(startProgress)) {
            return FluidSafeCameraPose.SafetyTier.UNPROVEN;
        }
        net.minecraft.class_243 focusEye = request.focusEye();
        CameraTransitionPath.Point anchor = point(request.trajectoryAnchor());
        double start = Easing.clamp(startProgress, 0.0, 1.0);
        CameraMotionTrajectory.Request trajectory = trajectoryRequest(request);
        CameraTransitionPath.Point endpoint =
                CameraMotionTrajectory.at(trajectory, anchor, 1.0).eye();
        // A buffered endpoint is fluid-free within three blocks; a hard
        // endpoint needs at least the two-block clearance.
        boolean bufferedEndpoint = probe.isClear(
                endpoint.x(), endpoint.y(), endpoint.z(), 3);
        if (!bufferedEndpoint && !probe.isClear(
                endpoint.x(), endpoint.y(), endpoint.z(), FLUID_CLEARANCE_RADIUS)) {
            return FluidSafeCameraPose.SafetyTier.UNPROVEN;
        }
        // Step count scales with the unflown remainder: 40° of yaw with half left gives ceil(40 *
        // 0.5 / 10) = 2 steps, and 9 blocks of zoom gives ceil(4.5 / 3) = 2.
        double remaining = 1.0 - start;
        int initialSteps = java.lang.Math.max(
                1,
                java.lang.Math.max(
                        (int) java.lang.Math.ceil(java.lang.Math.max(
                                java.lang.Math.abs(Easing.wrapDegrees(
                                        request.targetYaw() - request.startYaw())),
                                java.lang.Math.abs(request.targetPitch() - request.startPitch()))
                                * remaining / 10.0),
                        (int) java.lang.Math.ceil(java.lang.Math.abs(
                                request.targetZoom() - request.startZoom()) * remaining / 3.0)));
        // The suffix maps 0..1 onto the remaining start..1 stretch of the trajectory, so
        // already-flown sections are not probed again.
        CameraStagePlanner.Trajectory suffix = localProgress -> CameraMotionTrajectory.at(
                trajectory, anchor, Easing.lerp(localProgress, start, 1.0)).eye();
        // A one-element array lets the lambda replace the prefix state as samples arrive in order;
        // the state depends on each sample's squared distance from the focus eye.
        FluidSafeCameraPose.LeadingPrefixState[] prefix =
                new FluidSafeCameraPose.LeadingPrefixState[]{
                        FluidSafeCameraPose.LeadingPrefixState.initial()
                };
        boolean routeClear = CameraStagePlanner.allSamplesMatch(
                suffix, initialSteps, FLUID_ROUTE_SAMPLE_STEP, 512,
                (index, fraction, sample) -> {
                    double dx = sample.x() - focusEye.field_1352;
                    double dy = sample.y() - focusEye.field_1351;
                    double dz = sample.z() - focusEye.field_1350;
                    prefix[0] = prefix[0].advance(dx * dx + dy * dy + dz * dz);
                    FluidSafeCameraPose.RouteClearance clearance = prefix[0].clearance();
                    // Samples whose clearance requires no probe are accepted without querying the
                    // world.
                    return !clearance.requiresProbe() || probe.isClear(
                            sample.x(), sample.y(), sample.z(), clearance.radius());
                });
        if (!routeClear) {
            return FluidSafeCameraPose.SafetyTier.UNPROVEN;
        }
        return bufferedEndpoint
                ? FluidSafeCameraPose.SafetyTier.BUFFERED
                : FluidSafeCameraPose.SafetyTier.HARD;
    }

    private static FluidClearanceCache fluidProbe(net.minecraft.class_1937 world) {
        net.minecraft.class_2338.class_2339 pos = new net.minecraft.class_2338.class_2339();
        return new FluidClearanceCache((x, y, z) -> {
            pos.method_10103(x, y, z);
            // Every query reuses the same mutable position, so this probe is only for use on one
            // thread at a time.
            return !world.method_8316(pos).method_15769();
        });
    }

    private void recordFluidFallback(
            net.minecraft.class_1937 world, net.minecraft.class_243 endpoint,
            FluidSafeCameraPose.SafetyTier tier
    ) {
        // A buffered tier or missing inputs clears the fallback record, so retry suppression only
        // applies after a non-buffered result.
        if (tier == FluidSafeCameraPose.SafetyTier.BUFFERED
                || world == null || endpoint == null) {
            fluidFallbackWorld = null;
            fluidFallbackCell = Long.MIN_VALUE;
            fluidFallbackSignature = 0L;
            return;
        }
        fluidFallbackWorld = world;
        fluidFallbackCell = blockCell(endpoint);
        fluidFallbackSignature = fluidNeighborhoodSignature(
                world, endpoint, FLUID_REPLAN_WARNING_RADIUS);
    }

    private static long blockCell(net.minecraft.class_243 point) {
        return net.minecraft.class_2338.method_10064(net.minecraft.class_3532.method_15357(point.field_1352),
                net.minecraft.class_3532.method_15357(point.field_1351),
                net.minecraft.class_3532.method_15357(point.field_1350));
    }

    private net.minecraft.class_243 settledEye(net.minecraft.class_1297 focus) {
        return motionOrbitAnchor(focus).method_1019(appliedPan)
                .method_1020(forward(settledYaw, settledPitch).method_1021(settledZoom));
    }

    private static long fluidNeighborhoodSignature(
            net.minecraft.class_1937 world, net.minecraft.class_243 eye, int radius
    ) {
        int cx = net.minecraft.class_3532.method_15357(eye.field_1352);
        int cy = net.minecraft.class_3532.method_15357(eye.field_1351);
        int cz = net.minecraft.class_3532.method_15357(eye.field_1350);
        net.minecraft.class_2338.class_2339 pos = new net.minecraft.class_2338.class_2339();
        int radiusSquared = radius * radius;
        // The signature folds in the packed position of every fluid cell inside the sphere, in
        // fixed loop order; it changes when that set of cells changes.
        long signature = 0x9E3779B97F4A7C15L;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Cells outside the Euclidean radius are skipped, so the sample is a sphere,
                    // not a cube.
                    if (dx * dx + dy * dy + dz * dz > radiusSquared) continue;
                    pos.method_10103(cx + dx, cy + dy, cz + dz);
                    if (world.method_8316(pos).method_15769()) continue;
                    long packed = pos.method_10063();
                    signature ^= packed + 0x9E3779B97F4A7C15L + (signature << 6) + (signature >>> 2);
                }
            }
        }
        return signature;
    }

    // ---------------------------------------------------------------- cursor

    /**
     * Pan offset derived from the cursor, in orbit-relative world space (so it
     * composes cleanly with the focus anchor). The screen-right axis is forward
     * rotated 90° in yaw, and screen-up maps to world ({@code -sin y}, {@code cos y}).
     */
    private net.minecraft.class_243 cursorPanOffset(double yawDegrees) {
        // Zero sensitivity or a cursor never centered gives zero pan, so pan stays neutral until
        // the cursor is set up.
        if (cursorSensitivity() <= 0.0 || !cursor.isInitialized()) {
            return net.minecraft.class_243.field_1353;
        }
        var mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.method_22683() == null) return net.minecraft.class_243.field_1353;
        double sw = mc.method_22683().method_4486();
        double sh = mc.method_22683().method_4502();
        // Normalized cursor offset from screen centre: x, y in [-1, 1].
        double nx =  2.0 * cursor.x() / sw - 1.0;
        double ny =  1.0 - 2.0 * cursor.y() / sh;   // screen-up = +y
        double yr = java.lang.Math.toRadians(yawDegrees);
        // Screen axes in world space for this orbit yaw.
        double fX = -java.lang.Math.sin(yr), fZ =  java.lang.Math.cos(yr);   // forward (pan "up")
        double rX = -java.lang.Math.cos(yr), rZ = -java.lang.Math.sin(yr);   // right
        double panX = rX * nx * CURSOR_PAN + fX * ny * CURSOR_PAN;
        double panZ = rZ * nx * CURSOR_PAN + fZ * ny * CURSOR_PAN;
        return new net.minecraft.class_243(panX, 0.0, panZ);
    }

    /** Worst-case world-space radius of the authored cursor pan. */
    static double maximumCursorPanRadiusBlocks() {
        return CURSOR_PAN * java.lang.Math.sqrt(2.0);
    }

    /** World-space camera forward for an iso yaw/pitch (matches the view matrix). */
    private static net.minecraft.class_243 forward(double yawDeg, double pitchDeg) {
        double yaw = java.lang.Math.toRadians(yawDeg);
        double pitch = java.lang.Math.toRadians(pitchDeg);
        double cosP = java.lang.Math.cos(pitch);
        return new net.minecraft.class_243(-java.lang.Math.sin(yaw) * cosP,
                -java.lang.Math.sin(pitch), java.lang.Math.cos(yaw) * cosP);
    }

    private static net.minecraft.class_243 lerp(net.minecraft.class_243 a, net.minecraft.class_243 b, double t) {
        return new net.minecraft.class_243(
                a.field_1352 + (b.field_1352 - a.field_1352) * t,
                a.field_1351 + (b.field_1351 - a.field_1351) * t,
                a.field_1350 + (b.field_1350 - a.field_1350) * t);
    }

    /** Translates a render-local stage along the focus motion accumulated since capture. */
    static net.minecraft.class_243 followFocus(
            net.minecraft.class_243 stagedEye,
            net.minecraft.class_243 capturedAnchor,
            net.minecraft.class_243 liveAnchor
    ) {
        if (stagedEye == null || capturedAnchor == null || liveAnchor == null) {
            throw new IllegalArgumentException("camera focus tracking");
        }
        // The eye moves by the anchor difference only; orientation and distance are unchanged.
        return stagedEye.method_1019(liveAnchor.method_1020(capturedAnchor));
    }

    private static double smoothStep(double t) {
        t = Easing.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clampPitch(double p, CameraConfig c) {
        return Easing.clamp(p, safe(c.minPitch(), 1.0), safe(c.maxPitch(), 89.0));
    }
    private static double clampZoom(double z, CameraConfig c) {
        return Easing.clamp(z, safe(c.minZoom(), 1.0), safe(c.maxZoom(), 256.0));
    }

    /**
     * A settled wheel stop remains smoothly eased from the previous
     * camera, but it cannot relax for the ordinary seconds-scale perspective
     * transition. Near the requested radius it snaps.
     */
    static double advanceOrdinaryWheelZoom(
            double current,
            double target,
            double configuredHalfLife,
            double frameSeconds
    ) {
        // The configured half-life is capped at 0.04 s so wheel zoom settles quickly even if
        // smoothing is set longer.
        double halfLife = java.lang.Math.min(configuredHalfLife, ORDINARY_WHEEL_ZOOM_MAX_HALF_LIFE);
        double next = Easing.expDecay(current, target, halfLife, frameSeconds);
        // Within 0.01 blocks the value snaps to the target so the ease finishes instead of
        // approaching forever.
        return java.lang.Math.abs(target - next) <= ORDINARY_WHEEL_ZOOM_SNAP_EPSILON_BLOCKS
                ? target
                : next;
    }

    /**
     * Integrates the intentionally time-continuous direct-yaw path. Short frame
     * stalls recover continuity through the displacement cap instead of making
     * one render frame carry several seconds of held input.
     */
    static double advanceHeldRotation(
            double yaw,
            int direction,
            double configuredDegreesPerSecond,
            double frameSeconds
    ) {
        if (!Double.isFinite(yaw) || !Double.isFinite(frameSeconds)
                || frameSeconds <= 0.0 || direction == 0) return yaw;
        double speed = Double.isFinite(configuredDegreesPerSecond)
                && configuredDegreesPerSecond > 0.0
                ? configuredDegreesPerSecond : 90.0;
        // Each frame's step is capped at 0.1 s of input; at 90°/s a 0.5 s stall turns only 9°.
        return Easing.wrapDegrees(yaw + Integer.compare(direction, 0) * speed
                * java.lang.Math.min(frameSeconds, HELD_ROTATION_MAX_FRAME_SECONDS));
    }

    /**
     * Appends only the wheel input newly received since the retained motion was
     * requested, and only once the full dolly lease has been presented.
     */
    static double advanceStagedWheelZoomOffset(
            double currentOffset,
            double targetZoom,
            double requestInputZoom,
            double configuredHalfLife,
            double frameSeconds,
            boolean fullDollyLeasePresented
    ) {
        if (!fullDollyLeasePresented) return currentOffset;
        return advanceOrdinaryWheelZoom(
                currentOffset, targetZoom - requestInputZoom, configuredHalfLife, frameSeconds);
    }

    private static double stagedWheelZoom(double stagedZoom, double liveOffset, CameraConfig c) {
        return stagedWheelZoom(
                stagedZoom, liveOffset, safe(c.minZoom(), 1.0), safe(c.maxZoom(), 256.0));
    }

    /** Staged zoom plus live wheel offset, clamped to the zoom range. */
    static double stagedWheelZoom(
            double stagedZoom, double liveOffset, double minZoom, double maxZoom
    ) {
        return Easing.clamp(stagedZoom + liveOffset, minZoom, maxZoom);
    }

    /** Moves a staged eye along its view axis by the blended live wheel zoom delta. */
    static net.minecraft.class_243 applyLiveWheelDolly(
            net.minecraft.class_243 stagedEye,
            double cameraYaw,
            double cameraPitch,
            double zoomDelta,
            double dollyBlend
    ) {
        if (stagedEye == null || !Double.isFinite(cameraYaw)
                || !Double.isFinite(cameraPitch) || !Double.isFinite(zoomDelta)
                || !Double.isFinite(dollyBlend)) {
            throw new IllegalArgumentException("live wheel dolly");
        }
        return stagedEye.method_1020(
                forward(cameraYaw, cameraPitch)
                        .method_1021(zoomDelta * Easing.clamp(dollyBlend, 0.0, 1.0)));
    }

    /** Detached start remains fully detached; attached starts follow transition. */
    static double liveWheelDollyBlend(double startTransition, double localTransition) {
        if (!Double.isFinite(startTransition) || !Double.isFinite(localTransition)) {
            throw new IllegalArgumentException("live wheel dolly blend");
        }
        // A start at or above 0.9999 transition counts as fully detached and takes the whole wheel
        // delta; earlier starts scale it by the local transition.
        return fullyDetached(startTransition) ? 1.0 : Easing.clamp(localTransition, 0.0, 1.0);
    }

    private static boolean fullyDetached(double transitionValue) {
        return transitionValue >= FULLY_ISO_TRANSITION;
    }

    /** Whether the staged state has converged to the trajectory's target state. */
    static boolean stagedTrajectoryReached(
            CameraMotionTrajectory.State staged,
            CameraMotionTrajectory.State target
    ) {
        return staged != null && target != null
                && CameraTargetConvergence.reached(
                        staged.orbit().yaw(), target.orbit().yaw(),
                        staged.orbit().pitch(), target.orbit().pitch(),
                        staged.orbit().zoom(), target.orbit().zoom(),
                        staged.rawTransition(), target.rawTransition())
                && CameraMotionTrajectory.eyeReached(staged, target, 0.02);
    }

    private double requestedPhysicalZoom(CameraConfig c) {
        return clampZoom(targetZoom, c);
    }

    private static double safe(double v, double fallback) {
        // Zero, negative and NaN all fall back, since NaN > 0 is false.
        return v > 0.0 ? v : fallback;
    }
}
