package com.dorlezo.isocraft.camera;

import com.dorlezo.isocraft.util.Easing;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * Pure planning and render-gate policy for the locked isometric turn.
 */
@Environment(EnvType.CLIENT)
public final class CameraTurnPresentation {
	/** Maximum chord between retained samples on the canonical detached turn. */
	private static final double MAX_DENSE_STEP_BLOCKS = 3.0;
	private static final double FULLY_ISO_TRANSITION = 1.0 - 1.0E-4;
	private static final double IDENTITY_EPSILON = 1.0E-6;
	private static final double RESIDUAL_TRANSLATION_EPSILON_BLOCKS = 0.02;
	private static final double NUMERICAL_EPSILON = 1.0E-9;
	private static final double CANONICAL_EYE_TOLERANCE_SQUARED = 0.25 * 0.25;

	private CameraTurnPresentation() {
	}

	/**
	 * Reduces a batched detached turn to its endpoints plus, for turns beyond one
	 * canonical quadrant, a midpoint sample. A canonical turn of at most 90 degrees
	 * uses only its two endpoints.
	 */
	public static List<CameraController.MotionSample> plan(
			CameraController.MotionRequest request,
			List<CameraController.MotionSample> dense
	) {
		// Anything that is not a batched detached turn, or has fewer than three samples, passes
		// through unchanged because there is nothing to thin.
		if (!isBatchedDetachedTurn(request) || dense == null || dense.size() < 3) {
			return dense;
		}
		// If any adjacent pair of samples is more than 3 blocks apart, the dense path is kept
		// whole. Thinning is only applied to paths that were already finely sampled.
		for (int i = 1; i < dense.size(); i++) {
			if (dense.get(i - 1).eye().method_1022(dense.get(i).eye()) > MAX_DENSE_STEP_BLOCKS + 0.000001) {
				return dense;
			}
		}
		if (isCanonicalDetachedTurn(request)) {
			return List.of(dense.getFirst(), dense.getLast());
		}
		// The midpoint is recomputed from the trajectory at fraction 0.5, not taken from the dense
		// list. For a 180-degree turn it splits the arc into two 90-degree stages.
		return List.of(dense.getFirst(), sampleAt(request, 0.5), dense.getLast());
	}

	/** Accepts detached turns of up to 180 degrees of yaw with no transition or pitch/zoom change. */
	public static boolean isBatchedDetachedTurn(CameraController.MotionRequest request) {
		return isDetachedTurn(request, 180.0);
	}

	/** Accepts detached turns of up to 90 degrees of yaw with no transition or pitch/zoom change. */
	public static boolean isCanonicalDetachedTurn(CameraController.MotionRequest request) {
		return isDetachedTurn(request, 90.0);
	}

	private static boolean isDetachedTurn(CameraController.MotionRequest request, double maximumYawDelta) {
		// Both ends must be fully isometric, meaning transition at or above 0.9999. Pitch must be
		// unchanged, zoom may drift by at most 0.02, and the current camera must already sit on
		// the requested yaw and pitch.
		if (request == null || request.startEye() == null
				|| request.startPan() == null || request.targetPan() == null
				|| request.startTransitionT() < FULLY_ISO_TRANSITION
				|| request.targetTransitionT() < FULLY_ISO_TRANSITION
				|| Math.abs(request.targetZoom() - request.startZoom()) > 0.020000001
				|| Math.abs(request.targetPitch() - request.startPitch()) > IDENTITY_EPSILON
				|| !isCompatibleTurnPan(request)
				|| Math.abs(Easing.wrapDegrees(request.startCameraYaw() - request.startYaw())) > 0.05
				|| Math.abs(request.startCameraPitch() - request.startPitch()) > 0.02) {
			return false;
		}
		double yawDelta = Math.abs(Easing.wrapDegrees(request.targetYaw() - request.startYaw()));
		// A yaw change of zero is not a turn. The epsilon lets exactly 90 or 180 degrees pass
		// despite rounding.
		if (yawDelta <= IDENTITY_EPSILON || yawDelta > maximumYawDelta + IDENTITY_EPSILON) {
			return false;
		}
		// The start eye must lie within 0.25 blocks of anchor plus pan, minus forward times zoom.
		// Otherwise the camera is off its canonical orbit, and endpoint sampling would
		// misrepresent the path.
		net.minecraft.class_243 canonicalStartEye = request.trajectoryAnchor()
				.method_1019(request.startPan())
				.method_1020(forward(request.startYaw(), request.startPitch()).method_1021(request.startZoom()));
		return request.startEye().method_1025(canonicalStartEye) <= CANONICAL_EYE_TOLERANCE_SQUARED;
	}

	/**
	 * Permits endpoint shell reuse only on a canonical detached turn without a
	 * replacement renderer or a full top cut.
	 */
	public static boolean canReuseShaderBackedEndpointShells(
			CameraController.MotionRequest request,
			boolean replacementRenderer,
			boolean fullTopCut
	) {
		return !replacementRenderer && !fullTopCut && isCanonicalDetachedTurn(request);
	}

	/**
	 * Stages of a batched detached turn may reuse endpoint shells as long as each
	 * stage covers at most one 90-degree quadrant.
	 */
	public static boolean canReuseShaderBackedStageEndpointShells(
			CameraController.MotionRequest request,
			CameraController.MotionSample previous,
			CameraController.MotionSample sample,
			boolean replacementRenderer,
			boolean fullTopCut
	) {
		if (replacementRenderer || fullTopCut
				|| !isBatchedDetachedTurn(request)
				|| previous == null || sample == null) {
			return false;
		}
		// The stage span is measured between the two samples' camera yaws, wrapped, so a stage
		// crossing the plus or minus 180 seam still measures short.
		double stageYaw = Math.abs(Easing.wrapDegrees(sample.cameraYaw() - previous.cameraYaw()));
		return stageYaw <= 90.0 + 1.0E-6;
	}

	/** A prepared endpoint shell is reusable when both the start and target pans are effectively zero. */
	public static boolean canReusePreparedEndpointShell(CameraController.MotionRequest request) {
		return request != null
				&& effectivelyZero(request.startPan())
				&& effectivelyZero(request.targetPan());
	}

	/**
	 * Endpoint pans are compatible when they are co-located, or when both lie within
	 * the cursor-pan sphere and the target equals the start rotated by the requested yaw.
	 */
	private static boolean isCompatibleTurnPan(CameraController.MotionRequest request) {
		net.minecraft.class_243 start = request.startPan();
		net.minecraft.class_243 target = request.targetPan();
		if (!finite(start) || !finite(target)) {
			return false;
		}
		double tolerance = 0.020000001;
		double toleranceSquared = square(tolerance);
		if (start.method_1025(target) <= toleranceSquared) {
			return true;
		}
		double maximumRadius = CameraController.maximumCursorPanRadiusBlocks() + tolerance;
		if (start.method_1027() > square(maximumRadius) || target.method_1027() > square(maximumRadius)) {
			return false;
		}
		// This rotates the start pan about the vertical axis by the requested yaw delta, and the
		// target pan must match that result. For example, a start pan of (1, 0, 0) turned 90
		// degrees gives (0, 0, 1).
		double yawDelta = Math.toRadians(Easing.wrapDegrees(request.targetYaw() - request.startYaw()));
		double cos = Math.cos(yawDelta);
		double sin = Math.sin(yawDelta);
		net.minecraft.class_243 yawLockedTarget = new net.minecraft.class_243(
				start.field_1352 * cos - start.field_1350 * sin,
				start.field_1351,
				start.field_1352 * sin + start.field_1350 * cos
		);
		return yawLockedTarget.method_1025(target) <= toleranceSquared;
	}

	private static boolean finite(net.minecraft.class_243 value) {
		return Double.isFinite(value.field_1352)
				&& Double.isFinite(value.field_1351)
				&& Double.isFinite(value.field_1350);
	}

	private static boolean effectivelyZero(net.minecraft.class_243 value) {
		// A null or non-finite pan never counts as zero. Zero here means a length of at most 1e-9.
		return value != null && finite(value) && value.method_1027() <= square(NUMERICAL_EPSILON);
	}

	private static double square(double value) {
		return value * value;
	}

	/**
	 * The formula is the unit view vector for yaw and pitch in degrees. Yaw 0 with pitch 0 gives
	 * (0, 0, 1), and a positive pitch points downward.
	 */
	private static net.minecraft.class_243 forward(double yawDegrees, double pitchDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		double pitch = Math.toRadians(pitchDegrees);
		double cosPitch = Math.cos(pitch);
		return new net.minecraft.class_243(
				-Math.sin(yaw) * cosPitch,
				-Math.sin(pitch),
				Math.cos(yaw) * cosPitch
		);
	}

	private static CameraController.MotionSample sampleAt(CameraController.MotionRequest request, double fraction) {
		CameraMotionTrajectory.Request trajectory = new CameraMotionTrajectory.Request(
				new CameraTransitionPath.Orbit(request.startYaw(), request.startPitch(), request.startZoom()),
				new CameraTransitionPath.Orbit(request.targetYaw(), request.targetPitch(), request.targetZoom()),
				request.startTransitionT(),
				request.targetTransitionT(),
				point(request.startEye()),
				request.startCameraYaw(),
				request.startCameraPitch(),
				point(request.startPan()),
				point(request.targetPan())
		);
		CameraMotionTrajectory.State state = CameraMotionTrajectory.at(
				trajectory, point(request.trajectoryAnchor()), fraction);
		CameraTransitionPath.Point eye = state.eye();
		return new CameraController.MotionSample(
				-1,
				fraction,
				new net.minecraft.class_243(eye.x(), eye.y(), eye.z()),
				state.cameraYaw(),
				state.cameraPitch(),
				state.easedTransition()
		);
	}

	private static CameraTransitionPath.Point point(net.minecraft.class_243 value) {
		return new CameraTransitionPath.Point(value.field_1352, value.field_1351, value.field_1350);
	}
}
