package com.dorlezo.isocraft.config;

/**
 * HUD styling and screen-shake settings.
 *
 * @param restyledHud    whether the restyled HUD is drawn instead of the vanilla one
 * @param screenShake    damage-driven screen shake
 * @param shakeStrength  0.0 (off) .. 1.0 (full); scales the shake amplitude
 */
public record HudConfig(
        boolean restyledHud,
        boolean screenShake,
        double shakeStrength
) {
    public static HudConfig defaults() {
        // The shake strength of 0.7 lies inside the documented 0.0..1.0 range; nothing here clamps
        // it.
        return new HudConfig(true, true, 0.7);
    }
}
