/*
 * Draws the floor-awareness HUD layer: a centred floor label, and a pulsing double chevron over
 * the entry cell of the nearest upward and the nearest downward floor access. render gates
 * everything on config, an enabled camera and a reveal snapshot whose mask is the one currently
 * shown. It then passes the label to renderFloorLabel and each access to renderAccess, which
 * projects, culls and fades it before drawChevron and drawLine paint it from filled rectangles.
 */
package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.config.IsoConfig;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.occlusion.FloorAccess;
import com.dorlezo.isocraft.occlusion.FloorAccessDirection;
import com.dorlezo.isocraft.occlusion.FloorAccessSelector;
import com.dorlezo.isocraft.occlusion.FloorSnapshot;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.RevealSnapshot;
import com.dorlezo.isocraft.occlusion.VisMask;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * The normal-play affordance for floor layers reveal has discovered.
 *
 * <p>When the current floor level is known it is labelled at the top of the screen.
 * The nearest visible upward and downward floor accesses are marked with pulsing
 * double chevrons that fade out with distance.
 */
@Environment(EnvType.CLIENT)
public final class IsoFloorAccessIndicator {
	private IsoFloorAccessIndicator() {
	}

	/**
	 * Chevrons keep full strength up to 5 blocks away and fade linearly to nothing at 18; at 11.5
	 * blocks the scale is (11.5 - 5) / 13 = 0.5.
	 */
	private static final double FULL_ALPHA_DISTANCE = 5.0;
	private static final double MAX_DISTANCE = 18.0;
	private static final int UP_RGB = 0x66E0FF;
	private static final int DOWN_RGB = 0xF0C66A;
	private static final int FLOOR_LABEL_RGB = 0xF4E1A6;

	public static void render(class_332 context, class_310 client) {
		if (client == null || client.field_1724 == null || client.field_1687 == null
				|| client.field_1773 == null) {
			return;
		}
		IsoConfig cfg = IsoConfigs.get();
		if (!cfg.reveal().enabled() || !cfg.reveal().floorAwarenessOn()) return;
		CameraController cam = IsoCamera.controller();
		if (cam == null || !cam.isEnabled()) return;
		RevealSnapshot reveal = IsoOcclusion.producer().snapshot();
		VisMask visible = IsoOcclusion.shownMask();
		// Identity check: markers are drawn only when the mask on screen is the exact mask this
		// snapshot carries, so accesses from one snapshot are never tested against another
		// snapshot's mask.
		if (visible == null || visible != reveal.mask()) return;
		FloorSnapshot floor = reveal.floor();
		if (!floor.active()) return;
		int sw = context.method_51421();
		int sh = context.method_51443();
		if (floor.levelKnown()) renderFloorLabel(context, client, floor, sw);
		// The floor label has already been drawn, so turning off interaction prompts hides only
		// the chevrons.
		if (!cfg.ui().interactionPrompts() || floor.accesses().isEmpty()) return;
		net.minecraft.class_243 player = client.field_1724.method_73189();
		double time = System.nanoTime() / 1_000_000_000.0;
		// Either result may be null when no access points that way; renderAccess returns early on
		// null.
		FloorAccess up = FloorAccessSelector.nearest(floor.accesses(), FloorAccessDirection.UP,
				player.field_1352, player.field_1351, player.field_1350);
		FloorAccess down = FloorAccessSelector.nearest(floor.accesses(), FloorAccessDirection.DOWN,
				player.field_1352, player.field_1351, player.field_1350);
		renderAccess(context, client, cam, visible, up, player, sw, sh, time);
		renderAccess(context, client, cam, visible, down, player, sw, sh, time);
	}

	private static void renderFloorLabel(class_332 context, class_310 client,
			FloorSnapshot floor, int sw) {
		net.minecraft.class_2561 label = net.minecraft.class_2561.method_43469(
				"isocraft.floor.label", floor.level().current(), floor.level().total());
		int cx = sw / 2;
		int y = 8;
		int width = client.field_1772.method_27525(label);
		// Rounding up makes an odd-width label get the full padding on both sides; the backdrop
		// extends 5 px past the text horizontally and 3 px vertically.
		int halfWidth = (width + 1) / 2;
		context.method_25294(cx - halfWidth - 5, y - 3, cx + halfWidth + 5,
				y + client.field_1772.field_2000 + 3, 0xA0000000);
		context.method_27534(client.field_1772, label, cx, y, 0xFF000000 | FLOOR_LABEL_RGB);
	}

	private static void renderAccess(class_332 context, class_310 client, CameraController cam,
			VisMask visible, FloorAccess access, net.minecraft.class_243 player, int sw, int sh,
			double time) {
		if (access == null) return;
		int x = net.minecraft.class_2338.method_10061(access.entryCell());
		int y = net.minecraft.class_2338.method_10071(access.entryCell());
		int z = net.minecraft.class_2338.method_10083(access.entryCell());
		// Cells the reveal mask currently hides get no marker, even if they are within range.
		if (!visible.test(x, y, z)) return;
		// The centre of the entry cell, raised 0.62 blocks, is both the distance target and the
		// projection anchor.
		net.minecraft.class_243 point = new net.minecraft.class_243(x + 0.5, y + 0.62, z + 0.5);
		double distance = player.method_1022(point);
		if (distance > MAX_DISTANCE) return;
		float[] projected = IsoContextCursor.projectPoint(client, cam, point);
		if (projected == null) return;
		int cx = Math.round(projected[0]);
		int cy = Math.round(projected[1]) - 5;
		// Margins of 6 px across and 9 px down keep the whole glyph on screen: 5 px either side of
		// cx plus stroke and shadow, and roughly 3 px above to 8 px below cy, or the mirror image
		// of that for down.
		if (cx < 6 || cy < 9 || cx >= sw - 6 || cy >= sh - 9) return;
		float distanceScale = 1f - (float) net.minecraft.class_3532.method_15350(
				(distance - FULL_ALPHA_DISTANCE) / (MAX_DISTANCE - FULL_ALPHA_DISTANCE), 0, 1);
		// Pulse ranges from 0.76 to 1.0; the phase comes from the low five bits of the entry cell,
		// so separate accesses do not pulse in step.
		float pulse = 0.88f + 0.12f * (float) Math.sin(time * 3.2 + (access.entryCell() & 31) * 0.31);
		// Peak alpha is 224, so at 11.5 blocks with pulse 1 the result is 112.
		int alpha = Math.round(0xE0 * distanceScale * pulse);
		// Faint chevrons are skipped rather than drawn with a near-zero alpha byte.
		if (alpha < 8) return;
		int rgb = access.direction() == FloorAccessDirection.UP ? UP_RGB : DOWN_RGB;
		drawDoubleChevron(context, cx, cy, access.direction(), alpha, rgb);
	}

	private static void drawDoubleChevron(class_332 context, int cx, int cy,
			FloorAccessDirection direction, int alpha, int rgb) {
		// A step of -1 for up moves each chevron's base above its shoulders, so it points up; the
		// second chevron is offset 5 px in the same direction.
		int step = direction == FloorAccessDirection.UP ? -1 : 1;
		// The shadow is black at 72% of the stroke alpha, drawn 1 px down-right and one pixel
		// thicker, beneath the coloured stroke.
		int shadow = Math.round(alpha * 0.72f) << 24;
		int stroke = (alpha << 24) | rgb;
		drawChevron(context, cx + 1, cy + 1, step, shadow, 3);
		drawChevron(context, cx, cy, step, stroke, 2);
	}

	private static void drawChevron(class_332 context, int cx, int cy, int step, int color,
			int thickness) {
		for (int i = 0; i < 2; i++) {
			// For up at cy=100: tip 100, shoulders 102, base 97; the second chevron has tip 95,
			// shoulders 97, base 92.
			int tip = cy - step * i * 5;
			int shoulders = tip - step * 2;
			int base = tip + step * 3;
			drawLine(context, cx - 5, shoulders, cx, base, color, thickness);
			drawLine(context, cx, base, cx + 5, shoulders, color, thickness);
		}
	}

	private static void drawLine(class_332 context, int x0, int y0, int x1, int y1, int color,
			int thickness) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		// Steps along the longer axis so consecutive samples are at most 1 px apart, and places a
		// square at each rounded point.
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i <= steps; i++) {
			float fraction = steps == 0 ? 0 : i / (float) steps;
			int x = Math.round(x0 + dx * fraction);
			int y = Math.round(y0 + dy * fraction);
			// Thickness 3 gives 1 px before and after the point; thickness 2 gives 0 before and 1
			// after.
			int before = (thickness - 1) / 2;
			int after = thickness / 2;
			context.method_25294(x - before, y - before, x + after + 1, y + after + 1, color);
		}
	}
}
