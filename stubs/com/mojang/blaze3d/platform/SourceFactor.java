// Stand-in for Blaze3D's blend source factor.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ZERO, ONE, SRC_ALPHA, DST_COLOR
}
