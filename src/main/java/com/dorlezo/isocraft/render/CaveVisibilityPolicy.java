package com.dorlezo.isocraft.render;

/**
 * Shared intensity policy for the dusk/night/cave local-light "halo" used by
 * the isometric renderers.
 *
 * <p>The strength is derived continuously from its inputs instead of being
 * switched on by a threshold, so small changes in the sampled light only cause
 * small changes in the halo.
 */
public final class CaveVisibilityPolicy {

	/** Ceiling on the halo strength. */
	private static final float MAX_STRENGTH = 0.26f;
	/** Block light at/above which no halo is applied. */
	private static final float BLOCK_LIGHT_CUTOFF = 12f;
	/** Lower clamp for the configured scan radius. */
	private static final float MIN_SCAN_RADIUS = 8f;
	/** Upper clamp for the configured scan radius. */
	private static final float MAX_SCAN_RADIUS = 22f;
	/** Margin added on top of the clamped scan radius. */
	private static final float ROOM_LIGHT_MARGIN = 6f;

	private CaveVisibilityPolicy() {
	}

	/**
	 * Halo intensity in {@code [0, MAX_STRENGTH]}.
	 *
	 * @param isoTransition   IsoCamera transition, 0 = vanilla, 1 = iso.
	 * @param ambientDarkness ambient darkness, normalised against 11.
	 * @param skyLight        sky brightness 0..15.
	 * @param blockLight      block brightness 0..15.
	 */
	public static float haloStrength(float isoTransition, int ambientDarkness, int skyLight, int blockLight) {
		// Scales the whole result, so a camera at 0 transition (vanilla) always yields zero halo
		// regardless of light.
		float iso = clamp01(isoTransition);
		float dusk = clamp01(ambientDarkness / 11f);
		float caveness = clamp01((15 - skyLight) / 15f);
		// Falls linearly from 1 at block light 0 to 0 at block light 12; light 6 gives a gate of
		// 0.5.
		float blockGate = 1f - clamp01(blockLight / BLOCK_LIGHT_CUTOFF);
		// Takes the stronger of dusk and cave darkness rather than summing, so the product never
		// exceeds MAX_STRENGTH. Example: sky 0, block 6, iso 1 gives 1 * 0.5 * 0.26 = 0.13.
		return Math.max(dusk, caveness) * blockGate * MAX_STRENGTH * iso;
	}

	/**
	 * Scan radius in blocks: the configured radius clamped to a sane range,
	 * widened by a margin.
	 */
	public static float haloRadius(int configuredScanRadius) {
		// Configured 4 becomes 8 and 30 becomes 22, so the result always lies in 14..28 blocks.
		float base = Math.max(MIN_SCAN_RADIUS, Math.min(MAX_SCAN_RADIUS, configuredScanRadius));
		return base + ROOM_LIGHT_MARGIN;
	}

	private static float clamp01(float value) {
		return Math.max(0f, Math.min(1f, value));
	}
}
