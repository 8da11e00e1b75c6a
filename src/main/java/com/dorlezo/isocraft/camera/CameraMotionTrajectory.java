/*
 * Builds the camera pose for one point along a transition. Orbit yaw, pitch and zoom and the pan
 * offset are interpolated by the clamped progress. The isometric eye is placed by
 * CameraTransitionPath.cameraPoint around the focus anchor shifted by the pan, and the transition
 * is interpolated and eased. When the request carries a captured start eye, eye and rotation are
 * blended from that capture into the isometric pose. eyeReached compares two evaluated states by
 * eye distance alone.
 */
package com.dorlezo.isocraft.camera;

/**
 * Evaluates the camera envelope for a given progress. Eye, raw transition, camera rotation, and pan are
 * all sampled with one progress value, so the same request and progress always yield the same state.
 */
public final class CameraMotionTrajectory {
    private static final double FULLY_ISO_TRANSITION = 0.9999;

    public record Request(CameraTransitionPath.Orbit startOrbit,
                          CameraTransitionPath.Orbit targetOrbit,
                          double startTransition,
                          double targetTransition,
                          CameraTransitionPath.Point startEye,
                          double startCameraYaw,
                          double startCameraPitch,
                          CameraTransitionPath.Point startPan,
                          CameraTransitionPath.Point targetPan) {
        public Request {
            // A null startEye passes validation and turns off both blends in at(); requiring the
            // target at or above the start keeps the raw transition non-decreasing in progress.
            if (startOrbit == null
                    || targetOrbit == null
                    || startPan == null
                    || targetPan == null
                    || !Double.isFinite(startTransition)
                    || !Double.isFinite(targetTransition)
                    || startTransition < 0.0
                    || startTransition > 1.0
                    || targetTransition < startTransition
                    || targetTransition > 1.0
                    || !Double.isFinite(startCameraYaw)
                    || !Double.isFinite(startCameraPitch)) {
                throw new IllegalArgumentException("camera motion request");
            }
        }
    }

    public record State(CameraTransitionPath.Point eye,
                        CameraTransitionPath.Orbit orbit,
                        CameraTransitionPath.Point pan,
                        double rawTransition,
                        double easedTransition,
                        double localTransition,
                        double cameraYaw,
                        double cameraPitch) {
        /**
         * Only nulls and non-finite scalars are rejected here; the coordinates inside the points
         * are not checked.
         */
        public State {
            if (eye == null
                    || orbit == null
                    || pan == null
                    || !Double.isFinite(rawTransition)
                    || !Double.isFinite(easedTransition)
                    || !Double.isFinite(localTransition)
                    || !Double.isFinite(cameraYaw)
                    || !Double.isFinite(cameraPitch)) {
                throw new IllegalArgumentException("camera motion state");
            }
        }
    }

    private CameraMotionTrajectory() {
    }

    public static State at(Request request,
                           CameraTransitionPath.Point focusAnchor,
                           double progress) {
        if (request == null || focusAnchor == null || !Double.isFinite(progress)) {
            throw new IllegalArgumentException("camera motion evaluation");
        }

        // Progress outside 0..1 is clamped, so for example 1.3 yields the target pose and -0.2 the
        // start pose.
        final double f = clamp01(progress);
        final CameraTransitionPath.Orbit start = request.startOrbit();
        final CameraTransitionPath.Orbit target = request.targetOrbit();
        // Yaw follows the shortest wrapped delta between the start and target orbit.
        final double yaw = start.yaw() + wrapDegrees(target.yaw() - start.yaw()) * f;
        final double pitch = lerp(start.pitch(), target.pitch(), f);
        final double zoom = lerp(start.zoom(), target.zoom(), f);
        // The orbit yaw is not normalized: from 350 toward 10 the wrapped delta is 20, so progress
        // 1 gives 370.
        final CameraTransitionPath.Orbit orbit = new CameraTransitionPath.Orbit(yaw, pitch, zoom);
        final CameraTransitionPath.Point pan = lerp(request.startPan(), request.targetPan(), f);
        final CameraTransitionPath.Point isoEye = CameraTransitionPath.cameraPoint(
                add(focusAnchor, pan),
                yaw,
                pitch,
                zoom);

        // smoothStep eases the raw value; for example raw 0.25 gives 0.25 * 0.25 * (3 - 0.5) =
        // 0.15625, while 0.5 stays 0.5.
        final double rawTransition = lerp(request.startTransition(), request.targetTransition(), f);
        final double easedTransition = smoothStep(rawTransition);
        // Defaults used when no blend branch applies: the eye follows the orbit and the rotation
        // matches its yaw and pitch.
        double localTransition = 1.0;
        CameraTransitionPath.Point eye = isoEye;
        double cameraYaw = yaw;
        double cameraPitch = pitch;

        if (request.startTransition() < FULLY_ISO_TRANSITION && request.startEye() != null) {
            // Remap the eased transition onto the part still left after the start, then blend from the
            // captured start eye and rotation toward the isometric pose.
            final double startEased = smoothStep(request.startTransition());
            // Example: start 0.5 and target 1 give startEased 0.5; at progress 0.5 raw is 0.75 and
            // eased 0.84375, so local is 0.34375 / 0.5 = 0.6875. Local reaches 1 only when the
            // target transition is 1 and stays 0 when target equals start; the 1e-6 floor keeps
            // the divisor positive.
            localTransition = clamp01(
                    (easedTransition - startEased) / Math.max(1.0e-6, 1.0 - startEased));
            eye = lerp(request.startEye(), isoEye, localTransition);
            // Yaw turns from the captured camera yaw by the wrapped difference to the current
            // orbit yaw, so it takes the short way round.
            cameraYaw = request.startCameraYaw() + wrapDegrees(yaw - request.startCameraYaw()) * localTransition;
            cameraPitch = lerp(request.startCameraPitch(), pitch, localTransition);
        } else if (request.startEye() != null) {
            // Fully isometric start whose eye is off the start orbit: blend linearly with progress.
            final CameraTransitionPath.Point startIsoEye = CameraTransitionPath.cameraPoint(
                    add(focusAnchor, request.startPan()), start.yaw(), start.pitch(), start.zoom());
            // When the captured eye already lies within 1e-6 blocks of the start orbit's eye, the
            // defaults stay and the eye follows the orbit from the first frame.
            if (request.startEye().distanceTo(startIsoEye) > 1.0e-6) {
                localTransition = f;
                eye = lerp(request.startEye(), isoEye, f);
                // Unlike the first branch, rotation here heads for the target orbit's yaw and
                // pitch rather than the orbit sampled at this progress.
                cameraYaw = request.startCameraYaw()
                        + wrapDegrees(target.yaw() - request.startCameraYaw()) * f;
                cameraPitch = lerp(request.startCameraPitch(), target.pitch(), f);
            }
        }

        return new State(eye, orbit, pan, rawTransition, easedTransition,
                localTransition, cameraYaw, cameraPitch);
    }

    /**
     * Returns false instead of throwing on null states or a negative or non-finite tolerance; only
     * eye distance is compared, not rotation or transition.
     */
    public static boolean eyeReached(State current, State target, double toleranceBlocks) {
        return current != null
                && target != null
                && Double.isFinite(toleranceBlocks)
                && toleranceBlocks >= 0.0
                && current.eye().distanceTo(target.eye()) <= toleranceBlocks;
    }

    /**
     * Offsets the focus anchor by the pan before the camera point is placed around it.
     */
    private static CameraTransitionPath.Point add(CameraTransitionPath.Point first,
                                                 CameraTransitionPath.Point second) {
        return new CameraTransitionPath.Point(
                first.x() + second.x(),
                first.y() + second.y(),
                first.z() + second.z());
    }

    private static CameraTransitionPath.Point lerp(CameraTransitionPath.Point start,
                                                    CameraTransitionPath.Point target,
                                                    double fraction) {
        return new CameraTransitionPath.Point(
                lerp(start.x(), target.x(), fraction),
                lerp(start.y(), target.y(), fraction),
                lerp(start.z(), target.z(), fraction));
    }

    private static double lerp(double start, double target, double fraction) {
        return start + (target - start) * fraction;
    }

    private static double smoothStep(double value) {
        final double t = clamp01(value);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Java's remainder keeps the dividend's sign, so the two corrections map it into [-180, 180):
     * -340 becomes 20, 190 becomes -170, and 180 becomes -180.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }
}
