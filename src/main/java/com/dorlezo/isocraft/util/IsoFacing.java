package com.dorlezo.isocraft.util;

/**
 * Four diagonal character facings, each with a fixed yaw in degrees.
 */
public enum IsoFacing {
    NE(45f), SE(135f), SW(225f), NW(315f);

    private final float yaw;

    IsoFacing(float yaw) {
        this.yaw = yaw;
    }

    public float yaw() {
        return yaw;
    }

    /** Step to an adjacent facing (positive turns increase the yaw, wrapping around). */
    public IsoFacing rotated(int quarterTurns) {
        // Enum declaration order matters: ordinals must follow increasing yaw. Java's % can go
        // negative, e.g. NE.rotated(-1) gives -1, corrected to 3 (NW).
        int idx = (this.ordinal() + quarterTurns) % 4;
        if (idx < 0) idx += 4;
        return IsoFacing.values()[idx];
    }
}
