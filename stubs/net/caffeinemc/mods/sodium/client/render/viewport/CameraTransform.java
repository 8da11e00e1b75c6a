// Stand-in for Sodium's camera position used by the section culler.
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
    public final double x, y, z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
