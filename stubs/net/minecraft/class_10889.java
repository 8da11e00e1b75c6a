// Stand-in for the game's block model part (class_10889): one box of a block model, in block units.
package net.minecraft;

public class class_10889 {
    public final float minX, minY, minZ, maxX, maxY, maxZ;

    public class_10889(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }
}
