package com.dorlezo.isocraft.config;

/**
 * Combat/FX feel flags.
 *
 * @param damageNumbers floating damage numbers over hit targets
 * @param lootBeams     vertical light beams above ground loot drops
 * @param outsideIso    apply these effects outside the iso camera too
 */
public record FxConfig(
        boolean damageNumbers,
        boolean lootBeams,
        boolean outsideIso
) {
    public static FxConfig defaults() {
        // Damage numbers and loot beams are on, and both apply only in the iso camera by default.
        return new FxConfig(true, true, false);
    }
}
