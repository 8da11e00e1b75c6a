/*
 * Builds the client at startup. It loads the config, publishes it through IsoConfigs and hands it
 * to one CameraController, which the tick handlers, HUD layers and client commands all capture. A
 * start-of-tick handler turns the interact-above key and either shift key into a vertical
 * interaction mode before input is used. An end-of-tick handler drains key presses into camera,
 * capture and settings actions, then ticks the capture, fluid-safety, occlusion and damage-number
 * systems in a fixed order. HUD layers are appended in registration order; every layer except
 * hints and the occluder debug view is skipped while field_1842 is set.
 */
package com.dorlezo.isocraft.client;

import com.dorlezo.isocraft.Isocraft;
import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.config.ConfigManager;
import com.dorlezo.isocraft.config.IsoConfigs;
import com.dorlezo.isocraft.input.IsoArrowIndicator;
import com.dorlezo.isocraft.input.IsoClickToMove;
import com.dorlezo.isocraft.input.IsoContextCursor;
import com.dorlezo.isocraft.input.IsoKeybinds;
import com.dorlezo.isocraft.input.IsoTargeting;
import com.dorlezo.isocraft.input.VerticalInteractionMode;
import com.dorlezo.isocraft.menu.IsoBubbles;
import com.dorlezo.isocraft.occlusion.FloorSnapshot;
import com.dorlezo.isocraft.occlusion.IsoOcclusion;
import com.dorlezo.isocraft.occlusion.Occluder;
import com.dorlezo.isocraft.occlusion.RevealSnapshot;
import com.dorlezo.isocraft.render.IsoBridgeGhost;
import com.dorlezo.isocraft.render.IsoDamageNumbers;
import com.dorlezo.isocraft.render.IsoFloorAccessIndicator;
import com.dorlezo.isocraft.render.IsoGhostRenderer;
import com.dorlezo.isocraft.render.IsoLootBeams;
import com.dorlezo.isocraft.render.IsoNameplates;
import com.dorlezo.isocraft.render.IsoThreatPing;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side entry point.
 *
 * <p>Wires together config, keybinds, the camera controller, the HUD
 * overlays, the settings screen, and the {@code /isocraft} client command.</p>
 */
@Environment(EnvType.CLIENT)
public final class IsocraftClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The config is loaded before IsoConfigs.init and before the controller is built, so both
        // start from the loaded values rather than the defaults.
        ConfigManager config = ConfigManager.createDefault();
        config.load();
        IsoConfigs.init(config);
        IsoCompat.logSummary();

        // This one controller instance is shared by every lambda below, including the reload
        // command, so all of them see the same camera state.
        CameraController controller = new CameraController(config);
        IsoCamera.init(controller);

        IsoKeybinds keys = new IsoKeybinds();
        // Migrate legacy defaults once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(keys::migrateLegacyDefaults);

        // Runs at the start of each tick so the mode is set before the end-of-tick handlers and
        // rendering read it; either the left or the right shift key counts.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            boolean shift = class_3675.method_15987(
                    client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                    || class_3675.method_15987(
                    client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);
            // The interact-above key only counts while the controller accepts input, so pressing
            // it with the camera off yields the non-intent chord.
            boolean intent = controller.inputActive() && keys.interactAbove.method_1434();
            IsoTargeting.setVerticalInteractionMode(
                    VerticalInteractionMode.fromChord(intent, shift));
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            IsoBubbles.tickPendingClose(client);
            while (keys.toggle.method_1436()) controller.toggle();
            while (keys.zoomIn.method_1436()) controller.adjustZoom(-1.0);
            while (keys.zoomOut.method_1436()) controller.adjustZoom(1.0);

            // Each rotate loop drains every pending press and records only whether there was at
            // least one, so a quick tap shorter than a tick still rotates once.
            boolean rotateCw = false;
            while (keys.rotateCw.method_1436()) rotateCw = true;
            boolean rotateCcw = false;
            while (keys.rotateCcw.method_1436()) rotateCcw = true;
            // A rotation counts if the key is held now or was tapped this tick, but only while the
            // controller accepts input.
            boolean rotateCwHeld = controller.inputActive()
                    && (keys.rotateCw.method_1434() || rotateCw);
            boolean rotateCcwHeld = controller.inputActive()
                    && (keys.rotateCcw.method_1434() || rotateCcw);
            // Gives -1, 0 or 1: clockwise alone gives 1, counter-clockwise alone gives -1, and
            // both together cancel to 0.
            controller.setRotationInput((rotateCwHeld ? 1 : 0) - (rotateCcwHeld ? 1 : 0));

            while (keys.pitchUp.method_1436()) controller.adjustPitch(5.0);
            while (keys.pitchDown.method_1436()) controller.adjustPitch(-5.0);
            while (keys.debugOcclusion.method_1436()) IsoOcclusion.toggleDebug();
            while (keys.aimIndicator.method_1436()) IsoArrowIndicator.toggle();
            // The settings screen opens only when field_1755 is null; a press while it is set is
            // consumed and ignored.
            while (keys.settings.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new IsoConfigScreen(config, null));
                }
            }
            while (keys.diorama.method_1436()) IsoDioramaShot.trigger(client);
            while (keys.dioramaGif.method_1436()) IsoGifRecorder.trigger(client);
            // The shot and recorder tick after their trigger loops, so a press in this tick is
            // handled in the same tick.
            IsoDioramaShot.tick(client);
            IsoGifRecorder.tick(client);
            controller.tickFluidSafety(client);
            IsoOcclusion.producer().tick();
            IsoDamageNumbers.tick(client);
        });

        // Each layer re-fetches the client through method_1551 on every frame instead of capturing
        // it.
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "aim_arc"),
                (graphics, tickDelta) -> {
                    if (!class_310.method_1551().field_1690.field_1842) IsoArrowIndicator.render(graphics);
                });
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "nameplates"),
                (graphics, tickDelta) -> {
                    if (!class_310.method_1551().field_1690.field_1842) IsoNameplates.render(graphics);
                });
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "damage_numbers"),
                (graphics, tickDelta) -> {
                    if (!class_310.method_1551().field_1690.field_1842) IsoDamageNumbers.render(graphics);
                });
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "loot_beams"),
                (graphics, tickDelta) -> {
                    if (!class_310.method_1551().field_1690.field_1842) IsoLootBeams.render(graphics);
                });
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "threat_ping"),
                (graphics, tickDelta) -> {
                    if (!class_310.method_1551().field_1690.field_1842) {
                        IsoThreatPing.render(graphics, class_310.method_1551());
                    }
                });
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "walk_marker"),
                (graphics, tickDelta) -> {
                    if (!class_310.method_1551().field_1690.field_1842) {
                        IsoClickToMove.render(graphics, class_310.method_1551());
                    }
                });
        // The ghost renderers register themselves. IsoHints gets the keybind object before its
        // layer is added, and that layer is drawn even while field_1842 is set.
        IsoGhostRenderer.register();
        IsoBridgeGhost.register();
        IsoHints.init(keys);
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "hints"),
                (graphics, tickDelta) -> IsoHints.render(graphics, class_310.method_1551()));
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "floor_access"),
                (graphics, tickDelta) -> {
                    class_310 client = class_310.method_1551();
                    if (!client.field_1690.field_1842) IsoFloorAccessIndicator.render(graphics, client);
                });
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "context_cursor"),
                (graphics, tickDelta) -> {
                    // The cursor is drawn only when input is active and the cursor has been
                    // initialized, so no stale position shows when the camera is first turned on.
                    if (controller.inputActive()
                            && controller.cursor().isInitialized()
                            && !class_310.method_1551().field_1690.field_1842) {
                        IsoContextCursor.render(graphics, controller);
                    }
                });

        // Debug overlay: dots at every occluder in the current RevealSnapshot,
        // colored by category, alpha = its weight.
        HudElementRegistry.addLast(
                class_2960.method_60655("isocraft", "occluder_debug"),
                (graphics, tickDelta) -> {
                    // Draws nothing unless occlusion debug was toggled on through its key and the
                    // controller is enabled; the field_1842 setting does not hide this layer.
                    if (!IsoOcclusion.debugEnabled()
                            || !controller.isEnabled()) return;
                    class_310 mc = class_310.method_1551();
                    if (mc == null || mc.field_1773 == null) return;
                    class_4184 cam = mc.field_1773.method_19418();
                    if (cam == null) return;
                    RevealSnapshot snap = IsoOcclusion.producer().snapshot();
                    int sw = mc.method_22683().method_4486();
                    int sh = mc.method_22683().method_4502();
                    // The aspect ratio uses method_4489 and method_4506, while sw and sh, which
                    // are used for pixel placement, come from method_4486 and method_4502.
                    float aspect = (float) mc.method_22683().method_4489() / (float) mc.method_22683().method_4506();
                    float fov = controller.effectiveProjectionFov(
                            mc.field_1690.method_41808().method_41753().floatValue());
                    // A near plane of 0.05 and a far plane of 2048 blocks; the field of view comes
                    // from the controller, so it matches the projection the camera actually uses.
                    Matrix4f vp = new Matrix4f()
                            .perspective((float) Math.toRadians(fov), aspect, 0.05f, 2048f);
                    // View rotation is the inverse (conjugate) of the camera orientation. No
                    // translation is applied, because each occluder is made relative to camPos
                    // before it is transformed.
                    vp.mul(new Matrix4f().rotation(
                            cam.method_23767().conjugate(new Quaternionf())));
                    class_243 camPos = cam.method_71156();
                    for (Occluder o : snap.occluders()) {
                        Vector4f clip = vp.transform(new Vector4f(
                                (float) (o.x() - camPos.field_1352), (float) (o.y() - camPos.field_1351),
                                (float) (o.z() - camPos.field_1350), 1f));
                        // Points with w at or below the near distance are behind or too close to
                        // the camera, and dividing by them would flip or blow up the coordinates.
                        if (clip.w <= 0.05f) continue; // behind camera
                        float ndcX = clip.x / clip.w;
                        float ndcY = clip.y / clip.w;
                        // The 1.1 bound keeps dots slightly past the screen edge so that markers
                        // near the border are still partly drawn.
                        if (ndcX < -1.1f || ndcX > 1.1f || ndcY < -1.1f || ndcY > 1.1f) continue;
                        // Maps NDC -1..1 to 0..sw; for example, ndcX 0.5 with sw 1920 gives (0.25
                        // + 0.5) × 1920 = 1440.
                        int xi = Math.round((ndcX * 0.5f + 0.5f) * sw);
                        // The Y axis is flipped because NDC Y points up while screen Y points
                        // down; ndcY 0.5 with sh 1080 gives (1 − 0.75) × 1080 = 270.
                        int yi = Math.round((1f - (ndcY * 0.5f + 0.5f)) * sh);
                        // Fills a 7×7 square from xi−3 to xi+4; the category sets the color and
                        // the occluder weight sets the alpha.
                        graphics.method_25294(xi - 3, yi - 3, xi + 4, yi + 4,
                                o.category().colorWithAlpha(o.weight()));
                    }
                    FloorSnapshot floor = snap.floor();
                    String floorLabel = "";
                    // The floor label appears only when floor awareness is on and the snapshot is
                    // enclosed. It shows "current/total" when the level is known, otherwise it
                    // shows active or none.
                    if (config.current().reveal().floorAwarenessOn() && snap.enclosed()) {
                        floorLabel = floor.levelKnown()
                                ? "  [floor " + floor.level().current() + "/" + floor.level().total() + "]"
                                : (floor.active() ? "  [floor active]" : "  [floor:none]");
                    }
                    // The status text is drawn at (4, 4) in opaque white; the carve count is
                    // appended only when the hidden set is non-empty.
                    graphics.method_27535(mc.field_1772,
                            class_2561.method_43470(
                                    "Isocraft occluders: " + snap.occluders().size()
                                            + (snap.indoors() ? "  [indoors]" : "")
                                            + (snap.mask().enclosed() ? "  [room]" : "")
                                            + floorLabel
                                            + (snap.hidden().isEmpty() ? ""
                                            : "  carve=" + snap.hidden().size())), 4, 4, 0xFFFFFFFF);
                });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(
                        ClientCommandManager.literal("isocraft")
                                .then(ClientCommandManager.literal("reload")
                                        .executes(ctx -> {
                                            // Reload rereads the config first and then resets the
                                            // controller, so the controller picks up the new
                                            // values.
                                            config.reload();
                                            controller.resetToConfig();
                                            ctx.getSource().sendFeedback(
                                                    class_2561.method_43470("Isocraft config reloaded."));
                                            // Returning 1 reports one successful execution to the
                                            // command dispatcher.
                                            return 1;
                                        }))
                                .then(ClientCommandManager.literal("toggle")
                                        .executes(ctx -> {
                                            controller.toggle();
                                            return 1;
                                        }))));

        Isocraft.LOGGER.info("Isocraft client ready (toggle: F8).");
    }
}
