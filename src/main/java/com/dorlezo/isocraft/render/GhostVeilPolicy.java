package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.compat.IrisShaderState;

public final class GhostVeilPolicy {
	private GhostVeilPolicy() {
	}

	/**
	 * Full operation requires the shader state to permit vanilla material effects.
	 */
	public static boolean operational(IrisShaderState state) {
		return state.allowsVanillaMaterialEffects();
	}

	/**
	 * When shader risk is present, the tree aperture falls back to carving meshes only.
	 */
	public static boolean meshOnlyTreeAperture(IrisShaderState state) {
		return state.shaderRiskPresent();
	}

	public static boolean treeApertureOperational(IrisShaderState state) {
		return operational(state) || meshOnlyTreeAperture(state);
	}

	/**
	 * In mesh-only mode only tree material may be carved; with full operation any material may be.
	 */
	public static boolean allowsTrackedMeshCarve(IrisShaderState state, boolean treeMaterial) {
		return operational(state) || (meshOnlyTreeAperture(state) && treeMaterial);
	}

	/**
	 * Leaves and logs always count as tree material; snow only counts when it was
	 * tracked as leaves and is still supported by current leaves.
	 */
	public static boolean isCurrentTreeMaterial(boolean currentLeaves, boolean currentLogs,
			boolean trackedAsLeaves, boolean currentSnow, boolean supportedByCurrentLeaves) {
		// Snow needs all three conditions so a snow layer left after its leaves are gone is no
		// longer treated as tree material.
		return currentLeaves
				|| currentLogs
				|| (trackedAsLeaves && currentSnow && supportedByCurrentLeaves);
	}
}
