// Stand-in for Sodium's viewport: the camera transform and the section it is in (no frustum).
package net.caffeinemc.mods.sodium.client.render.viewport;

import net.minecraft.class_2338;
import net.minecraft.class_4076;

public class Viewport {
    private final CameraTransform transform;
    private final class_4076 chunkCoord;

    public Viewport(CameraTransform transform) {
        this.transform = transform;
        class_2338.class_2339 pos = new class_2338.class_2339();
        pos.method_10103((int) Math.floor(transform.x), (int) Math.floor(transform.y), (int) Math.floor(transform.z));
        this.chunkCoord = class_4076.method_18682(pos);
    }

    public CameraTransform getTransform() {
        return this.transform;
    }

    public class_4076 getChunkCoord() {
        return this.chunkCoord;
    }
}
