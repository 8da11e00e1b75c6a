// Stand-in for the game's entity (class_1297): position, rotation, velocity, box and plain block-collision physics.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Entities here meet block shapes only, never each other; in the game, boats collide with entities
 * and crowded mobs push apart.
 */
public class class_1297 {
    private static int nextId = 1;
    private final int id = nextId++;
    protected final class_1937 world;
    protected final String kind;
    protected final float width, height, eyeHeight;
    protected double x, y, z, lastX, lastY, lastZ;
    protected float yaw, pitch, bodyYaw, headYaw;
    protected class_243 velocity = new class_243(0, 0, 0);
    protected boolean onGround, removed, invisible;
    public boolean field_5976; // collided horizontally on the last move
    protected int air = 300;
    protected class_1297 vehicle, passenger;
    public class_2561 customName;

    public class_1297(class_1937 world, String kind, float width, float height, float eyeHeight) {
        this.world = world;
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** Stand-in factory for the play script's `spawn KIND`; null for an unknown kind. */
    public static class_1297 create(String kind, class_1937 world) {
        return switch (kind) {
            case "zombie" -> new class_1569(world);
            case "villager" -> new class_1646(world);
            case "horse" -> new class_1496(world);
            case "wolf" -> new class_1321(world);
            case "armor_stand" -> new class_1531(world);
            case "item_frame" -> new class_1533(world);
            case "boat" -> new class_10255(world);
            case "wandering_trader" -> new class_3989(world);
            case "camel" -> new class_8836(world);
            case "allay" -> new class_7298(world);
            case "pig", "cow", "sheep" -> new class_1309(world, kind, 0.9f, 0.9f);
            default -> null;
        };
    }

    /** Stand-in: places the entity (and its last-tick position) at x, y, z. */
    public void setPos(double x, double y, double z) {
        this.x = lastX = x;
        this.y = lastY = y;
        this.z = lastZ = z;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** One game tick: remembers the last position, moves, and keeps a rider on its vehicle. */
    public void tick() {
        lastX = x;
        lastY = y;
        lastZ = z;
        if (vehicle != null && vehicle.removed) stopRiding();
        tickPhysics();
        if (vehicle != null) {
            x = vehicle.x;
            // Riders sit at three quarters of the vehicle's height for every pairing; the game
            // seats them at each vehicle type's passenger attachment points.
            y = vehicle.y + vehicle.height * 0.75;
            z = vehicle.z;
        }
    }

    /** Falling and sliding of a thing with no will of its own. */
    protected void tickPhysics() {
        if (vehicle != null) return;
        velocity = new class_243(velocity.field_1352, velocity.field_1351 - 0.04, velocity.field_1350);
        move(velocity.field_1352, velocity.field_1351, velocity.field_1350);
        // Ground friction is 0.6 on any block; the game uses the block's slipperiness, 0.98 for
        // ice.
        double f = onGround ? 0.6 * 0.98 : 0.98;
        velocity = new class_243(velocity.field_1352 * f, velocity.field_1351 * 0.98, velocity.field_1350 * f);
    }

    /** Moves by the given amount, stopped by block collision shapes (y, then x, then z) with a 0.6 step-up. */
    protected void move(double dx, double dy, double dz) {
        boolean wasOnGround = onGround;
        double[] b = box();
        // The 0.6 step-up holds for every kind; the game uses each entity's step height, a full
        // block for horses.
        List<double[]> shapes = blockBoxes(b, dx, dy - 0.6, dz);
        double[] r = collide(shapes, b.clone(), dx, dy, dz);
        if (wasOnGround && (r[0] != dx || r[2] != dz)) {
            double[] s = collide(shapes, b.clone(), dx, 0.6, dz);
            double[] down = collide(shapes, new double[]{b[0] + s[0], b[1] + s[1], b[2] + s[2], b[3] + s[0], b[4] + s[1], b[5] + s[2]}, 0, -s[1], 0);
            s[1] += down[1];
            if (s[0] * s[0] + s[2] * s[2] > r[0] * r[0] + r[2] * r[2] + 1e-9) r = s;
        }
        x += r[0];
        y += r[1];
        z += r[2];
        onGround = dy < 0 && r[1] != dy || wasOnGround && r[1] > 0 && dy <= 0;
        field_5976 = r[0] != dx || r[2] != dz;
        velocity = new class_243(r[0] != dx ? 0 : velocity.field_1352, r[1] != dy ? 0 : velocity.field_1351,
                r[2] != dz ? 0 : velocity.field_1350);
    }

    /**
     * Always y, then x, then z; the game takes y, then whichever of x and z is larger, then the
     * other.
     */
    private static double[] collide(List<double[]> shapes, double[] b, double dx, double dy, double dz) {
        dy = clip(shapes, b, 1, dy);
        dx = clip(shapes, b, 0, dx);
        dz = clip(shapes, b, 2, dz);
        return new double[]{dx, dy, dz};
    }

    /** Shortens movement d along axis a so box b does not enter any shape, then shifts b by it. */
    private static double clip(List<double[]> shapes, double[] b, int a, double d) {
        for (double[] s : shapes) {
            boolean overlap = true;
            for (int o = 0; o < 3; o++) {
                if (o != a && (s[o + 3] <= b[o] + 1e-7 || s[o] >= b[o + 3] - 1e-7)) overlap = false;
            }
            if (!overlap) continue;
            if (d > 0 && s[a] >= b[a + 3] - 1e-7) d = Math.min(d, s[a] - b[a + 3]);
            else if (d < 0 && s[a + 3] <= b[a] + 1e-7) d = Math.max(d, s[a + 3] - b[a]);
        }
        b[a] += d;
        b[a + 3] += d;
        return d;
    }

    /** Collision boxes of the blocks around the box swept by the move, as {minX, minY, minZ, maxX, maxY, maxZ}. */
    private List<double[]> blockBoxes(double[] b, double dx, double dy, double dz) {
        List<double[]> out = new ArrayList<>();
        class_2350.class_2351[] axes = {class_2350.class_2351.field_11048, class_2350.class_2351.field_11052, class_2350.class_2351.field_11051};
        int x0 = (int) Math.floor(b[0] + Math.min(dx, 0)) - 1, x1 = (int) Math.floor(b[3] + Math.max(dx, 0)) + 1;
        int y0 = (int) Math.floor(b[1] + Math.min(dy, 0)) - 1, y1 = (int) Math.floor(b[4] + Math.max(dy, 0.6)) + 1;
        int z0 = (int) Math.floor(b[2] + Math.min(dz, 0)) - 1, z1 = (int) Math.floor(b[5] + Math.max(dz, 0)) + 1;
        for (int i = x0; i <= x1; i++) for (int j = y0; j <= y1; j++) for (int k = z0; k <= z1; k++) {
            class_2338 p = new class_2338(i, j, k);
            // One box per block, spanning its shape's bounds, so a shape of several boxes such as
            // stairs blocks as its whole bounding box; the game collides with each box.
            class_265 shape = world.method_8320(p).method_26220(world, p);
            if (shape.method_1110()) continue;
            int[] o = {i, j, k};
            double[] s = new double[6];
            for (int a = 0; a < 3; a++) {
                s[a] = o[a] + shape.method_1091(axes[a]);
                s[a + 3] = o[a] + shape.method_1105(axes[a]);
            }
            out.add(s);
        }
        return out;
    }

    private double[] box() {
        double h = width / 2.0;
        return new double[]{x - h, y, z - h, x + h, y + height, z + h};
    }

    /** True when any block the box overlaps is water. */
    protected boolean inWater(double yFrom, double yTo) {
        double h = width / 2.0;
        // Only the water block counts, as a full cube whatever its level; the game reads each
        // block's fluid and its height, so waterlogged blocks differ.
        for (int i = (int) Math.floor(x - h); i <= (int) Math.floor(x + h - 1e-7); i++)
            for (int j = (int) Math.floor(yFrom); j <= (int) Math.floor(yTo - 1e-7); j++)
                for (int k = (int) Math.floor(z - h); k <= (int) Math.floor(z + h - 1e-7); k++)
                    if (world.method_8320(new class_2338(i, j, k)).method_27852(class_2246.field_10382)) return true;
        return false;
    }

    public class_1937 method_73183() { return world; }
    public int method_5628() { return id; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public double method_23320() { return y + eyeHeight; }
    public int method_31477() { return (int) Math.floor(x); }
    public int method_31479() { return (int) Math.floor(z); }
    public class_2338 method_24515() { return new class_2338(method_31477(), (int) Math.floor(y), method_31479()); }
    public class_243 method_73189() { return new class_243(x, y, z); }
    public class_243 method_33571() { return new class_243(x, y + eyeHeight, z); }

    /** The position interpolated between the last tick and this one. */
    public class_243 method_30950(float t) {
        return new class_243(lastX + (x - lastX) * t, lastY + (y - lastY) * t, lastZ + (z - lastZ) * t);
    }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = Math.max(-90f, Math.min(90f, pitch)); }
    public void method_5636(float bodyYaw) { this.bodyYaw = bodyYaw; }
    public void method_5847(float headYaw) { this.headYaw = headYaw; }

    /** Unit look vector; yaw 0 faces +z, pitch 90 looks down. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        return new class_243(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_243 method_18798() { return velocity; }
    public void method_18800(double vx, double vy, double vz) { velocity = new class_243(vx, vy, vz); }
    public boolean method_24828() { return onGround; }
    public boolean method_5799() { return inWater(y, y + height); }
    public boolean method_5869() { return inWater(y + eyeHeight, y + eyeHeight + 1e-3); }

    public class_238 method_5829() {
        double h = width / 2.0;
        return new class_238(new class_243(x - h, y, z - h), new class_243(x + h, y + height, z + h));
    }

    public float method_5871() { return 0f; }
    public boolean method_5805() { return !removed; }
    public boolean method_5863() { return !removed && !(this instanceof class_1542); }
    public boolean method_7325() { return false; }
    public boolean method_5767() { return invisible; }
    public boolean method_5756(class_1657 viewer) { return method_5767(); }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public int method_5669() { return air; }
    public int method_5748() { return 300; }
    public boolean method_16914() { return customName != null; }

    public class_2561 method_5476() {
        return customName != null ? customName : class_2561.method_43471("entity.minecraft." + kind);
    }

    public double method_5858(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Stand-in: seats this entity on the vehicle (one passenger each). */
    public void startRiding(class_1297 v) {
        // The game lets boats and camels carry two riders.
        if (v.passenger != null || v == this) return;
        vehicle = v;
        v.passenger = this;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passenger = null;
        vehicle = null;
    }

    @Override
    public String toString() {
        return kind + "#" + id + String.format(" (%.2f, %.2f, %.2f)", x, y, z);
    }
}
