// Stand-in for the game's world renderer (class_761): builds and culls sections, picks the entities and block
// entities to draw, records terrain and buffered passes and fires Fabric's world render events. Draws nothing.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class class_761 {
    private static final double ENTITY_SEARCH = 128.0;
    /** Sodium's search distance in blocks, as far as the game's own section search reaches. */
    private static final float SODIUM_DISTANCE = 32f;
    private static final RenderPipeline OUTLINE_BLIT = RenderPipeline.builder(class_10799.field_56838)
            .withLocation(class_10799.id("pipeline/entity_outline_blit"))
            .withVertexShader(class_10799.id("core/screenquad"))
            .withFragmentShader(class_10799.id("core/blit_screen"))
            .withBlend(com.mojang.blaze3d.pipeline.BlendFunction.TRANSLUCENT)
            .build();

    private final class_310 client;
    private final class_846 chunkBuilder = new class_846();
    private final class_8679 sectionSearch = new class_8679();
    private final class_897 entityRenderDispatcher = new class_897();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private class_638 world;
    /** With Sodium loaded, its section manager builds, culls and keeps the terrain instead of the game's. */
    private RenderSectionManager sodium;
    private LongSet visibleSections = new LongOpenHashSet();
    private final List<class_1297> renderedEntities = new ArrayList<>();
    private final List<class_1297> outlinedEntities = new ArrayList<>();
    private final List<class_11954> blockEntityStates = new ArrayList<>();
    private class_4597.Recording consumers = new class_4597.Recording();

    public class_761(class_310 client) {
        this.client = client;
    }

    /** The world pass of one frame; {@code projectionMatrix} here includes view bobbing, {@code basicProjection} not. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline,
                             class_4184 camera, Matrix4f positionMatrix, Matrix4f projectionMatrix,
                             Matrix4f basicProjection, GpuBufferSlice fog, Vector4f fogColor, boolean renderSky) {
        class_638 current = client.field_1687;
        if (current != world) {
            // A new world: every built section belongs to the old one.
            world = current;
            chunkBuilder.method_22752();
            sectionSearch.reset();
            sodium = current != null && FabricLoader.getInstance().isModLoaded("sodium") ? new RenderSectionManager(current) : null;
        }
        renderedEntities.clear();
        outlinedEntities.clear();
        blockEntityStates.clear();
        consumers = new class_4597.Recording();
        if (current == null) return;
        class_243 cam = camera.method_71156();
        class_4604 frustum = new class_4604(new Matrix4f(projectionMatrix).mul(positionMatrix),
                cam.field_1352, cam.field_1351, cam.field_1350);

        visibleSections = sectionSearch.method_52834(camera);
        Viewport viewport = new Viewport(new CameraTransform(cam.field_1352, cam.field_1351, cam.field_1350));
        // Iris draws its shadow pass, culled by Sodium, before the frame's own terrain.
        if (sodium != null && FabricLoader.getInstance().isModLoaded("iris"))
            IrisApi.getInstance().renderShadowPass(() -> sodium.findShadowVisible(viewport, SODIUM_DISTANCE));
        if (sodium != null) sodium.update(viewport, SODIUM_DISTANCE, true);
        else chunkBuilder.rebuild(current, visibleSections);
        List<class_846.class_851> drawn = new ArrayList<>();
        for (class_846.class_851 section : chunkBuilder.sections()) {
            class_2338 o = section.method_3670();
            if (visibleSections.contains(key(section)) && frustum.isVisible(o.method_10263(), o.method_10264(),
                    o.method_10260(), o.method_10263() + 16, o.method_10264() + 16, o.method_10260() + 16)) {
                drawn.add(section);
            }
        }
        class_276 target = client.method_1522();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Opaque terrain", target.method_71639(), OptionalInt.empty())) {
            drawLayer(pass, class_11515.field_60923, drawn, fog);
            drawLayer(pass, class_11515.field_60925, drawn, fog);
        }
        if (target.depthTexture() != null) {
            LongSet terrain = sodium != null ? sodium.meshedBlocks() : new LongOpenHashSet();
            if (sodium == null) drawn.forEach(section -> terrain.addAll(section.meshed()));
            target.depthTexture().depth = nearestDepth(terrain, new Matrix4f(projectionMatrix).mul(positionMatrix), cam);
        }

        // Only entities within 128 blocks of the camera are looked at; the game's renderer goes
        // through all the world's entities.
        for (class_1297 entity : current.method_8333(null, new class_238(cam, cam).method_1014(ENTITY_SEARCH), e -> true)) {
            // The focused entity is drawn only when the camera is away from its eyes.
            if (entity == camera.method_19331() && !camera.method_19333()) continue;
            if (!entityRenderDispatcher.method_3933(entity, frustum, cam.field_1352, cam.field_1351, cam.field_1350))
                continue;
            renderedEntities.add(entity);
            if (client.method_27022(entity)) outlinedEntities.add(entity);
        }
        blockEntityRenderDispatcher.configure(camera);
        float tickProgress = tickCounter.tickProgress();
        // Every block entity of the world is asked for a state; the game's renderer takes them
        // from the built sections in view.
        for (class_2586 blockEntity : current.blockEntities()) {
            class_11954 state = blockEntityRenderDispatcher.method_74348(blockEntity, tickProgress, null);
            if (state != null) blockEntityStates.add(state);
        }

        class_4587 matrices = new class_4587();
        WorldRenderEvents.BEFORE_TRANSLUCENT.invoker().beforeTranslucent(new WorldRenderContext(matrices, consumers));
        if (!matrices.isEmpty()) throw new IllegalStateException("matrix stack left pushed by a world render listener");
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Translucent", target.method_71639(), OptionalInt.empty())) {
            drawLayer(pass, class_11515.field_60926, drawn, fog);
            drawLayer(pass, class_11515.field_60927, drawn, fog);
            for (Map.Entry<class_12249, class_4588.Recording> e : consumers.layers.entrySet()) {
                if (e.getValue().vertices.isEmpty()) continue;
                pass.setPipeline(e.getKey().pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("Fog", fog);
                pass.draw(0, e.getValue().vertices.size());
            }
        }
    }

    /** The window depth (0 near, 1 far) of the nearest meshed block centre in front of the camera; 1 for none. */
    private static double nearestDepth(LongSet meshed, Matrix4f projView, class_243 cam) {
        double nearest = 1.0;
        Vector4f v = new Vector4f();
        for (long p : meshed) {
            v.set((float) (class_2338.method_10061(p) + 0.5 - cam.field_1352),
                    (float) (class_2338.method_10071(p) + 0.5 - cam.field_1351),
                    (float) (class_2338.method_10083(p) + 0.5 - cam.field_1350), 1F).mul(projView);
            if (v.w <= 0) continue;
            double depth = v.z / v.w * 0.5 + 0.5;
            if (depth >= 0 && depth < nearest) nearest = depth;
        }
        return nearest;
    }

    private static long key(class_846.class_851 section) {
        class_2338 o = section.method_3670();
        return class_4076.method_18685(o.method_10263() >> 4, o.method_10264() >> 4, o.method_10260() >> 4);
    }

    private static void drawLayer(RenderPass pass, class_11515 layer, List<class_846.class_851> sections,
                                  GpuBufferSlice fog) {
        int vertices = 0;
        for (class_846.class_851 section : sections) vertices += section.vertexCount(layer);
        if (vertices == 0) return;
        pass.setPipeline(layer.pipeline());
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Fog", fog);
        pass.draw(0, vertices);
    }

    /** Draws the entity outline target over the main target when the frame outlined any entity. */
    public void method_3254() {
        if (outlinedEntities.isEmpty()) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Entity outlines", client.method_1522().method_71639(), OptionalInt.empty())) {
            pass.setPipeline(OUTLINE_BLIT);
            pass.draw(0, 3);
        }
    }

    /** Reload: drops every built section, so all are built again. */
    public void method_3279() {
        chunkBuilder.method_22752();
        sectionSearch.reset();
        if (sodium != null) sodium = new RenderSectionManager(world);
    }

    /** Schedules a section (section coordinates) for rebuilding. */
    public void method_8571(int x, int y, int z) {
        if (sodium != null) sodium.scheduleRebuild(x, y, z);
        else chunkBuilder.scheduleRebuild(x, y, z);
    }

    /** Stand-in only: a block changed; rebuilds every section its faces or its neighbours' faces lie in. */
    public void scheduleBlockRebuild(class_2338 pos) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    method_8571((pos.method_10263() + dx) >> 4, (pos.method_10264() + dy) >> 4,
                            (pos.method_10260() + dz) >> 4);
    }

    /** Stand-in only: blocks that produced geometry in the sections the last frame searched. */
    public LongSet meshedBlocks() {
        if (sodium != null) return sodium.meshedBlocks();
        LongSet out = new LongOpenHashSet();
        for (class_846.class_851 section : chunkBuilder.sections()) {
            if (visibleSections.contains(key(section))) out.addAll(section.meshed());
        }
        return out;
    }

    /** Stand-in only: with Sodium, the sections its culling and the shadow pass found. */
    public String sodiumSections() {
        return sodium == null ? "sections: no Sodium" : sodium.visibleCounts();
    }

    /** Stand-in only: what the last frame drew. */
    public List<class_1297> renderedEntities() {
        return renderedEntities;
    }

    public List<class_1297> outlinedEntities() {
        return outlinedEntities;
    }

    public List<class_11954> blockEntityStates() {
        return blockEntityStates;
    }

    public class_4597.Recording consumers() {
        return consumers;
    }
}
