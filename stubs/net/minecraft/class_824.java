// Stand-in for the game's block-entity render dispatcher (class_824): builds the render state of block entities near the camera.
package net.minecraft;

public class class_824 {
    /** Block entities farther than this from the camera are not drawn. */
    private static final double RANGE = 64.0;

    /** Camera position of the frame being drawn. */
    private class_243 field_63069;

    /** Takes the camera position for the frame. */
    public void configure(class_4184 camera) {
        this.field_63069 = camera.method_71156();
    }

    /** The render state for a block entity, or null when it is out of range. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586, S extends class_11954> S method_74348(E blockEntity, float tickProgress,
                                                                       class_11683.class_11792 crumblingOverlay) {
        class_243 from = this.field_63069;
        class_2338 pos = blockEntity.method_11016();
        double dx = pos.method_10263() + 0.5 - from.field_1352;
        double dy = pos.method_10264() + 0.5 - from.field_1351;
        double dz = pos.method_10260() + 0.5 - from.field_1350;
        if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) return null;
        return (S) new class_11954(pos);
    }
}
