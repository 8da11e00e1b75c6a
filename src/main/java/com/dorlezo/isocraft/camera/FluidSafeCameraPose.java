/*
 * Searches near a requested orbit pose (yaw, pitch, zoom) for one that caller-supplied probes
 * report as clear, and supplies small boolean policies for when to rerun, retry or let a result
 * replace a motion in progress. Candidates come in a fixed order: the requested pose, then
 * yaw/pitch offsets on a 0.5-degree grid up to 8 degrees ordered by distance, then shorter zooms
 * in 0.25 steps. The two-probe search threads a TieredSearch through that order so one pass yields
 * the first buffered-clear pose and the first hard-clear fallback.
 */
package com.dorlezo.isocraft.camera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FluidSafeCameraPose {
	private static final double ANGLE_STEP = 0.5;
	private static final double MAX_ANGLE_DELTA = 8.0;
	private static final double ZOOM_STEP = 0.25;
	private static final double MAX_ZOOM_TRIM = 12.0;
	private static final double MIN_RETAINED_ZOOM_FRACTION = 0.75;
	/**
	 * Squared distance bands from the focus eye. Example: a sample 2.7 blocks away has squared
	 * distance 7.29, which lies between 6.25 and 9, so it needs RADIUS_1.
	 */
	private static final double PREFIX_SKIP_DISTANCE_SQUARED = 2.0 * 2.0;
	private static final double PREFIX_RADIUS_ZERO_END_SQUARED = 2.5 * 2.5;
	private static final double PREFIX_RADIUS_ONE_END_SQUARED = 3.0 * 3.0;
	/**
	 * Built once at class load and shared by every search.
	 */
	private static final List<AngularOffset> ANGULAR_OFFSETS = createAngularOffsets();

	public record Pose(double yaw, double pitch, double zoom) {
		public Pose {
			if (!Double.isFinite(yaw) || !Double.isFinite(pitch)
					|| !Double.isFinite(zoom) || zoom <= 0.0) {
				throw new IllegalArgumentException("camera pose");
			}
		}
	}

	public enum SafetyTier {
		/** Confirmed clear by the buffered probe. */
		BUFFERED,
		/** Confirmed clear only by the hard probe. */
		HARD,
		/** No candidate was proven clear. */
		UNPROVEN;

		public boolean proven() {
			return this != UNPROVEN;
		}
	}

	public record Resolution(Pose pose, SafetyTier tier) {
		public Resolution {
			if (pose == null || tier == null) {
				throw new IllegalArgumentException("resolved pose");
			}
		}

		/**
		 * Maps a plain boolean to HARD or UNPROVEN; this form never produces BUFFERED.
		 */
		public Resolution(Pose pose, boolean proven) {
			this(pose, proven ? SafetyTier.HARD : SafetyTier.UNPROVEN);
		}

		public boolean proven() {
			return tier.proven();
		}
	}

	@FunctionalInterface
	public interface Probe {
		boolean safe(Pose pose);
	}

	public enum RouteClearance {
		SKIP(-1),
		RADIUS_0(0),
		RADIUS_1(1),
		RADIUS_2(2);

		private final int radius;

		RouteClearance(int radius) {
			this.radius = radius;
		}

		public boolean requiresProbe() {
			return this != SKIP;
		}

		/** SKIP reports -1; check {@link #requiresProbe()} before probing. */
		public int radius() {
			return radius;
		}
	}

	/** Monotone route-sampling state; the required clearance never decreases. */
	public record LeadingPrefixState(RouteClearance clearance) {
		public LeadingPrefixState {
			if (clearance == null) {
				throw new IllegalArgumentException("route clearance");
			}
		}

		public static LeadingPrefixState initial() {
			return new LeadingPrefixState(RouteClearance.SKIP);
		}

		public LeadingPrefixState advance(double squaredDistanceFromFocusEye) {
			if (!Double.isFinite(squaredDistanceFromFocusEye) || squaredDistanceFromFocusEye < 0.0) {
				throw new IllegalArgumentException("route sample distance");
			}
			RouteClearance required = clearanceAt(squaredDistanceFromFocusEye);
			// Comparing ordinals relies on the declaration order SKIP, RADIUS_0, RADIUS_1,
			// RADIUS_2; returning this when the new band is not stricter keeps the state monotone,
			// so a later sample nearer the eye cannot relax it.
			return required.ordinal() > clearance.ordinal() ? new LeadingPrefixState(required) : this;
		}

		private static RouteClearance clearanceAt(double squaredDistanceFromFocusEye) {
			if (squaredDistanceFromFocusEye < PREFIX_SKIP_DISTANCE_SQUARED) {
				return RouteClearance.SKIP;
			}
			if (squaredDistanceFromFocusEye < PREFIX_RADIUS_ZERO_END_SQUARED) {
				return RouteClearance.RADIUS_0;
			}
			if (squaredDistanceFromFocusEye < PREFIX_RADIUS_ONE_END_SQUARED) {
				return RouteClearance.RADIUS_1;
			}
			return RouteClearance.RADIUS_2;
		}
	}

	private record AngularOffset(double yaw, double pitch) {
		double distanceSquared() {
			return yaw * yaw + pitch * pitch;
		}
	}

	private static final class TieredSearch {
		private final Probe bufferedProbe;
		private final Probe hardProbe;
		private Pose firstHard;

		private TieredSearch(Probe bufferedProbe, Probe hardProbe) {
			this.bufferedProbe = bufferedProbe;
			this.hardProbe = hardProbe;
		}

		/**
		 * Used as the probe for the candidate search: it returns true only for buffered-clear
		 * candidates, so the search keeps going past hard-clear ones while the first hard-clear
		 * candidate is kept in firstHard. Once firstHard is set, the hard probe is not called
		 * again.
		 */
		private boolean bufferedOrRememberHard(Pose candidate) {
			if (bufferedProbe.safe(candidate)) {
				return true;
			}
			if (firstHard == null && hardProbe.safe(candidate)) {
				firstHard = candidate;
			}
			return false;
		}
	}

	private FluidSafeCameraPose() {
	}

	public static Pose resolve(
			Pose requested,
			double minPitch,
			double maxPitch,
			double minZoom,
			Probe safe
	) {
		return resolveWithStatus(requested, minPitch, maxPitch, minZoom, safe).pose();
	}

	public static Resolution resolveWithStatus(
			Pose requested,
			double minPitch,
			double maxPitch,
			double minZoom,
			Probe safe
	) {
		validateInputs(requested, minPitch, maxPitch, minZoom, safe);
		Pose resolved = firstMatchingCandidate(requested, minPitch, maxPitch, minZoom, safe);
		// With a single probe, a hit is labelled HARD; when nothing passes, the requested pose is
		// returned unchanged as UNPROVEN.
		return resolved != null
				? new Resolution(resolved, SafetyTier.HARD)
				: new Resolution(requested, SafetyTier.UNPROVEN);
	}

	/**
	 * Resolves the local neighbourhood in one pass, probing each candidate with the
	 * buffered probe and remembering the first candidate the hard probe accepts. The
	 * first buffered-clear pose wins; otherwise the first hard-clear pose is used.
	 */
	public static Resolution resolveWithStatus(
			Pose requested,
			double minPitch,
			double maxPitch,
			double minZoom,
			Probe bufferedClear,
			Probe hardClear
	) {
		validateInputs(requested, minPitch, maxPitch, minZoom, bufferedClear);
		if (hardClear == null) {
			throw new IllegalArgumentException("fluid-safe hard probe");
		}
		TieredSearch search = new TieredSearch(bufferedClear, hardClear);
		Pose buffered = firstMatchingCandidate(requested, minPitch, maxPitch, minZoom, search::bufferedOrRememberHard);
		if (buffered != null) {
			return new Resolution(buffered, SafetyTier.BUFFERED);
		}
		// firstHard is consulted only when no candidate was buffered-clear, and it is then the
		// earliest hard-clear candidate in search order.
		if (search.firstHard != null) {
			return new Resolution(search.firstHard, SafetyTier.HARD);
		}
		return new Resolution(requested, SafetyTier.UNPROVEN);
	}

	public static boolean shouldReplanSettled(
			boolean enabled,
			boolean mouseUpdating,
			boolean clearCameraInsideLiquid,
			boolean throttleElapsed,
			boolean requestedRouteSafe,
			boolean requestedBufferedSafe,
			boolean previousBufferedSafe,
			boolean sameTimestampSettledRetry
	) {
		// Precedence groups the last term as !requestedRouteSafe OR (previousBufferedSafe AND
		// !requestedBufferedSafe): replan when the requested route fails, or when the buffered
		// probe has just turned from safe to unsafe.
		return enabled
				&& !mouseUpdating
				&& !clearCameraInsideLiquid
				&& throttleElapsed
				&& !sameTimestampSettledRetry
				&& (!requestedRouteSafe || previousBufferedSafe && !requestedBufferedSafe);
	}

	/** Rechecks an active motion when a probe and a route checkpoint are both due. */
	public static boolean shouldRevalidateActiveMotion(
			boolean enabled,
			boolean motionActive,
			boolean playerSubmerged,
			boolean probeDue,
			boolean routeCheckpointDue,
			boolean unchangedUnprovenFallback
	) {
		return enabled
				&& motionActive
				&& !playerSubmerged
				&& probeDue
				&& routeCheckpointDue
				&& !unchangedUnprovenFallback;
	}

	public static boolean shouldSuppressRetry(SafetyTier previousTier, boolean routeUnchanged) {
		if (previousTier == null) {
			throw new IllegalArgumentException("safety tier");
		}
		// Only an unproven previous result on an unchanged route suppresses the retry; a proven
		// tier or a changed route always allows it.
		return previousTier == SafetyTier.UNPROVEN && routeUnchanged;
	}

	/**
	 * Buffered output never supersedes an active translation. Hard output supersedes only
	 * a buffered destination whose buffered probe changed, and unproven output supersedes
	 * unless the destination was already unproven with an unchanged hard probe.
	 */
	public static boolean shouldSupersedeTranslatedMotion(
			SafetyTier activeDestinationTier,
			SafetyTier translatedTier,
			boolean hardProbeUnchanged
	) {
		// Passing false for bufferedProbeUnchanged means a HARD result here always supersedes a
		// BUFFERED active destination.
		return shouldSupersedeTranslatedMotion(
				activeDestinationTier, translatedTier, hardProbeUnchanged, false);
	}

	public static boolean shouldSupersedeTranslatedMotion(
			SafetyTier activeDestinationTier,
			SafetyTier translatedTier,
			boolean hardProbeUnchanged,
			boolean bufferedProbeUnchanged
	) {
		if (activeDestinationTier == null || translatedTier == null) {
			throw new IllegalArgumentException("translated motion tier");
		}
		if (translatedTier == SafetyTier.BUFFERED) {
			return false;
		}
		if (translatedTier == SafetyTier.HARD) {
			return activeDestinationTier == SafetyTier.BUFFERED && !bufferedProbeUnchanged;
		}
		// The remaining case is UNPROVEN output: it supersedes a BUFFERED or HARD destination
		// regardless, and supersedes an UNPROVEN one only when the hard probe changed.
		return activeDestinationTier != SafetyTier.UNPROVEN || !hardProbeUnchanged;
	}

	@Deprecated(forRemoval = false)
	public static boolean shouldCheckRouteSample(double squaredEyeToFocus) {
		// True exactly when a LeadingPrefixState would leave SKIP at this distance; NaN and
		// infinite inputs return false.
		return Double.isFinite(squaredEyeToFocus)
				&& squaredEyeToFocus >= PREFIX_SKIP_DISTANCE_SQUARED;
	}

	public static boolean shouldRestoreRequested(
			boolean throttleElapsed,
			boolean resolvedWithinBuffer,
			boolean requestedRouteSafe
	) {
		return throttleElapsed && resolvedWithinBuffer && requestedRouteSafe;
	}

	private static void validateInputs(Pose requested, double minPitch, double maxPitch, double minZoom, Probe safe) {
		// minPitch equal to maxPitch is accepted and limits angular candidates to yaw-only
		// offsets.
		if (requested == null || safe == null || !Double.isFinite(minPitch)
				|| !Double.isFinite(maxPitch) || !Double.isFinite(minZoom)
				|| minPitch > maxPitch || minZoom <= 0.0) {
			throw new IllegalArgumentException("fluid-safe camera inputs");
		}
	}

	private static Pose firstMatchingCandidate(
			Pose requested,
			double minPitch,
			double maxPitch,
			double minZoom,
			Probe safe
	) {
		if (safe.safe(requested)) {
			return requested;
		}

		// Offsets that push pitch outside the closed range are skipped; yaw is neither wrapped nor
		// bounded.
		for (AngularOffset offset : ANGULAR_OFFSETS) {
			double pitch = requested.pitch() + offset.pitch();
			if (pitch < minPitch || pitch > maxPitch) {
				continue;
			}
			Pose candidate = new Pose(requested.yaw() + offset.yaw(), pitch, requested.zoom());
			if (safe.safe(candidate)) {
				return candidate;
			}
		}

		// The floor is the largest of minZoom, zoom minus 12, and 75% of zoom. Example: zoom 10
		// and minZoom 4 give max(4, -2, 7.5) = 7.5, so the ten candidates 9.75, 9.5, down to 7.5
		// are tried.
		double zoomFloor = Math.max(minZoom, Math.max(requested.zoom() - MAX_ZOOM_TRIM,
				requested.zoom() * MIN_RETAINED_ZOOM_FRACTION));
		// The 1e-9 slack keeps the floor from being skipped through accumulated subtraction error,
		// and Math.max clamps a step that lands just below it; yaw and pitch keep their requested
		// values while zoom is trimmed.
		for (double zoom = requested.zoom() - ZOOM_STEP; zoom >= zoomFloor - 1e-9; zoom -= ZOOM_STEP) {
			Pose candidate = new Pose(requested.yaw(), requested.pitch(), Math.max(zoom, zoomFloor));
			if (safe.safe(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private static List<AngularOffset> createAngularOffsets() {
		// 8 / 0.5 gives 16 steps each way, a 33 by 33 grid minus the centre, so 1088 offsets.
		int steps = (int) Math.round(MAX_ANGLE_DELTA / ANGLE_STEP);
		ArrayList<AngularOffset> offsets = new ArrayList<>((steps * 2 + 1) * (steps * 2 + 1) - 1);
		for (int py = -steps; py <= steps; py++) {
			for (int yy = -steps; yy <= steps; yy++) {
				if (py == 0 && yy == 0) {
					continue;
				}
				// Integer step counters avoid accumulating floating-point error.
				offsets.add(new AngularOffset(yy * ANGLE_STEP, py * ANGLE_STEP));
			}
		}
		// Offsets at equal distance are ordered by non-negative pitch first, then smaller absolute
		// yaw, then higher pitch, then lower yaw, which gives a fully deterministic search order.
		offsets.sort(Comparator
				.comparingDouble(AngularOffset::distanceSquared)
				.thenComparingInt(offset -> offset.pitch() >= 0.0 ? 0 : 1)
				.thenComparingDouble(offset -> Math.abs(offset.yaw()))
				.thenComparing(Comparator.comparingDouble(AngularOffset::pitch).reversed())
				.thenComparingDouble(AngularOffset::yaw));
		return List.copyOf(offsets);
	}
}
