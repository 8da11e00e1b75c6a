// Stand-in for Blaze3D's blend destination factor.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ZERO, ONE, ONE_MINUS_SRC_ALPHA
}
