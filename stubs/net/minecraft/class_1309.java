// Stand-in for the game's living entity (class_1309): health, effects, hands, item use and walking physics.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_1309 extends class_1297 {
    protected float health, maxHealth = 20f, absorption;
    protected int armor, deathTicks, useTicks;
    public final Set<class_1294> effects = new HashSet<>();
    protected class_1799 mainHand = class_1799.EMPTY, offHand = class_1799.EMPTY, activeItem = class_1799.EMPTY;
    protected boolean gliding; // an elytra glide, started by the play script's `glide`, ended by ground or water

    public class_1309(class_1937 world, String kind, float width, float height) {
        super(world, kind, width, height, height * 0.85f);
        health = maxHealth;
    }

    protected class_1309(class_1937 world, String kind, float width, float height, float eyeHeight) {
        super(world, kind, width, height, eyeHeight);
        health = maxHealth;
    }

    @Override
    public void tick() {
        super.tick();
        // Air stops at -20 without drowning damage; the game then resets air to 0 and deals
        // damage.
        if (method_5869()) air = Math.max(-20, air - 1);
        else air = Math.min(method_5748(), air + 4);
        if (method_6115()) useTicks++;
        if (method_29504() && ++deathTicks >= 20) removed = true;
    }

    @Override
    protected void tickPhysics() {
        method_6007();
    }

    /** Movement tick: a mob without input just falls and slows down. */
    public void method_6007() {
        if (vehicle == null) travel(0f, 0f, false, 1f);
    }

    /** Applies one tick of walking, swimming, climbing or flying from a body-local input (sideways = left). */
    protected void travel(float sideways, float forward, boolean jump, float speedScale) {
        double w = Math.toRadians(yaw), sin = Math.sin(w), cos = Math.cos(w);
        double ix = sideways * cos - forward * sin, iz = sideways * sin + forward * cos;
        class_243 v = velocity;
        double vx = v.field_1352, vy = v.field_1351, vz = v.field_1350;
        boolean water = method_5799();
        if (gliding && (onGround || water)) gliding = false;
        if (gliding) {
            // Glide: the speed turns toward the look; diving gains speed, climbing spends it, gravity sags.
            class_243 look = method_5720();
            double speed = Math.max(0, Math.sqrt(vx * vx + vy * vy + vz * vz) * 0.99 - look.field_1351 * 0.08);
            vx = vx * 0.7 + look.field_1352 * speed * 0.3;
            vy = vy * 0.7 + look.field_1351 * speed * 0.3 - 0.02;
            vz = vz * 0.7 + look.field_1350 * speed * 0.3;
        } else if (flying()) {
            vy = vy * 0.6 + (jump ? 0.15 : 0) - (sneaking() ? 0.15 : 0);
            vx = vx * 0.91 + ix * 0.05 * speedScale;
            vz = vz * 0.91 + iz * 0.05 * speedScale;
        } else if (water) {
            vy = vy * 0.8 - 0.02 + (jump ? 0.06 : 0);
            vx = vx * 0.8 + ix * 0.02 * speedScale;
            vz = vz * 0.8 + iz * 0.02 * speedScale;
        } else {
            double acc = onGround ? 0.1 : 0.02, drag = onGround ? 0.546 : 0.91;
            vx = vx * drag + ix * acc * speedScale;
            vz = vz * drag + iz * acc * speedScale;
            vy = jump && onGround ? 0.42 : (vy - 0.08) * 0.98;
            if (method_6101()) vy = jump || field_5976 ? 0.2 : Math.max(vy, -0.15);
        }
        velocity = new class_243(vx, vy, vz);
        move(vx, vy, vz);
    }

    protected boolean flying() { return false; }
    protected boolean sneaking() { return false; }

    /** Stand-in: takes damage (absorption first). */
    public void hurt(float amount) {
        float a = Math.min(absorption, amount);
        absorption -= a;
        // Armor is not applied here; in the game armor reduces the damage.
        health = Math.max(0f, health - (amount - a));
    }

    /** Stand-in: heals, up to the maximum health. */
    public void heal(float amount) {
        health = Math.min(maxHealth, health + amount);
    }

    public float method_6032() { return health; }
    public float method_6063() { return maxHealth; }
    public float method_6067() { return absorption; }
    public int method_6096() { return armor; }
    public boolean method_6059(class_1294 effect) { return effects.contains(effect); }
    public boolean method_29504() { return health <= 0f; }
    @Override public boolean method_5805() { return !removed && health > 0f; }
    @Override public boolean method_5863() { return !removed; }
    public boolean method_6128() { return gliding; }

    /** Stand-in: opens the elytra in the air (the play script's `glide`). */
    public void startGliding() {
        // The game also requires an elytra to be worn; here none is needed.
        gliding = !onGround && !method_5799();
    }

    /** On a ladder-like block (class_2399) or a class_3736 at the feet. */
    public boolean method_6101() {
        class_2248 b = world.method_8320(method_24515()).method_26204();
        return b instanceof class_2399 || b instanceof class_3736;
    }

    public class_1799 method_6047() { return mainHand; }
    public class_1799 method_6079() { return offHand; }

    public class_1799 getStackInHand(class_1268 hand) {
        return hand == class_1268.field_5808 ? method_6047() : method_6079();
    }

    public void setStackInHand(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) mainHand = stack;
        else offHand = stack;
    }

    public boolean method_6115() { return !activeItem.method_7960(); }
    public class_1799 method_6030() { return activeItem; }
    public int method_6048() { return method_6115() ? useTicks : 0; }

    /** Stand-in: starts using the stack in the hand (bow draw, crossbow load). */
    public void startUsing(class_1268 hand) {
        activeItem = getStackInHand(hand);
        useTicks = 0;
    }

    /** Stand-in: releases the item in use; a crossbow held 25 ticks or more comes out loaded with an arrow. */
    public void stopUsing() {
        // Loads without taking an arrow, unlike the game, which needs and uses up ammunition.
        if (activeItem.method_7909() instanceof class_1764 && useTicks >= 25)
            activeItem.set(class_9334.field_49649, new class_9278(java.util.List.of(new class_1799(class_1802.byName("arrow"), 1))));
        activeItem = class_1799.EMPTY;
        useTicks = 0;
    }
}
