// Stand-in for the game's game renderer (class_757): each frame updates the crosshair target and the camera,
// builds the projection, has the client's world renderer draw the world, then clears depth and draws the hand.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

public class class_757 {
    /** Render distance, in chunks, that the far plane follows. */
    private static final int RENDER_DISTANCE = 12;
    private static final Vector4f FOG_COLOR = new Vector4f(0.62F, 0.75F, 1.0F, 1.0F);

    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_9922 allocator = new class_9922();
    private final GpuBuffer fog = new GpuBuffer("Fog", 136, 32);
    private class_243 bobLastPos;
    private double bobWalked;
    private float lastHealth = Float.NaN;
    private int hurtFrames;
    private boolean handRendered;
    private boolean viewShaken;

    public class_757(class_310 client) {
        this.client = client;
    }

    public class_4184 method_19418() {
        return camera;
    }

    /** Stand-in only: whether the last frame drew the first-person hand. */
    public boolean handRendered() {
        return handRendered;
    }

    /** Stand-in only: whether the last frame's view was swayed by bobbing or the hurt tilt. */
    public boolean viewShaken() {
        return viewShaken;
    }

    /** The frame's game render; {@code tick} says whether the world is drawn this frame. */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        RenderSystem.getDevice().passes.clear();
        handRendered = false;
        if (tick && client.field_1687 != null && client.field_1724 != null) {
            method_3188(tickCounter);
            client.field_1769.method_3254();
        }
    }

    /** The world render: target, camera, projection, the world pass, then the hand over cleared depth. */
    public void method_3188(class_9779 tickCounter) {
        float tickProgress = tickCounter.tickProgress();
        method_3190(tickProgress);
        class_5498 perspective = client.field_1690.method_31044();
        camera.method_19321(client.field_1687, client.field_1724, !perspective.method_31034(), false, tickProgress);

        class_1041 window = client.method_22683();
        float aspect = (float) window.method_4489() / Math.max(1, window.method_4506());
        Matrix4f basicProjection = new Matrix4f().setPerspective(
                (float) Math.toRadians(method_3196(camera, tickProgress, true)), aspect, 0.05F, method_32796());
        class_4587 bob = new class_4587();
        method_3198(bob, tickProgress);
        // The game calls bobbing only with the view bobbing option on; this stub always calls it.
        method_3186(bob, tickProgress);
        viewShaken = !bob.top().equals(new Matrix4f(), 1e-6F);
        Matrix4f projection = new Matrix4f(basicProjection).mul(bob.top());
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));

        // Fog block: colour, then start and end distance.
        float far = method_32796();
        ByteBuffer fogData = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        fogData.putFloat(FOG_COLOR.x).putFloat(FOG_COLOR.y).putFloat(FOG_COLOR.z).putFloat(FOG_COLOR.w)
                .putFloat(far * 0.9F).putFloat(far).flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(fog.slice(), fogData);

        client.field_1769.method_22710(allocator, tickCounter, true, camera, view, projection, basicProjection,
                fog.slice(), FOG_COLOR, true);
        RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(client.method_1522().depthTexture(), 1.0);
        method_3172(camera, tickProgress);
    }

    /** Updates the crosshair target: the nearest of the looked-at block and entity within the player's reach. */
    public void method_3190(float tickProgress) {
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null || world == null) return;
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        class_239 target = world.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(player.method_55754())),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
        double best = target.method_17783() == class_239.class_240.field_1333
                ? Double.MAX_VALUE : eye.method_1025(target.method_17784());
        double reach = player.method_55755();
        best = Math.min(best, reach * reach);
        class_243 end = eye.method_1019(look.method_1021(reach));
        class_1297 targeted = null;
        for (class_1297 entity : world.method_8333(player, new class_238(eye, end).method_1014(1.0), e -> true)) {
            Optional<class_243> hit = entity.method_5829().method_992(eye, end);
            if (hit.isPresent() && eye.method_1025(hit.get()) < best) {
                best = eye.method_1025(hit.get());
                targeted = entity;
                target = new class_3966(entity, hit.get());
            }
        }
        client.field_1765 = target;
        client.field_1692 = targeted;
    }

    /** The field of view in degrees: the option while it may change, 70 otherwise. */
    public float method_3196(class_4184 camera, float tickProgress, boolean changingFov) {
        // The game's renderer also applies the movement field-of-view multiplier and narrows the
        // view underwater; this stub does neither.
        return changingFov ? client.field_1690.method_41808().method_41753().floatValue() : 70.0F;
    }

    /** The far plane distance. */
    public float method_32796() {
        // Fixed at 12 chunks; the game's renderer follows the render distance option.
        return RENDER_DISTANCE * 16 * 4.0F;
    }

    /** View bobbing: sways the view with the distance the player walked, more while moving. */
    public void method_3186(class_4587 matrices, float tickProgress) {
        class_243 pos = client.field_1724.method_73189();
        double step = bobLastPos == null ? 0 : Math.hypot(pos.field_1352 - bobLastPos.field_1352,
                pos.field_1350 - bobLastPos.field_1350);
        bobLastPos = pos;
        bobWalked += step;
        float amount = (float) Math.min(step / 0.2, 1.0) * 0.05F;
        float phase = (float) (bobWalked * Math.PI);
        matrices.method_22904(Math.sin(phase) * amount * 0.5, -Math.abs(Math.cos(phase) * amount), 0);
        matrices.multiply(new Quaternionf().rotationZ((float) Math.toRadians(Math.sin(phase) * amount * 3)));
    }

    /** Hurt tilt: rolls the view for a few frames after the player's health dropped. */
    public void method_3198(class_4587 matrices, float tickProgress) {
        float health = client.field_1724.method_6032();
        if (health < lastHealth) hurtFrames = 10;
        lastHealth = health;
        if (hurtFrames <= 0) return;
        matrices.multiply(new Quaternionf().rotationZ((float) Math.toRadians(Math.sin(hurtFrames-- / 10.0 * Math.PI) * 14)));
    }

    /** Draws the first-person hand, in first person with the HUD shown. */
    public void method_3172(class_4184 camera, float tickProgress) {
        handRendered = client.field_1690.method_31044().method_31034() && !client.field_1690.field_1842;
    }
}
