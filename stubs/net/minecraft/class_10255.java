// Stand-in for the game's boat kind (class_10255): paddles from its client-player rider's keys (left/right turn, forward pushes).
package net.minecraft;

/**
 * Unlike the game's floating boats, this one gains 0.04 of downward speed every tick, in water or
 * not.
 */
public class class_10255 extends class_1297 {
    public class_10255(class_1937 world) {
        super(world, "boat", 1.375f, 0.5625f, 0.5f);
    }

    @Override
    public boolean method_5863() {
        return !removed;
    }

    @Override
    protected void tickPhysics() {
        double ax = 0, az = 0;
        if (passenger instanceof class_746 p) {
            class_10185 in = p.field_3913.field_54155;
            if (in.comp_3161()) yaw -= 1f;
            if (in.comp_3162()) yaw += 1f;
            double push = (in.comp_3159() ? 0.04 : 0) - (in.comp_3160() ? 0.005 : 0);
            double w = Math.toRadians(yaw);
            ax = -Math.sin(w) * push;
            az = Math.cos(w) * push;
        }
        velocity = new class_243((velocity.field_1352 + ax) * 0.9, velocity.field_1351 - 0.04, (velocity.field_1350 + az) * 0.9);
        move(velocity.field_1352, velocity.field_1351, velocity.field_1350);
    }
}
