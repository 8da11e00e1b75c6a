/*
 * Draws a translucent, pulsing copy of the block that IsoBridgeAssist currently suggests, once per
 * frame, from the BEFORE_TRANSLUCENT world event that register hooks up. Each draw reads the
 * suggested position and state, collects the block's model parts using a random source seeded from
 * that state and position, and renders them through an AlphaForcingVertexConsumer whose alpha
 * oscillates over time. RANDOM and PARTS are shared across frames, so draw reseeds and clears them
 * before each use.
 */
package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.input.IsoBridgeAssist;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_10889;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;

/**
 * Ghost (translucent pulsing) preview of the block suggested by {@link IsoBridgeAssist}.
 * Rendered through Fabric's world event (BEFORE_TRANSLUCENT), camera-relative — pulsing
 * alpha via {@link AlphaForcingVertexConsumer}. Only shown in iso mode.
 */
@Environment(EnvType.CLIENT)
public final class IsoBridgeGhost {
	private IsoBridgeGhost() {
	}

	private static final class_5819 RANDOM = class_5819.method_43047();
	private static final List<class_10889> PARTS = new ArrayList<>();

	public static void register() {
		// Each call adds another listener, so this is meant to run once at client setup.
		WorldRenderEvents.BEFORE_TRANSLUCENT.register(IsoBridgeGhost::draw);
	}

	private static void draw(WorldRenderContext ctx) {
		class_2338 pos = IsoBridgeAssist.ghostPos();
		class_2680 state = IsoBridgeAssist.ghostState();
		if (pos == null || state == null) return;
		class_310 mc = class_310.method_1551();
		CameraController cam = IsoCamera.controller();
		// A transition below 0.5 means the camera is nearer vanilla than iso, so the ghost
		// disappears halfway through the blend back.
		if (mc.field_1687 == null || cam == null || cam.transition() < 0.5f) return;
		if (state.method_26217() != class_2464.field_11458) return; // only model-rendered blocks

		// Alpha swings between 0.29 and 0.55 with a period of about 1.4 s, which is a byte range
		// of 74 to 140 after the rounding below.
		final float alpha = (float) (0.42 + 0.13 * Math.sin(System.nanoTime() / 1e9 * 4.5));
		class_776 brm = mc.method_1541();
		class_4588 base = ctx.consumers().method_73477(class_12249.method_75977());
		AlphaForcingVertexConsumer translucent = new AlphaForcingVertexConsumer(base);
		translucent.setAlpha(Math.round(alpha * 255f));

		// Seeding from the state and position picks the same model parts every frame for a given
		// spot, so the ghost does not flicker between variants.
		RANDOM.method_43052(state.method_26190(pos));
		PARTS.clear();
		brm.method_3349(state).method_68513(RANDOM, PARTS);

		class_243 cpos = mc.field_1773.method_19418().method_71156();
		class_4587 matrices = ctx.matrices();
		matrices.method_22903();
		// Block coordinates minus camera position, because the context matrices are
		// camera-relative; pushing first and popping after leaves the stack unchanged for later
		// handlers.
		matrices.method_22904(pos.method_10263() - cpos.field_1352, pos.method_10264() - cpos.field_1351,
				pos.method_10260() - cpos.field_1350);
		brm.method_3355(state, pos, mc.field_1687, matrices, translucent, true, PARTS);
		matrices.method_22909();
	}
}
