package com.dorlezo.isocraft.occlusion;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Decides whether a hidden room block can affect the camera's visible frustum.
 *
 * <p>The frustum planes are defined by the orthonormal viewing basis and the
 * configured field of view. A voxel is selected only when its bounded cube
 * overlaps those planes, so a block behind the camera is excluded. A
 * conservative two-pose sweep reinserts blocks that can enter the view while
 * moving between the poses; it never removes the per-frame test.</p>
 */
public final class StageViewFrustum {
	/** The camera never renders at or inside this depth. */
	private static final double NEAR_DEPTH = 0.05D;
	/** A unit cube's center-to-corner distance. */
	private static final double VOXEL_RADIUS = Math.sqrt(3.0D) * 0.5D;
	/** Bounds interpolation error through linear camera motion. */
	private static final double MAX_LINEAR_SAMPLE_STEP = 1.0D;
	/** Bounds interpolation error when yaw or pitch changes. */
	private static final double MAX_ANGULAR_SAMPLE_STEP = 3.0D;
	/**
	 * Caps per-block work; a long jump or spin is covered by sweep padding growing per step
	 * instead.
	 */
	private static final int MAX_SWEEP_STEPS = 64;

	/** A camera frame: position, rotation in degrees, field of view, aspect and far depth. */
	public record Pose(
			double x,
			double y,
			double z,
			double yaw,
			double pitch,
			double verticalFov,
			double aspect,
			double maxDepth) {
		public Pose {
			// A field of view of 179 or more would make tan of half the angle explode, and
			// maxDepth must exceed the near plane or nothing is selectable.
			if (!finite(x, y, z) || !Double.isFinite(yaw) || !Double.isFinite(pitch)
					|| !Double.isFinite(verticalFov) || verticalFov <= 0.0D || verticalFov >= 179.0D
					|| !Double.isFinite(aspect) || aspect <= 0.0D
					|| !Double.isFinite(maxDepth) || maxDepth <= NEAR_DEPTH) {
				throw new IllegalArgumentException("stage view pose");
			}
		}
	}

	private StageViewFrustum() {}

	/**
	 * Selects every candidate that the camera can see during either captured
	 * pose or while moving linearly between them.
	 */
	public static LongSet select(LongSet candidates, Pose start, Pose end) {
		if (candidates == null || start == null || end == null) {
			throw new IllegalArgumentException("stage view selection");
		}
		if (candidates.isEmpty()) {
			return candidates;
		}
		int steps = sweepSteps(start, end);
		// Yaw is wrapped so 350 to 10 degrees sweeps 20 degrees through zero, not 340 back.
		double yawDelta = wrapDegrees(end.yaw - start.yaw);
		// Taking the wider of each setting makes the sampled frustum contain both poses' frusta.
		double fov = Math.max(start.verticalFov, end.verticalFov);
		double aspect = Math.max(start.aspect, end.aspect);
		double maxDepth = Math.max(start.maxDepth, end.maxDepth);
		double dx = end.x - start.x;
		double dy = end.y - start.y;
		double dz = end.z - start.z;
		double linearPerStep = Math.sqrt(dx * dx + dy * dy + dz * dz) / steps;
		double angularDegrees = Math.max(Math.abs(yawDelta), Math.abs(end.pitch - start.pitch));
		double angularPerStep = Math.toRadians(angularDegrees / steps);
		// Pads each sample by the distance the camera moves between samples plus the arc a far
		// point swings through. Example: 2 steps over 90 degrees gives 45 degrees per step, so
		// maxDepth 100 adds about 70.7.
		double sweepPadding = linearPerStep
				+ maxDepth * Math.sin(Math.min(Math.PI * 0.5D, angularPerStep));
		LongOpenHashSet selected = new LongOpenHashSet();

		for (LongIterator iterator = candidates.iterator(); iterator.hasNext();) {
			long packed = iterator.nextLong();
			double bx = unpackX(packed) + 0.5D;
			double by = unpackY(packed) + 0.5D;
			double bz = unpackZ(packed) + 0.5D;
			for (int i = 0; i <= steps; i++) {
				double t = (double) i / steps;
				if (intersects(
						lerp(start.x, end.x, t),
						lerp(start.y, end.y, t),
						lerp(start.z, end.z, t),
						start.yaw + yawDelta * t,
						lerp(start.pitch, end.pitch, t),
						fov,
						aspect,
						maxDepth,
						sweepPadding,
						bx,
						by,
						bz)) {
					selected.add(packed);
					break;
				}
			}
		}
		// Returns the caller's set itself when every candidate was kept, so identity shows no
		// filtering happened.
		if (selected.size() == candidates.size()) {
			return candidates;
		}
		return selected.isEmpty() ? LongSets.EMPTY_SET : LongSets.unmodifiable(selected);
	}

	/**
	 * Unites the required blocks with the visible candidates, returning
	 * {@code required} itself when the selection adds nothing.
	 */
	public static LongSet selectWithRequired(
			LongSet required,
			LongSet candidates,
			Pose start,
			Pose end) {
		if (required == null) {
			throw new IllegalArgumentException("required stage blocks");
		}
		LongSet selected = select(candidates, start, end);
		// Returns the required set itself when the visible blocks add nothing new.
		if (selected.isEmpty() || required.containsAll(selected)) {
			return required;
		}
		LongOpenHashSet result = new LongOpenHashSet(required);
		result.addAll(selected);
		return LongSets.unmodifiable(result);
	}

	/**
	 * Tests one block center against a single pose without sweep padding.
	 */
	public static boolean intersects(Pose pose, double blockCenterX, double blockCenterY, double blockCenterZ) {
		if (pose == null || !finite(blockCenterX, blockCenterY, blockCenterZ)) {
			throw new IllegalArgumentException("stage view block");
		}
		return intersects(pose.x, pose.y, pose.z, pose.yaw, pose.pitch, pose.verticalFov,
				pose.aspect, pose.maxDepth, 0.0D, blockCenterX, blockCenterY, blockCenterZ);
	}

	private static boolean intersects(
			double cameraX,
			double cameraY,
			double cameraZ,
			double yawDegrees,
			double pitchDegrees,
			double verticalFov,
			double aspect,
			double maxDepth,
			double sweepPadding,
			double blockX,
			double blockY,
			double blockZ) {
		double yaw = Math.toRadians(yawDegrees);
		double pitch = Math.toRadians(pitchDegrees);
		double sinYaw = Math.sin(yaw);
		double cosYaw = Math.cos(yaw);
		double sinPitch = Math.sin(pitch);
		double cosPitch = Math.cos(pitch);

		// Minecraft's forward vector. Right and up are its orthonormal sides.
		double forwardX = -sinYaw * cosPitch;
		double forwardY = -sinPitch;
		double forwardZ = cosYaw * cosPitch;
		double rightX = cosYaw;
		double rightZ = sinYaw;
		double upX = -sinYaw * sinPitch;
		double upY = cosPitch;
		double upZ = cosYaw * sinPitch;

		double dx = blockX - cameraX;
		double dy = blockY - cameraY;
		double dz = blockZ - cameraZ;
		double depth = dx * forwardX + dy * forwardY + dz * forwardZ;
		// Bounding the cube by a sphere makes the test conservative: it may keep a block just
		// outside, never drop one inside.
		double supportRadius = VOXEL_RADIUS + Math.max(0.0D, sweepPadding);
		// The padded sphere must reach past the near plane and start before the far depth.
		if (depth + supportRadius < NEAR_DEPTH || depth - supportRadius > maxDepth) {
			return false;
		}

		double side = Math.abs(dx * rightX + dz * rightZ);
		double vertical = Math.abs(dx * upX + dy * upY + dz * upZ);

		// Widen each half-extent by the support radius measured perpendicular
		// to the slanted side plane, so the padded cube cannot poke past it.
		double projectedDepth = Math.max(NEAR_DEPTH, depth);
		double verticalSlope = Math.tan(Math.toRadians(verticalFov * 0.5D));
		double horizontalSlope = verticalSlope * aspect;
		double verticalRadius = projectedDepth * verticalSlope
				+ supportRadius * Math.sqrt(1.0D + verticalSlope * verticalSlope);
		double horizontalRadius = projectedDepth * horizontalSlope
				+ supportRadius * Math.sqrt(1.0D + horizontalSlope * horizontalSlope);
		return side <= horizontalRadius && vertical <= verticalRadius;
	}

	private static int sweepSteps(Pose start, Pose end) {
		double dx = end.x - start.x;
		double dy = end.y - start.y;
		double dz = end.z - start.z;
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		double yaw = Math.abs(wrapDegrees(end.yaw - start.yaw));
		double pitch = Math.abs(end.pitch - start.pitch);
		int stepsForDistance = (int) Math.ceil(distance / MAX_LINEAR_SAMPLE_STEP);
		int stepsForRotation = (int) Math.ceil(Math.max(yaw, pitch) / MAX_ANGULAR_SAMPLE_STEP);
		// At least one step, so a pose with no movement still tests both endpoints.
		return Math.min(MAX_SWEEP_STEPS, Math.max(1, Math.max(stepsForDistance, stepsForRotation)));
	}

	private static int unpackX(long packed) {
		return (int) (packed >> 38);
	}

	private static int unpackY(long packed) {
		return (int) (packed << 52 >> 52);
	}

	private static int unpackZ(long packed) {
		return (int) (packed << 26 >> 38);
	}

	private static double wrapDegrees(double degrees) {
		// Java's remainder keeps the sign, so both corrections are needed to land in [-180, 180).
		double wrapped = degrees % 360.0D;
		if (wrapped >= 180.0D) {
			wrapped -= 360.0D;
		}
		if (wrapped < -180.0D) {
			wrapped += 360.0D;
		}
		return wrapped;
	}

	private static double lerp(double start, double end, double amount) {
		return start + (end - start) * amount;
	}

	private static boolean finite(double x, double y, double z) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}
}
