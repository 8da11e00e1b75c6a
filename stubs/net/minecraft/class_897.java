// Stand-in for the game's entity render dispatcher (class_897): decides which entities a frame draws.
package net.minecraft;

public class class_897 {
    /** Entities farther than this from the camera are not drawn. */
    private static final double RANGE = 128.0;

    /** Should render: the entity's box (grown by half a block) is within range and inside the frustum. */
    public boolean method_3933(class_1297 entity, class_4604 frustum, double cameraX, double cameraY, double cameraZ) {
        class_238 box = entity.method_5829();
        double dx = (box.field_1323 + box.field_1320) / 2 - cameraX;
        double dy = (box.field_1322 + box.field_1325) / 2 - cameraY;
        double dz = (box.field_1321 + box.field_1324) / 2 - cameraZ;
        if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) return false;
        return frustum.isVisible(box.method_1014(0.5));
    }
}
