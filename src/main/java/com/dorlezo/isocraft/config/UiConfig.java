package com.dorlezo.isocraft.config;

/**
 * UI/interaction toggles.
 *
 * @param bubbleMenus            bubble menus on right-click
 * @param bubbleScale            bubble render-size multiplier (0.35–2.0)
 * @param interactionPrompts     floating interaction prompts over interactables
 * @param nameplates             name plates over nearby entities
 * @param nameplateRange         max distance (blocks) for nameplates
 * @param clickToMove            click on open ground to walk there
 * @param bridgeAssist           bridge assist; {@code null} (missing from the config file) counts as on
 */
public record UiConfig(
        boolean bubbleMenus,
        double bubbleScale,
        boolean interactionPrompts,
        boolean nameplates,
        double nameplateRange,
        boolean clickToMove,
        Boolean bridgeAssist
) {
    /** Smallest allowed bubble scale. */
    public static final double MIN_BUBBLE_SCALE = 0.35;
    public static final double MAX_BUBBLE_SCALE = 2.0;
    public static final double DEFAULT_BUBBLE_SCALE = 0.55;

    public static UiConfig defaults() {
        // The default bubble scale of 0.55 lies inside 0.35..2.0. Bridge assist is stored as TRUE
        // rather than relying on null meaning on.
        return new UiConfig(true, DEFAULT_BUBBLE_SCALE, true, true, 20.0, false, Boolean.TRUE);
    }

    /** Bubble scale clamped to the allowed range, or the default if it is not finite. */
    public double bubbleScaleClamped() {
        // A NaN or infinity would survive Math.max/min as NaN or be clamped arbitrarily, so any
        // non-finite value maps to the default.
        if (!Double.isFinite(bubbleScale)) return DEFAULT_BUBBLE_SCALE;
        return Math.max(MIN_BUBBLE_SCALE, Math.min(MAX_BUBBLE_SCALE, bubbleScale));
    }

    public UiConfig withBubbleScale(double scale) {
        // The scale is stored as given; sanitize passes an already clamped value.
        return new UiConfig(bubbleMenus, scale, interactionPrompts, nameplates, nameplateRange,
            clickToMove, bridgeAssist);
    }

    /** A missing value in the config file means enabled. */
    public boolean bridgeAssistOn() { return bridgeAssist == null || bridgeAssist; }

}
