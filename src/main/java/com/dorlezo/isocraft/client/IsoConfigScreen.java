/*
 * Builds the options menu as two ten-row columns of toggles and sliders above a footer of three
 * reveal presets and Done. Every widget reads its value from manager.current() when built or
 * clicked, and writes back by replacing one config section through manager.update. Geometry comes
 * from the window height via IsoConfigLayout on each init and render. Closing saves the manager
 * and returns to the parent screen.
 */
package com.dorlezo.isocraft.client;

import com.dorlezo.isocraft.config.CameraConfig;
import com.dorlezo.isocraft.config.ConfigManager;
import com.dorlezo.isocraft.config.FxConfig;
import com.dorlezo.isocraft.config.HudConfig;
import com.dorlezo.isocraft.config.RevealConfig;
import com.dorlezo.isocraft.config.UiConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Configuration menu. Changes write straight into the shared {@link ConfigManager}; closing the
 * screen saves them.
 *
 * <p>Two columns of options above a footer of presets and Done; the geometry comes from
 * {@link IsoConfigLayout}.
 */
@Environment(EnvType.CLIENT)
public class IsoConfigScreen extends class_437 {
	/**
	 * Holds the live working copy; every widget callback reads and writes through it rather than
	 * caching a config.
	 */
	private final ConfigManager manager;
	private final class_437 parent;

	public IsoConfigScreen(ConfigManager manager, class_437 parent) {
		super(class_2561.method_43471("isocraft.config.title"));
		this.manager = manager;
		this.parent = parent;
	}

	/** The menu never pauses the game. */
	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	protected void method_25426() {
		// Two 150-wide columns with a 10-pixel gutter, centred: at width 400, leftX is 200 - 150 -
		// 5 = 45 and rightX is 205.
		int colW = 150;
		int gap = 10;
		int leftX = this.field_22789 / 2 - colW - gap / 2;
		int rightX = this.field_22789 / 2 + gap / 2;
		// The layout depends only on the height, so a resize reflows the rows whenever init runs
		// again.
		IsoConfigLayout.Layout layout = IsoConfigLayout.forHeight(this.field_22790);
		int y0 = layout.top();
		int row = layout.rowPitch();

		// Left column — hide-on-approach. "Reveal mode" is an off/room/floor cycle.
		int y = y0;
		// Each column holds exactly ten rows, matching IsoConfigLayout.OPTION_ROWS; adding a row
		// without raising that constant can push it into the footer.
		method_37063(revealMode(leftX, y, colW));
		y += row;
		// The radius is rounded for both the label and the stored value, so any slider position
		// stores a whole number from 8 to 22.
		method_37063(new ConfigSlider(leftX, y, colW, 8, 22, reveal().radiusXz(),
				v -> class_2561.method_43469("isocraft.config.radius", (int) Math.round(v)),
				v -> setReveal(reveal().withRadiusXz((int) Math.round(v)))));
		y += row;
		// The half-life is shown with two decimals and a seconds suffix, e.g. 0.14s.
		method_37063(new ConfigSlider(leftX, y, colW, 0.05, 0.40, reveal().fadeHalfLife(),
				v -> class_2561.method_43469("isocraft.config.fade", String.format("%.2fs", v)),
				v -> setReveal(reveal().withFadeHalfLife(v))));
		y += row;
		// The fraction is shown as a rounded percentage: 0.25 reads 25%.
		method_37063(new ConfigSlider(leftX, y, colW, 0.0, 0.40, reveal().exteriorBrightness(),
				v -> class_2561.method_43469("isocraft.config.exterior", (int) Math.round(v * 100) + "%"),
				v -> setReveal(reveal().withExteriorBrightness(v))));
		y += row;
		method_37063(new ConfigSlider(leftX, y, colW, 0.4, 2.0, reveal().fadeRadiusClamped(),
				v -> class_2561.method_43469("isocraft.config.fade_radius", (int) Math.round(v * 100) + "%"),
				v -> setReveal(reveal().withFadeRadius(v))));
		y += row;
		method_37063(toggle(leftX, y, colW, "isocraft.config.canopy",
				() -> reveal().canopyFade(), v -> setReveal(reveal().withCanopyFade(v))));
		y += row;
		method_37063(toggle(leftX, y, colW, "isocraft.config.overhead",
				() -> reveal().overheadClearance(), v -> setReveal(reveal().withOverheadClearance(v))));
		y += row;
		// HudConfig is rebuilt whole, copying the other two fields from the current value; shake
		// strength has no control here but is carried through.
		method_37063(toggle(leftX, y, colW, "isocraft.config.hud",
				() -> hud().restyledHud(),
				v -> setHud(new HudConfig(v, hud().screenShake(), hud().shakeStrength()))));
		y += row;
		method_37063(toggle(leftX, y, colW, "isocraft.config.shake",
				() -> hud().screenShake(),
				v -> setHud(new HudConfig(hud().restyledHud(), v, hud().shakeStrength()))));

		y += row;
		method_37063(toggle(leftX, y, colW, "isocraft.config.movement_facing",
				() -> camera().movementFacingOn(),
				v -> setCamera(camera().withMovementFacing(v))));

		// Right column — interface.
		y = y0;
		// UiConfig takes seven positional fields; each right-column control copies the six it does
		// not own from the current config, so the argument order must match the constructor in
		// every lambda. The clamped bubble scale is what is passed along.
		method_37063(toggle(rightX, y, colW, "isocraft.config.bubbles",
				() -> ui().bubbleMenus(),
				v -> setUi(new UiConfig(v, ui().bubbleScaleClamped(), ui().interactionPrompts(),
						ui().nameplates(), ui().nameplateRange(), ui().clickToMove(), ui().bridgeAssistOn()))));
		y += row;
		method_37063(new ConfigSlider(rightX, y, colW, 0.35, 2.0, ui().bubbleScaleClamped(),
				v -> class_2561.method_43469("isocraft.config.bubble_scale", (int) Math.round(v * 100) + "%"),
				v -> setUi(ui().withBubbleScale(v))));
		y += row;
		method_37063(toggle(rightX, y, colW, "isocraft.config.prompts",
				() -> ui().interactionPrompts(),
				v -> setUi(new UiConfig(ui().bubbleMenus(), ui().bubbleScaleClamped(), v,
						ui().nameplates(), ui().nameplateRange(), ui().clickToMove(), ui().bridgeAssistOn()))));
		y += row;
		method_37063(toggle(rightX, y, colW, "isocraft.config.nameplates",
				() -> ui().nameplates(),
				v -> setUi(new UiConfig(ui().bubbleMenus(), ui().bubbleScaleClamped(),
						ui().interactionPrompts(), v, ui().nameplateRange(), ui().clickToMove(),
						ui().bridgeAssistOn()))));
		y += row;
		method_37063(new ConfigSlider(rightX, y, colW, 8, 32, ui().nameplateRange(),
				v -> class_2561.method_43469("isocraft.config.nameplate_range", (int) Math.round(v)),
				v -> setUi(new UiConfig(ui().bubbleMenus(), ui().bubbleScaleClamped(),
						ui().interactionPrompts(), ui().nameplates(), v, ui().clickToMove(),
						ui().bridgeAssistOn()))));
		y += row;
		method_37063(toggle(rightX, y, colW, "isocraft.config.click_to_move",
				() -> ui().clickToMove(),
				v -> setUi(new UiConfig(ui().bubbleMenus(), ui().bubbleScaleClamped(),
						ui().interactionPrompts(), ui().nameplates(), ui().nameplateRange(), v,
						ui().bridgeAssistOn()))));

		y += row;
		method_37063(toggle(rightX, y, colW, "isocraft.config.bridge_assist",
				() -> ui().bridgeAssistOn(),
				v -> setUi(new UiConfig(ui().bubbleMenus(), ui().bubbleScaleClamped(),
						ui().interactionPrompts(), ui().nameplates(), ui().nameplateRange(),
						ui().clickToMove(), v))));

		// World-effect toggles.
		y += row;
		// FxConfig is rebuilt from its three booleans, with the two untouched ones copied from the
		// current config.
		method_37063(toggle(rightX, y, colW, "isocraft.config.damage_numbers",
				() -> fx().damageNumbers(),
				v -> setFx(new FxConfig(v, fx().lootBeams(), fx().outsideIso()))));
		y += row;
		method_37063(toggle(rightX, y, colW, "isocraft.config.loot_beams",
				() -> fx().lootBeams(),
				v -> setFx(new FxConfig(fx().damageNumbers(), v, fx().outsideIso()))));
		y += row;
		method_37063(toggle(rightX, y, colW, "isocraft.config.fx_outside",
				() -> fx().outsideIso(),
				v -> setFx(new FxConfig(fx().damageNumbers(), fx().lootBeams(), v))));

		// Quick presets + Done button.
		int py = layout.presetY();
		// Compact windows put three presets and Done in one row spanning both columns: (310 - 3 ×
		// 4) / 4 = 74 per button, with Done fourth at leftX + 234.
		if (layout.sharedFooter()) {
			int footerGap = 4;
			int footerW = colW * 2 + gap;
			int buttonW = (footerW - footerGap * 3) / 4;
			addPresetButtons(leftX, py, buttonW, footerGap);
			// Done closes through method_25419, which saves before leaving.
			method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"),
							b -> method_25419())
					.method_46434(leftX + (buttonW + footerGap) * 3, py, buttonW, IsoConfigLayout.WIDGET_HEIGHT)
					.method_46431());
		} else {
			// Taller windows give each preset (300 - 10) / 3 = 96 with 10-pixel gaps, and centre a
			// 150-wide Done on its own row at doneY.
			int presetW = (colW * 2 - gap) / 3;
			addPresetButtons(leftX, py, presetW, gap);
			method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"),
							b -> method_25419())
					.method_46434(this.field_22789 / 2 - 75, layout.doneY(), 150, IsoConfigLayout.WIDGET_HEIGHT)
					.method_46431());
		}
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float deltaTicks) {
		super.method_25394(ctx, mouseX, mouseY, deltaTicks);
		// Recomputed each frame. With the hint shown, the title sits at 18 and the hint at 30;
		// otherwise the title moves up to 3.
		IsoConfigLayout.Layout layout = IsoConfigLayout.forHeight(this.field_22790);
		int titleY = layout.showHint() ? 18 : 3;
		ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, titleY, 0xFFFFFFFF);
		if (layout.showHint()) {
			ctx.method_27534(this.field_22793,
					class_2561.method_43471("isocraft.config.hint"), this.field_22789 / 2, 30, 0xFF9E9E9E);
		}
	}

	@Override
	public void method_25419() {
		manager.save(); // persist the whole working copy
		// The parent is restored only when the client reference is set.
		if (field_22787 != null) field_22787.method_1507(parent);
	}

	/**
	 * Section accessors read manager.current() on every call, so lambdas built earlier see values
	 * changed by other widgets or presets.
	 */
	private RevealConfig reveal() {
		return manager.current().reveal();
	}

	private UiConfig ui() {
		return manager.current().ui();
	}

	private CameraConfig camera() {
		return manager.current().camera();
	}

	private void setReveal(RevealConfig r) {
		manager.update(manager.current().withReveal(r));
	}

	private void setUi(UiConfig u) {
		manager.update(manager.current().withUi(u));
	}

	private void setCamera(CameraConfig c) {
		manager.update(manager.current().withCamera(c));
	}

	private FxConfig fx() {
		return manager.current().fx();
	}

	private void setFx(FxConfig f) {
		manager.update(manager.current().withFx(f));
	}

	private HudConfig hud() {
		return manager.current().hud();
	}

	private void setHud(HudConfig h) {
		manager.update(manager.current().withHud(h));
	}

	/** Snap the whole hide-on-approach reveal config to a preset and redraw. */
	private void applyPreset(RevealConfig r) {
		setReveal(r);
		method_41843(); // rebuild so every slider re-reads the freshly-applied values
	}

	private void addPresetButtons(int x, int y, int buttonWidth, int buttonGap) {
		// All three presets enable reveal and set every field except floor awareness, which is
		// kept, so picking one leaves the rooms/floors mode as it was. Buttons sit at x, x + w +
		// gap and x + 2(w + gap).
		method_37063(class_4185.method_46430(class_2561.method_43471("isocraft.config.preset.zomboid"),
						b -> applyPreset(new RevealConfig(true, 20, 0.14, 0.0, true, true, 1.0,
								reveal().floorAwarenessOn())))
				.method_46434(x, y, buttonWidth, IsoConfigLayout.WIDGET_HEIGHT).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("isocraft.config.preset.diablo"),
						b -> applyPreset(new RevealConfig(true, 18, 0.10, 0.10, true, true, 1.0,
								reveal().floorAwarenessOn())))
				.method_46434(x + buttonWidth + buttonGap, y, buttonWidth, IsoConfigLayout.WIDGET_HEIGHT).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("isocraft.config.preset.cozy"),
						b -> applyPreset(new RevealConfig(true, 22, 0.22, 0.25, true, true, 1.2,
								reveal().floorAwarenessOn())))
				.method_46434(x + (buttonWidth + buttonGap) * 2, y, buttonWidth, IsoConfigLayout.WIDGET_HEIGHT).method_46431());
	}

	/** Cycles hide-on-approach: off → room strip → floor pop → off. The two "on" modes are the
	 * same reveal pass with {@code floorAwareness} flipped, so one button covers the trio. */
	private class_4185 revealMode(int x, int y, int width) {
		// Each click reads the config afresh and steps off → rooms → floors → off; the label is
		// reset on the same button, so no rebuild is needed.
		return class_4185.method_46430(revealModeLabel(), button -> {
			RevealConfig current = reveal();
			RevealConfig next;
			if (!current.enabled()) {
				next = current.withEnabled(true).withFloorAwareness(false); // off → room strip
			} else if (!current.floorAwarenessOn()) {
				next = current.withFloorAwareness(true); // room strip → floor pop
			} else {
				next = current.withFloorAwareness(false).withEnabled(false); // floor pop → off
			}
			setReveal(next);
			button.method_25355(revealModeLabel());
		}).method_46434(x, y, width, IsoConfigLayout.WIDGET_HEIGHT).method_46431();
	}

	private class_2561 revealModeLabel() {
		// Disabled takes precedence, so a disabled config that still has floor awareness set reads
		// off.
		String mode = !reveal().enabled() ? "off" : reveal().floorAwarenessOn() ? "floors" : "rooms";
		return class_2561.method_43471("isocraft.config.reveal_mode").method_27661()
				.method_27693(": ").method_10852(class_2561.method_43471("isocraft.config.reveal_mode." + mode));
	}

	private class_4185 toggle(int x, int y, int w, String key,
								BooleanSupplier get, Consumer<Boolean> set) {
		// Re-reads the stored value on each click rather than trusting the label, then redraws the
		// label from the new value.
		return class_4185.method_46430(onOff(key, get.getAsBoolean()), b -> {
					boolean next = !get.getAsBoolean();
					set.accept(next);
					b.method_25355(onOff(key, next));
				})
				.method_46434(x, y, w, IsoConfigLayout.WIDGET_HEIGHT).method_46431();
	}

	/**
	 * The label reads as the key text, a colon, then the vanilla on/off text.
	 */
	private static class_2561 onOff(String key, boolean on) {
		return class_2561.method_43471(key).method_27661().method_27693(": ").method_10852(
				class_2561.method_43471(on ? "options.on" : "options.off"));
	}

	/** Generic slider binding a formatted label + value-apply onto the shared config. */
	@Environment(EnvType.CLIENT)
	private static class ConfigSlider extends class_357 {
		/**
		 * Bounds of the range that the 0..1 slider position is mapped onto; max must exceed min
		 * for the mapping to hold.
		 */
		private final double min;
		private final double max;
		private final Function<Double, class_2561> label;
		private final DoubleConsumer apply;

		ConfigSlider(int x, int y, int w, double min, double max, double initial,
					 Function<Double, class_2561> label,
					 DoubleConsumer apply) {
			// The starting value is clamped into [min, max] before it is labelled and normalised;
			// radius 15 on 8..22 starts at (15 - 8) / 14 = 0.5.
			super(x, y, w, IsoConfigLayout.WIDGET_HEIGHT, label.apply(class_3532.method_15350(initial, min, max)),
					(class_3532.method_15350(initial, min, max) - min) / (max - min));
			this.min = min;
			this.max = max;
			this.label = label;
			this.apply = apply;
		}

		private double current() {
			// Maps the position back onto the range: 0.5 on 8..22 gives 15.
			return min + this.field_22753 * (max - min);
		}

		@Override
		protected void method_25346() {
			this.method_25355(label.apply(current()));
		}

		@Override
		protected void method_25344() {
			// Pushes the mapped value into the config each time the slider applies a change, so
			// edits take effect before saving.
			apply.accept(current());
		}
	}
}
