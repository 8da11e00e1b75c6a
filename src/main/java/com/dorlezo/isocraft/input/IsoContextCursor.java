package com.dorlezo.isocraft.input;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.config.IsoConfigs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1646;
import net.minecraft.class_2199;
import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2260;
import net.minecraft.class_2269;
import net.minecraft.class_2281;
import net.minecraft.class_2304;
import net.minecraft.class_2323;
import net.minecraft.class_2331;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2363;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2401;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2533;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3708;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_3989;
import net.minecraft.class_4184;
import net.minecraft.class_7298;
import net.minecraft.class_8836;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * The context cursor: reads the crosshair's hit result each frame, classifies the aim point into a
 * {@link Mode}, and draws a state-tinted cursor plus a "[key] verb" prompt projected above the hit.
 * It only observes the existing hit result; it never raycasts itself. Interactable blocks and the
 * build ghost position also get a projected wireframe outline.
 */
@Environment(EnvType.CLIENT)
public final class IsoContextCursor {
	/** What a click here would do. */
	@Environment(EnvType.CLIENT)
	public enum Mode {
		/** Empty space -- click walks here. */
		WALK(0xFFFFFFFF),
		/** A solid block -- hold to mine it. */
		MINE(0xFFE8E8E8),
		/** An interactable block or entity -- a click uses it. */
		INTERACT(0xFFFFD75A),
		/** A living entity that is not interactable -- a click attacks it. */
		ATTACK(0xFFFF5555),
		/** Empty space with a valid placement -- the build preview. */
		BUILD(0xFF7BE87B);

		/** ARGB tint for the base cursor and the outline highlight. */
		public final int color;

		Mode(int color) {
			this.color = color;
		}
	}

	private static Mode mode = Mode.WALK;
	private static class_1297 hoveredEntity;
	/** 0..1 breathing pulse driving the interact glow. */
	private static float pulse;

	private IsoContextCursor() {
	}

	/** The mode classified for the last rendered frame; read-only for the input layer. */
	public static Mode mode() {
		return mode;
	}

	/** The entity under the aim point last frame, or null. */
	public static class_1297 hoveredEntity() {
		return hoveredEntity;
	}

	/** Per-frame HUD pass: classify the aim, then draw the tinted cursor, the mode decoration, any
	    vertical-reach chevron, and the prompt / outline at the hit. */
	public static void render(class_332 ctx, CameraController controller) {
		class_310 mc = class_310.method_1551();
		// Classification runs before any drawing, because mode, hoveredEntity and the outline
		// colour all read this frame's result.
		classify(mc);
		// The phase is wall-clock time at 5 rad/s, so one breath takes about 1.26 s whatever the
		// frame rate. Range is 0..1, so Math.round(pulse) adds 0 or 1 pixel to the decorations
		// below.
		pulse = (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 1_000_000_000.0 * 5.0));

		// The cursor sprite is drawn at integer pixels to keep it crisp.
		IsoCursor cursor = controller.cursor();
		int cx = (int) Math.round(cursor.x());
		int cy = (int) Math.round(cursor.y());

		drawCursorBase(ctx, cx, cy, mode.color);
		// An active vertical reach is always shown, regardless of the classified mode.
		switch (IsoTargeting.verticalInteractionMode()) {
			case UP -> drawVerticalChevron(ctx, cx, cy, -1, 0xFF66E0FF);
			case DOWN -> drawVerticalChevron(ctx, cx, cy, 1, 0xFF66E0FF);
			case NONE -> {
			}
		}
		switch (mode) {
			case MINE -> drawSideBrackets(ctx, cx, cy, 6, mode.color);
			case INTERACT -> drawDiamond(ctx, cx, cy, 6 + Math.round(pulse), mode.color);
			case ATTACK -> drawCorners(ctx, cx, cy, 7 + Math.round(pulse), 3, mode.color);
			// BUILD reuses compact corner brackets.
			case BUILD -> drawCorners(ctx, cx, cy, 6, 2, mode.color);
			case WALK -> {}
		}

		// INTERACT: outline and prompt a hit block, or prompt above a hovered entity.
		if (mode == Mode.INTERACT) {
			boolean prompts = IsoConfigs.get().ui().interactionPrompts();
			// Only a real block hit is outlined; a MISS result falls through to the hovered-entity
			// branch, which classify has already left null.
			if (mc.field_1765 instanceof class_3965 bh && bh.method_17783() == class_239.class_240.field_1332) {
				drawBlockOutline(ctx, mc, controller, bh.method_17777());
				if (prompts) {
					// The prompt anchor sits at the block's horizontal centre, 0.15 above its top
					// face, so the chip clears the outline.
					class_243 hit = new class_243(bh.method_17777().method_10263() + 0.5, bh.method_17777().method_10264() + 1.15,
							bh.method_17777().method_10260() + 0.5);
					drawPrompt(ctx, mc, controller, hit, blockVerb(mc.field_1687.method_8320(bh.method_17777()).method_26204()));
				}
			} else if (hoveredEntity != null && prompts) {
				// The prompt is anchored 0.35 above the entity's bounding-box height, measured up
				// from the position this call returns.
				class_243 hit = hoveredEntity.method_73189().method_1031(0, hoveredEntity.method_5829().method_17940() + 0.35, 0);
				drawPrompt(ctx, mc, controller, hit, entityVerb(hoveredEntity));
			}
		}

		// BUILD shows a ghost outline plus "place" at the ghost position.
		if (mode == Mode.BUILD && IsoBridgeAssist.ghostPos() != null) {
			class_2338 g = IsoBridgeAssist.ghostPos();
			drawBlockOutline(ctx, mc, controller, g);
			if (IsoConfigs.get().ui().interactionPrompts()) {
				drawPrompt(ctx, mc, controller, new class_243(g.method_10263() + 0.5, g.method_10264() + 1.15, g.method_10260() + 0.5), "place");
			}
		}
	}

	/** The i18n verb for a block's interact action. */
	private static String blockVerb(class_2248 block) {
		// Order matters: the first matching type wins, and anything unmatched falls back to "use".
		// Each result becomes the key "isocraft.prompt.<verb>".
		if (block instanceof class_2323 || block instanceof class_2533 || block instanceof class_2349
				|| block instanceof class_2281 || block instanceof class_3708 || block instanceof class_2480
				|| block instanceof class_2336) {
			return "open";
		}
		if (block instanceof class_2269) return "press";
		if (block instanceof class_2401) return "toggle";
		if (block instanceof class_2244) return "sleep";
		if (block instanceof class_2304) return "craft";
		if (block instanceof class_2363) return "smelt";
		if (block instanceof class_2199) return "repair";
		if (block instanceof class_2331) return "enchant";
		if (block instanceof class_2260) return "brew";
		return "use";
	}

	/** The i18n verb for an entity's interact action. */
	private static String entityVerb(class_1297 entity) {
		// These checks should stay in step with isUsableEntity; a type listed there but not here
		// gets the generic "use".
		if (entity instanceof class_1646 || entity instanceof class_3989) return "trade";
		if (entity instanceof class_1496 || entity instanceof class_8836) return "ride";
		if (entity instanceof class_1533) return "rotate";
		if (entity instanceof class_1531) return "equip";
		if (entity instanceof class_7298) return "give";
		return "use";
	}

	/** The live, rebindable "use / interact" key's short name ("RMB" by default). */
	private static String useKeyLabel(class_310 mc) {
		String full = mc.field_1690.field_1904.method_16007().getString();
		if (full.equalsIgnoreCase("Right Button")) return "RMB";
		if (full.equalsIgnoreCase("Left Button")) return "LMB";
		if (full.equalsIgnoreCase("Middle Button")) return "MMB";
		// Unrecognised names are cut to 5 characters so the key chip stays narrow; names of 5 or
		// fewer are kept whole.
		return full.length() > 5 ? full.substring(0, 5) : full;
	}

	/** The "[key] verb" prompt centred above the hit point: a dark chip holding the live key label,
	 *  then the gold verb beside it. Nothing is drawn if the point does not project on screen. */
	private static void drawPrompt(class_332 ctx, class_310 mc, CameraController c, class_243 hit, String verbKey) {
		float[] p = projectPoint(mc, c, hit);
		if (p == null) return;
		String key = useKeyLabel(mc);
		String verb = class_2561.method_43471("isocraft.prompt." + verbKey).getString();
		int keyW = mc.field_1772.method_1727(key);
		int verbW = mc.field_1772.method_1727(verb);
		// The chip has 3px padding each side. A 4px gap separates it from the verb, and the whole
		// row is centred on the projected x.
		int chipW = keyW + 6;
		int totalW = chipW + 4 + verbW;
		int px = Math.round(p[0]) - totalW / 2;
		// The row is lifted 22px above the anchor, so it sits clear of the block outline or the
		// entity.
		int py = Math.round(p[1]) - 22;
		ctx.method_25294(px - 1, py - 3, px + chipW + 1, py + 10, 0x66000000);      // outer shadow
		ctx.method_25294(px, py - 2, px + chipW, py + 9, 0xCC1A1A1A);               // dark key chip
		ctx.method_25294(px, py - 2, px + chipW, py - 1, 0xFFB5B5B5);               // chip bezel
		ctx.method_25294(px, py + 8, px + chipW, py + 9, 0xFFB5B5B5);               //   (top/bottom/left/right)
		ctx.method_25294(px, py - 2, px + 1, py + 9, 0xFFB5B5B5);
		ctx.method_25294(px + chipW - 1, py - 2, px + chipW, py + 9, 0xFFB5B5B5);
		ctx.method_25303(mc.field_1772, key, px + 3, py, 0xFFFFFFFF);
		ctx.method_25303(mc.field_1772, verb, px + chipW + 4, py, 0xFFFFD75A);      // the gold action
	}

	/**
	 * Project a world-space point into GUI pixels with the camera's rotation and the effective
	 * projection FOV. Returns {@code [sx, sy]}, or null when the point is behind the camera, too close,
	 * or well outside the screen.
	 */
	public static float[] projectPoint(class_310 mc, CameraController controller, class_243 worldPos) {
		class_4184 cam = mc.field_1773.method_19418();
		if (cam == null) return null;
		class_1041 window = mc.method_22683();
		// Aspect comes from the framebuffer size, but the output is scaled to the GUI-scaled size.
		// Both give the same ratio, so the projection matches the screen.
		float aspect = (float) window.method_4489() / window.method_4506();
		// Use the controller's projection FOV when available, else the raw FOV option.
		double fov = controller != null
				? controller.effectiveProjectionFov(mc.field_1690.method_41808().method_41753().floatValue())
				: mc.field_1690.method_41808().method_41753().intValue();
		Matrix4f proj = new Matrix4f()
				.perspective((float) Math.toRadians(fov), aspect, 0.05f, 2048.0f);
		Matrix4f view = new Matrix4f()
				.rotation(cam.method_23767().conjugate(new Quaternionf()));
		// Writes proj*view into view, so vp and view are one object; neither is read separately
		// afterwards.
		Matrix4f vp = proj.mul(view, view);
		class_243 ce = cam.method_71156();
		// Positions are made camera-relative before projecting, because the view matrix holds only
		// rotation and no translation.
		return project(vp, worldPos.field_1352 - ce.field_1352, worldPos.field_1351 - ce.field_1351, worldPos.field_1350 - ce.field_1350,
				window.method_4486(), window.method_4502());
	}

	/** Classify this frame's aim point from the vanilla hit result (never re-raycast). */
	private static void classify(class_310 mc) {
		// State is cleared first, so every early return leaves WALK with no hovered entity.
		hoveredEntity = null;
		mode = Mode.WALK;
		if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1765 == null) return;
		if (mc.field_1765 instanceof class_3966 eh) {
			class_1297 target = eh.method_17782();
			hoveredEntity = target;
			// Entity hits take priority over block and placement checks.
			mode = isUsableEntity(target) ? Mode.INTERACT : Mode.ATTACK;
		} else if (mc.field_1765 instanceof class_3965 bh && bh.method_17783() == class_239.class_240.field_1332) {
			class_2680 state = mc.field_1687.method_8320(bh.method_17777());
			// A block hit on air stays WALK rather than MINE.
			if (state.method_26215()) return;
			mode = IsoTargeting.isInteractive(state) ? Mode.INTERACT : Mode.MINE;
		} else if (IsoBridgeAssist.placementHit() != null) {
			// Empty space with a valid placement: show BUILD.
			mode = Mode.BUILD;
		}
	}

	/** Entities that are used rather than attacked: the known interactable types, plus anything that
	 *  is not a living entity. Other living entities read as ATTACK. */
	private static boolean isUsableEntity(class_1297 entity) {
		// Anything that is not a living entity counts as usable, so non-living entities prompt
		// "use" rather than read as ATTACK.
		return entity instanceof class_1646 || entity instanceof class_3989 || entity instanceof class_7298
				|| entity instanceof class_1496 || entity instanceof class_8836 || entity instanceof class_1533
				|| entity instanceof class_1531 || !(entity instanceof class_1309);
	}

	// --- drawing: small fill-rect primitives ---

	/** Dark outlined cross with a coloured 1px core. */
	private static void drawCursorBase(class_332 ctx, int cx, int cy, int tint) {
		int dark = 0xFF000000;
		// dark 9x3 and 3x9 bars, then the tinted 7x1 and 1x7 core through the centre
		ctx.method_25294(cx - 4, cy - 1, cx + 5, cy + 2, dark);
		ctx.method_25294(cx - 1, cy - 4, cx + 2, cy + 5, dark);
		ctx.method_25294(cx - 3, cy, cx + 4, cy + 1, tint);
		ctx.method_25294(cx, cy - 3, cx + 1, cy + 4, tint);
	}

	/** One arrowhead pointing in the requested screen direction. Positive points down. */
	private static void drawVerticalChevron(class_332 ctx, int cx, int cy, int screenDirection, int color) {
		// With screenDirection of -1 the arms sit 8px above the cursor and the tip 12px above, so
		// the chevron points up.
		int armsY = cy + screenDirection * 8;
		int tipY = cy + screenDirection * 12;
		// Two diagonal hairlines meeting at the tip.
		drawThinLine(ctx, cx - 4, armsY, cx, tipY, color);
		drawThinLine(ctx, cx, tipY, cx + 4, armsY, color);
	}

	/** Four L-brackets at radius {@code r}, arm length {@code len}. */
	private static void drawCorners(class_332 ctx, int cx, int cy, int r, int len, int color) {
		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sy = -1; sy <= 1; sy += 2) {
				int x = cx + sx * r;
				int y = cy + sy * r;
				// horizontal arm
				ctx.method_25294(Math.min(x, x - sx * len), y, Math.max(x, x - sx * len) + 1, y + 1, color);
				// vertical arm
				ctx.method_25294(x, Math.min(y, y - sy * len), x + 1, Math.max(y, y - sy * len) + 1, color);
			}
		}
	}

	/** Four diamond ticks around the centre. */
	private static void drawDiamond(class_332 ctx, int cx, int cy, int r, int color) {
		ctx.method_25294(cx - 1, cy - r - 1, cx + 2, cy - r + 2, color); // top
		ctx.method_25294(cx - 1, cy + r - 1, cx + 2, cy + r + 2, color); // bottom
		ctx.method_25294(cx - r - 1, cy - 1, cx - r + 2, cy + 2, color); // left
		ctx.method_25294(cx + r - 1, cy - 1, cx + r + 2, cy + 2, color); // right
	}

	/** MINE side brackets: ] [ either side. */
	private static void drawSideBrackets(class_332 ctx, int cx, int cy, int r, int color) {
		for (int sx = -1; sx <= 1; sx += 2) {
			int x = cx + sx * r;
			ctx.method_25294(x, cy - 4, x + 1, cy + 5, color);                                   // spine
			ctx.method_25294(Math.min(x, x - sx * 2), cy - 4, Math.max(x, x - sx * 2) + 1, cy - 3, color); // top arm
			ctx.method_25294(Math.min(x, x - sx * 2), cy + 4, Math.max(x, x - sx * 2) + 1, cy + 5, color); // bottom arm
		}
	}

	/**
	 * Wireframe the block by projecting its 8 corners into screen space and drawing the 12 edges as
	 * 1px lines; edges with an unprojectable end are skipped. The alpha pulses between 150 and 220.
	 */
	private static void drawBlockOutline(class_332 ctx, class_310 mc, CameraController c, class_2338 pos) {
		class_4184 cam = mc.field_1773.method_19418();
		if (cam == null) return;
		class_1041 window = mc.method_22683();
		int sw = window.method_4486();
		int sh = window.method_4502();
		float aspect = (float) window.method_4489() / window.method_4506();
		// Unlike projectPoint, this call has no null check on the controller; render always passes
		// one.
		float fov = c.effectiveProjectionFov(mc.field_1690.method_41808().method_41753().floatValue());
		Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05f, 2048.0f);
		Matrix4f view = new Matrix4f().rotation(cam.method_23767().conjugate(new Quaternionf()));
		Matrix4f vp = proj.mul(view, view);
		class_243 ce = cam.method_71156();
		// The box is grown by 0.02 on each side so the wireframe is not hidden inside the block's
		// own faces.
		class_238 box = new class_238(pos).method_1014(0.02); // slightly outside the block surface
		// With pulse in 0..1, alpha runs from 150 to 220. The top byte is replaced, so the tint's
		// own alpha is ignored.
		int alpha = 150 + Math.round(70f * pulse);
		int color = (alpha << 24) | (mode.color & 0xFFFFFF);
		double x0 = box.field_1323 - ce.field_1352;
		double y0 = box.field_1322 - ce.field_1351;
		double z0 = box.field_1321 - ce.field_1350;
		double x1 = box.field_1320 - ce.field_1352;
		double y1 = box.field_1325 - ce.field_1351;
		double z1 = box.field_1324 - ce.field_1350;
		// screen positions of the 8 corners; null where a corner cannot be projected
		float[][] pts = {
				project(vp, x0, y0, z0, sw, sh), project(vp, x1, y0, z0, sw, sh),
				project(vp, x1, y0, z1, sw, sh), project(vp, x0, y0, z1, sw, sh),
				project(vp, x0, y1, z0, sw, sh), project(vp, x1, y1, z0, sw, sh),
				project(vp, x1, y1, z1, sw, sh), project(vp, x0, y1, z1, sw, sh)
		};
		int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
		for (int[] e : edges) {
			float[] a = pts[e[0]];
			float[] b = pts[e[1]];
			if (a == null || b == null) continue;
			drawThinLine(ctx, a[0], a[1], b[0], b[1], color);
		}
	}

	/** Project one camera-relative point to GUI pixels, or null if behind/near the camera or far off screen. */
	private static float[] project(Matrix4f vp, double dx, double dy, double dz, int sw, int sh) {
		Vector4f clip = vp.transform(new Vector4f((float) dx, (float) dy, (float) dz, 1.0f));
		// A w of 0.05 or less is behind or nearly on the camera plane; dividing by it would flip
		// or blow up the point.
		if (clip.w <= 0.05f) return null;
		float ndcX = clip.x / clip.w;
		float ndcY = clip.y / clip.w;
		// A 30% margin past NDC ±1 lets an edge with one end just off-screen still draw.
		if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return null;
		return new float[]{(ndcX * 0.5f + 0.5f) * sw, (1f - (ndcY * 0.5f + 0.5f)) * sh}; // GUI-space y is top-down
	}

	/** A 1px line drawn as single-pixel fills, one step per pixel of its length. */
	private static void drawThinLine(class_332 ctx, float x1, float y1, float x2, float y2, int color) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		// Using one step per pixel of length leaves no gaps. At least 1 step is taken, so a
		// zero-length line still plots its point.
		int steps = Math.max(1, Math.round(class_3532.method_15355(dx * dx + dy * dy)));
		for (int i = 0; i <= steps; i++) {
			float t = (float) i / steps;
			int x = Math.round(x1 + dx * t);
			int y = Math.round(y1 + dy * t);
			ctx.method_25294(x, y, x + 1, y + 1, color);
		}
	}
}
