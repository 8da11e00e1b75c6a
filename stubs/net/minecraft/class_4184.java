// Stand-in for the game's camera (class_4184): position, yaw/pitch and rotation, focused entity, set at the entity's eyes each frame.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private static final double THIRD_PERSON_DISTANCE = 4.0;

    private class_1937 area;
    private class_1297 focusedEntity;
    private class_243 pos = new class_243(0, 0, 0);
    private class_2338 blockPos = class_2338.method_49638(pos);
    private float yaw;
    private float pitch;
    private final Quaternionf rotation = new Quaternionf();
    private boolean field_18719; // third person (the focused entity is drawn)

    /** Places the camera at the focused entity's eyes, looking its way; third person backs it off. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson,
                             boolean inverseView, float tickProgress) {
        this.area = area;
        this.focusedEntity = focusedEntity;
        this.field_18719 = thirdPerson;
        double eyeHeight = focusedEntity.method_33571().field_1351 - focusedEntity.method_23318();
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        method_19322(focusedEntity.method_30950(tickProgress).method_1031(0, eyeHeight, 0));
        if (thirdPerson) {
            if (inverseView) method_19325(yaw + 180, -pitch);
            // Back off along the view direction (-Z in view space).
            org.joml.Vector3f back = rotation.transform(new org.joml.Vector3f(0, 0, 1));
            // A fixed 4 blocks here; the game shortens it where blocks are in the way.
            method_19322(pos.method_1031(back.x * THIRD_PERSON_DISTANCE, back.y * THIRD_PERSON_DISTANCE,
                    back.z * THIRD_PERSON_DISTANCE));
        }
    }

    /** Yaw 0 looks to +Z and 90 to -X; positive pitch looks down. View space looks down -Z. */
    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) -Math.toRadians(pitch), 0f);
    }

    protected void method_19322(class_243 pos) {
        this.pos = pos;
        this.blockPos = class_2338.method_49638(pos);
    }

    public class_243 method_71156() {
        return pos;
    }

    public class_2338 method_19328() {
        return blockPos;
    }

    public float method_19330() {
        return yaw;
    }

    public float method_19329() {
        return pitch;
    }

    public class_1297 method_19331() {
        return focusedEntity;
    }

    /** Rotation from view space to world space. */
    public Quaternionf method_23767() {
        return rotation;
    }

    public boolean method_19333() {
        return field_18719;
    }

    /** The fluid at the camera's block: lava, water or none. */
    public class_5636 method_19334() {
        // Checks the whole block only, with no powder snow; the game compares the camera with the
        // fluid's surface height.
        class_3610 fluid = area == null ? class_3610.EMPTY : area.method_8316(blockPos);
        if (fluid.method_15769()) return class_5636.field_27888;
        return fluid == class_3610.WATER ? class_5636.field_27886 : class_5636.field_27885;
    }
}
