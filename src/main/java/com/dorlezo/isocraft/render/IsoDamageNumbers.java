package com.dorlezo.isocraft.render;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.camera.IsoShake;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Pooled floating combat numbers ("juice" layer).
 *
 * <p>When an entity's health changes by a non-trivial amount, a number is spawned at its
 * position and rises/fades — damage taken or health healed. Power-scaled: larger hits are
 * bigger and orange. Purely local presentation off the client health diff; the
 * spawning happens in a tick hook, aging and drawing in the HUD render.
 */
@Environment(EnvType.CLIENT)
public final class IsoDamageNumbers {
	private IsoDamageNumbers() {
	}

	private static final double RANGE = 26.0;
	private static final float LIFE_SECONDS = 0.9f;
	private static final int MAX_ACTIVE = 48;

	@Environment(EnvType.CLIENT)
	private static final class Num {
		final double x, y, z;
		final float amount;
		final boolean heal;
		final long spawnNanos;

		Num(double x, double y, double z, float amount, boolean heal, long spawnNanos) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.amount = amount;
			this.heal = heal;
			this.spawnNanos = spawnNanos;
		}
	}

	/**
	 * Replaced by the fresh map at the end of every tick, so ids that left range are dropped
	 * automatically.
	 */
	private static Int2FloatOpenHashMap lastHealth = new Int2FloatOpenHashMap();
	private static final ArrayDeque<Num> active = new ArrayDeque<>();
	private static class_1937 lastWorld;

	/** Client tick: diff entity health and queue numbers. */
	public static void tick(class_310 mc) {
		// Without a player or world, all tracked state is reset so nothing carries into the next
		// session.
		if (mc.field_1724 == null || mc.field_1687 == null) {
			lastHealth.clear();
			active.clear();
			lastWorld = null;
			return;
		}
		if (mc.field_1687 != lastWorld) {
			// entity IDs reused in a new world must not inherit old health
			lastHealth.clear();
			active.clear();
			lastWorld = mc.field_1687;
		}

		CameraController cam = IsoCamera.controller();
		// Numbers need the damage-numbers option plus either iso mode (transition at least 0.5) or
		// the outside-iso option.
		boolean numbersOn = ((cam != null && cam.transition() >= 0.5f) || IsoConfigs.get().fx().outsideIso())
				&& IsoConfigs.get().fx().damageNumbers();

		Int2FloatOpenHashMap fresh = new Int2FloatOpenHashMap();
		class_238 box = mc.field_1724.method_5829().method_1014(RANGE);
		for (class_1297 e : mc.field_1687.method_8333(null, box,
				en -> en instanceof class_1309 && en.method_5805() && !(en instanceof class_1531))) {
			class_1309 le = (class_1309) e;
			float hp = le.method_6032();
			// Health is recorded even when numbers are off, so enabling them later does not show a
			// number for the whole accumulated change.
			fresh.put(e.method_5628(), hp);
			if (!numbersOn) continue;
			if (!lastHealth.containsKey(e.method_5628())) continue; // newly seen: don't number an existing health bar
			if (!IsoOcclusion.entityVisible(e)) continue;
			float prev = lastHealth.get(e.method_5628());
			float delta = hp - prev;
			// Changes under 0.05 health are ignored to avoid numbers from float noise.
			if (Math.abs(delta) < 0.05f) continue;
			// the local player taking a hit shakes the camera
			if (e == mc.field_1724 && delta < 0) {
				// Shake grows with damage: a 6-point hit gives 0.30 + 0.5 = 0.80, capped at 1.0
				// from 8.4 damage up.
				IsoShake.trigger(0.30f + Math.min(0.7f, (-delta) / 12f));
				IsoThreatPing.onPlayerHurt(mc);
			}
			// Random horizontal jitter of up to 0.3 blocks keeps numbers from one entity
			// overlapping.
			double jx = (mc.field_1687.field_9229.method_43058() - 0.5) * 0.6;
			double jz = (mc.field_1687.field_9229.method_43058() - 0.5) * 0.6;
			active.addLast(new Num(e.method_23317() + jx, e.method_5829().field_1325 + 0.2, e.method_23321() + jz,
					Math.abs(delta), delta > 0, System.nanoTime()));
			while (active.size() > MAX_ACTIVE) active.removeFirst();
		}
		// A tracked entity that dropped out while dead, visible and near the player
		// shakes the camera.
		if (numbersOn) {
			// Ids present last tick but not this one have left the query; the shake needs them
			// dead, visible and within 20 blocks (squared distance 400).
			IntIterator it = lastHealth.keySet().iterator();
			while (it.hasNext()) {
				int id = it.nextInt();
				if (fresh.containsKey(id)) continue;
				class_1297 gone = mc.field_1687.method_8469(id);
				if (gone instanceof class_1309 dead && dead.method_29504()
						&& IsoOcclusion.entityVisible(gone)
						&& gone.method_5858(mc.field_1724) < 400.0)
					IsoShake.trigger(0.30f);
			}
		}
		lastHealth = fresh;
	}

	/** Draws and ages the active numbers in the HUD pass. */
	public static void render(class_332 ctx) {
		if (active.isEmpty()) return;
		CameraController cam = IsoCamera.controller();
		class_310 mc = class_310.method_1551();
		// Leaving iso without the outside-iso option discards pending numbers instead of letting
		// them reappear later.
		if (((cam == null || cam.transition() < 0.5f) && !IsoConfigs.get().fx().outsideIso())
				|| mc == null || mc.field_1724 == null) {
			active.clear();
			return;
		}
		long now = System.nanoTime();
		Iterator<Num> it = active.iterator();
		while (it.hasNext()) {
			Num n = it.next();
			// t runs from 0 at spawn to 1 after 0.9 seconds, when the number is removed.
			float t = (float) ((now - n.spawnNanos) / 1e9) / LIFE_SECONDS;
			if (t >= 1f) {
				it.remove();
				continue;
			}
			// Ease-out rise: fast at first, then slowing; total rise 0.9 blocks.
			float rise = 1f - (1f - t) * (1f - t);
			float[] sc = IsoContextCursor.projectPoint(mc, cam, new class_243(n.x, n.y + 0.30 + rise * 0.9, n.z));
			if (sc == null) continue;
			// Fully opaque for the first 60% of life, then a linear fade out.
			float fade = t < 0.6f ? 1f : 1f - (t - 0.6f) / 0.4f;
			// Text with an alpha byte under 4 is drawn opaque, so the fade bottoms out at 4.
			int a = Math.max(4, Math.round(class_3532.method_15363(fade, 0f, 1f) * 255f));
			// Heals are green, hits of 7 or more orange, others near-white.
			int rgb = n.heal ? 0x6EE06E : (n.amount >= 7f ? 0xFFB020 : 0xF2F2F2);
			String text = (n.heal ? "+" : "") + (n.amount >= 1f ? Integer.toString(Math.round(n.amount))
					: String.format("%.1f", n.amount));
			// Scale grows from 1 to 2, reaching 2 at 12 health or more.
			float scale = 1f + Math.min(n.amount / 12f, 1f);
			int w = mc.field_1772.method_1727(text);
			ctx.method_51448().pushMatrix();
			ctx.method_51448().translate(sc[0], sc[1]);
			ctx.method_51448().scale(scale, scale);
			ctx.method_25303(mc.field_1772, text, -w / 2, -4, (a << 24) | rgb);
			ctx.method_51448().popMatrix();
		}
	}
}
