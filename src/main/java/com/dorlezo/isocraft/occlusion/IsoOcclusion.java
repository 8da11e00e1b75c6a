/*
 * Picks, for each render generation, the set of hidden block positions to carve, and tracks which
 * of those positions and sections the vanilla or Sodium mesh pipelines have actually uploaded.
 * refreshRenderHidden reads the producer snapshot, runs it through RendererCapabilityPolicy and
 * publishes a new RenderGeneration only when the set instance or the world changes. Mesh builders
 * bind a capture to the generation current when they start; commits acknowledge positions and
 * sections only while that generation is still current or fence-compatible. The Sodium path needs
 * this call order: beginSodiumMeshCapture, captureSodiumHidden, finishSodiumMeshCapture, then
 * beginSodiumPresentationBatch, stageSodiumMeshPresented, commitSodiumPresentationBatch.
 * Visibility queries read the current generation and the shown mask.
 */
package com.dorlezo.isocraft.occlusion;

import com.dorlezo.isocraft.camera.CameraController;
import com.dorlezo.isocraft.camera.IsoCamera;
import com.dorlezo.isocraft.compat.IsoCompat;
import com.dorlezo.isocraft.render.IsoRevealUbo;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_4076;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фасад окклюзии поверх {@link OcclusionProducer}: один актуальный снимок
 * вместо множества volatile-чтений.
 *
 *   1. {@link #refreshRenderHidden} — обновляет hidden-set текущего поколения
 *      рендера на основе снимка.
 *   2. Захват и фиксация мешей (vanilla и Sodium) отмечают скрытые позиции
 *      как представленные в текущем поколении.
 *   3. {@link #shownMask} и др. — проверки видимости блоков и сущностей.
 */
@Environment(EnvType.CLIENT)
public final class IsoOcclusion {

    /**
     * Used only to log, once, that the vanilla presentation hook has become operational.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Isocraft/Occlusion");

    /**
     * Each caller reads PRODUCER.snapshot() separately, so two reads in one call can see different
     * snapshots; shownLocalCaveMask and floorForShownMask compare mask instances for this reason.
     */
    private static final OcclusionProducer PRODUCER = new OcclusionProducer();

    /** Текущий тумблер debug-режима. */
    private static boolean debug = false;

    /** Cave cutaway is always enabled. */
    private static final boolean CUTAWAY_ENABLED = true;

    /**
     * Pairs an immutable hidden set and world with mutable acknowledgement sets that commits fill
     * in. The whole generation is swapped at once, so a reader gets a consistent pair from one
     * volatile read.
     */
    @Environment(EnvType.CLIENT)
    public static final class RenderGeneration {
        /**
         * Compared by reference in refreshRenderHidden, so an equal but distinct instance would
         * count as a change unless canonicalized first.
         */
        private final LongSet hidden;
        /** World this generation was built for. */
        private final Object world;
        /** Internal render-mesh identity, decoupled from logical hidden cells. */
        private final SectionMeshRevisionJournal vanillaMeshEpoch;
        /**
         * Revision returned by the journal advance; a fresh epoch starts at 0.
         */
        private final long vanillaMeshRevision;
        /**
         * With a new epoch this holds every dependency section of the hidden set, so a world
         * change or invalidation rebuilds all affected sections once.
         */
        private final LongSet vanillaChangedSections;
        /** Hidden positions acknowledged by a mesh upload or carried over from the predecessor. */
        private final Set<Long> applied = ConcurrentHashMap.newKeySet();
        /**
         * Raised only when a position is newly added. It starts at the number of carried-over
         * positions, so callers can spot new acknowledgements without copying the set.
         */
        private final AtomicLong appliedRevision = new AtomicLong();
        /**
         * Sections acknowledged by committed Sodium upload batches in this generation, plus any
         * that the carryover keeps.
         */
        private final Set<Long> sodiumPresentedSections = ConcurrentHashMap.newKeySet();
        /**
         * Sections acknowledged by vanilla mesh commits in this generation, plus any that the
         * carryover keeps.
         */
        private final Set<Long> vanillaPresentedSections = ConcurrentHashMap.newKeySet();

        /**
         * Without a predecessor the generation starts a new mesh epoch and has empty
         * acknowledgement sets.
         */
        private RenderGeneration(LongSet hidden, Object world) {
            this(hidden, world, null);
        }

        /**
         * A predecessor lets the mesh epoch continue incrementally and lets acknowledgements carry
         * over.
         */
        private RenderGeneration(LongSet hidden, Object world, RenderGeneration predecessor) {
            this.hidden = hidden;
            this.world = world;
            // The world is compared by reference; a different world object always starts a new
            // journal and drops the incremental chain.
            if (predecessor != null && predecessor.world == world) {
                vanillaMeshEpoch = predecessor.vanillaMeshEpoch;
                SectionMeshRevisionJournal.Advance advance =
                        vanillaMeshEpoch.advance(predecessor.hidden, hidden);
                vanillaMeshRevision = advance.revision();
                vanillaChangedSections = advance.changedSections();
            } else {
                vanillaMeshEpoch = new SectionMeshRevisionJournal();
                vanillaMeshRevision = 0L;
                // A new world/epoch has no incremental chain; conservatively
                // rebuild the complete existing occlusion support once.
                vanillaChangedSections = SectionMeshRevisionJournal.dependencies(hidden);
            }
            // Carryover runs even across worlds; the copy helpers receive the same-world flag and
            // decide what survives.
            if (predecessor != null) {
                AppliedHiddenCarryover.copy(predecessor.world == world, predecessor.hidden(), hidden, predecessor.applied, applied);
                PresentedSectionCarryover.copy(predecessor.world == world, vanillaChangedSections, predecessor.sodiumPresentedSections, sodiumPresentedSections);
                PresentedSectionCarryover.copy(predecessor.world == world, vanillaChangedSections, predecessor.vanillaPresentedSections, vanillaPresentedSections);
            }
            // Set after carryover so the counter matches the inherited positions before any new
            // acknowledgement.
            appliedRevision.set(applied.size());
        }

        public LongSet hidden() { return hidden; }
        public long appliedRevision() { return appliedRevision.get(); }
        /**
         * The set is a concurrent key set, so iteration is weakly consistent and may miss
         * positions added during the loop.
         */
        public void forEachApplied(LongConsumer consumer) {
            for (long pos : applied) consumer.accept(pos);
        }

        /**
         * Adding a duplicate leaves the revision unchanged, so the counter equals the number of
         * distinct acknowledged positions.
         */
        private void markApplied(long position) {
            if (applied.add(position)) appliedRevision.incrementAndGet();
        }
    }

    /**
     * Per-build Sodium record: the generation bound at build start, the hidden positions sampled
     * during the build, and the section key set when staged.
     */
    @Environment(EnvType.CLIENT)
    private static final class SodiumMeshCapture {
        private final RenderGeneration generation;
        private final LongOpenHashSet sampled = new LongOpenHashSet();
        /**
         * Long.MIN_VALUE marks a capture not yet staged; commit skips section bookkeeping while
         * the value is unchanged.
         */
        private long sectionPos = Long.MIN_VALUE;
        private SodiumMeshCapture(RenderGeneration generation) { this.generation = generation; }
    }

    /**
     * Vanilla counterpart of the Sodium capture; it has no section field because the section is
     * computed from the origin at commit.
     */
    @Environment(EnvType.CLIENT)
    public static final class VanillaMeshCapture {
        private final RenderGeneration generation;
        private final LongOpenHashSet sampled = new LongOpenHashSet();
        private VanillaMeshCapture(RenderGeneration generation) { this.generation = generation; }
        public LongSet hidden() { return generation.hidden(); }
    }

    /**
     * Tags a presented section with its generation so drains can drop entries that belong to a
     * replaced generation.
     */
    @Environment(EnvType.CLIENT)
    private record PresentedSection(RenderGeneration generation, long sectionPos) {}

    /** Actively presented occlusion; replaced together as one generation. */
    private static volatile RenderGeneration renderGeneration =
            new RenderGeneration(it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET, null);
    /**
     * Holds the camera's required blocks or sections and a revision counter; this class only
     * forwards to it.
     */
    private static final CameraPresentationRootState CAMERA_PRESENTATION_ROOTS =
            new CameraPresentationRootState();

    /**
     * Capture active on the current build thread between begin and finish.
     */
    private static final ThreadLocal<SodiumMeshCapture> SODIUM_MESH_CAPTURE = new ThreadLocal<>();
    /**
     * Captures staged by the current upload thread, waiting for commit.
     */
    private static final ThreadLocal<List<SodiumMeshCapture>> SODIUM_UPLOAD_STAGE = new ThreadLocal<>();
    /**
     * Hands captures from the build thread to the upload thread, keyed by mesh output. Weak keys
     * let an output that is never staged release its capture. The map is synchronized, and
     * discardIfStaleSodiumMeshOutput locks it so the check and the removal happen together.
     */
    private static final Map<Object, SodiumMeshCapture> PENDING_SODIUM_OUTPUTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Filled by Sodium commits and emptied by drainPresentedSodiumSections.
     */
    private static final ConcurrentLinkedQueue<PresentedSection> PRESENTED_SODIUM_SECTIONS =
            new ConcurrentLinkedQueue<>();
    /**
     * Filled by vanilla commits and emptied by drainPresentedVanillaSections.
     */
    private static final ConcurrentLinkedQueue<PresentedSection> PRESENTED_VANILLA_SECTIONS =
            new ConcurrentLinkedQueue<>();
    /**
     * Set to true on the first vanilla commit and never reset here. From then on, isHidden and the
     * presentation checks require acknowledgement even on the vanilla backend.
     */
    private static final AtomicBoolean VANILLA_PRESENTATION_OPERATIONAL = new AtomicBoolean();
    /**
     * One-shot flag: set by flagVanillaRendererReset and cleared by consumeVanillaRendererReset.
     */
    private static final AtomicBoolean VANILLA_RENDERER_RESET = new AtomicBoolean();

    private IsoOcclusion() {}

    /** Продюсер для прямого использования. */
    public static OcclusionProducer producer() {
        return PRODUCER;
    }

    public static boolean debugEnabled() {
        return debug;
    }

    public static void toggleDebug() {
        debug = !debug;
    }

    // ---- Cutaway ----

    public static boolean cutawayEnabled() {
        return CUTAWAY_ENABLED;
    }

    // ---- Voxel carving (LevelRenderer / Sodium hidden set) ----

    /** Обновляет hidden-set поколения рендера из актуального снимка. */
    public static LongSet refreshRenderHidden() {
        // One snapshot per call, so the set and its enclosed flag and mask stay consistent with
        // each other.
        RevealSnapshot snap = PRODUCER.snapshot();
        LongSet effective = snap.hidden();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // A null world, when there is no client, still counts as a world for the generation's
        // identity check.
        Object world = mc != null ? mc.field_1687 : null;
        RenderGeneration current = renderGeneration;
        // An empty desired set skips the capability policy and is published as is.
        if (!effective.isEmpty()) {
            boolean replacement = IsoCompat.revealBackend().usesSodiumMeshPipeline();
            // The composite state is queried only for the Sodium pipeline with an enclosed
            // snapshot; it becomes UNAVAILABLE without a loaded world and MATCH in every other
            // case.
            RendererCapabilityPolicy.CompositeState composite = replacement && snap.enclosed()
                    ? mc != null && mc.field_1687 != null
                        ? IsoCompat.maskCompositeState(mc.field_1687, snap.mask())
                        : RendererCapabilityPolicy.CompositeState.UNAVAILABLE
                    : RendererCapabilityPolicy.CompositeState.MATCH;
            // The last argument tells the policy whether the same world already has a non-empty
            // set that HOLD_CURRENT could keep drawing.
            RendererCapabilityPolicy.HiddenDecision decision = RendererCapabilityPolicy.decide(
                    replacement, snap.enclosed(), IsoCompat.sodiumMeshPresentationOperational(),
                    IsoCompat.sodiumVisibilityHookOperational(), composite,
                    current.world == world && !current.hidden().isEmpty());
            // HOLD_CURRENT returns the current instance, so canonicalize keeps it and no new
            // generation is made.
            effective = switch (decision) {
                case APPLY_DESIRED -> effective;
                case HOLD_CURRENT -> current.hidden();
                case DRAW_REAL_WORLD -> it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
            };
        }

        // Keep the previous set instance when the contents are unchanged, so a
        // new generation is only created for a real change of set or world.
        effective = HiddenSetIdentity.canonicalize(current.hidden(), effective);
        // Example: switching worlds while both sets are EMPTY_SET keeps the same instance, but the
        // world check still creates a generation with a fresh mesh epoch.
        if (current.hidden() != effective || current.world != world) {
            // Passing the current generation as predecessor lets journal revisions and
            // acknowledgements carry over.
            renderGeneration = new RenderGeneration(effective, world, current);
        }
        return effective;
    }

    /** Hidden-set текущего поколения рендера. */
    public static LongSet renderHidden() {
        return renderGeneration.hidden();
    }

    public static RenderGeneration renderGeneration() {
        return renderGeneration;
    }

    /** Sections whose vanilla mesh changed with the current generation. */
    public static LongSet renderGenerationChangedSections() {
        return renderGeneration.vanillaChangedSections;
    }

    public static void setCameraPresentationRequirement(LongSet requiredBlocks) {
        CAMERA_PRESENTATION_ROOTS.setRequiredBlocks(requiredBlocks);
    }

    public static void setCameraPresentationRequirement(
            LongSet requiredBlocks, LongSet explicitSections) {
        CAMERA_PRESENTATION_ROOTS.setRequirement(requiredBlocks, explicitSections);
    }

    public static LongSet cameraPresentationRoots() { return CAMERA_PRESENTATION_ROOTS.sections(); }
    public static long cameraPresentationRootsRevision() {
        return CAMERA_PRESENTATION_ROOTS.revision();
    }

    /**
     * The capture stays bound to this generation; the commit later checks that it is still
     * compatible.
     */
    public static VanillaMeshCapture newVanillaMeshCapture() {
        return new VanillaMeshCapture(renderGeneration);
    }

    /**
     * Computes the section key from the mesh origin and lets MeshGenerationFence compare both
     * epochs, both revisions and the last revision in which that section changed. A null capture
     * is never compatible.
     */
    public static boolean isVanillaMeshCaptureCompatible(
            VanillaMeshCapture capture, int originX, int originY, int originZ) {
        if (capture == null) return false;
        RenderGeneration captured = capture.generation;
        RenderGeneration current = renderGeneration;
        long sectionPos = net.minecraft.class_4076.method_18685(
                net.minecraft.class_4076.method_18675(originX),
                net.minecraft.class_4076.method_18675(originY),
                net.minecraft.class_4076.method_18675(originZ));
        return MeshGenerationFence.sectionCompatible(
                captured.vanillaMeshEpoch, current.vanillaMeshEpoch,
                captured.vanillaMeshRevision, current.vanillaMeshRevision,
                current.vanillaMeshEpoch.lastChangedRevision(sectionPos));
    }

    public static void captureVanillaHidden(VanillaMeshCapture capture, long packedPos) {
        // Only positions hidden in the capture's own generation are recorded; a null capture is
        // ignored.
        if (capture != null && capture.generation.hidden().contains(packedPos)) {
            capture.sampled.add(packedPos);
        }
    }


    // ---- Sodium mesh pipeline ----

    public static void beginSodiumMeshCapture() {
        // Replaces any capture left on this thread by an unfinished build.
        SODIUM_MESH_CAPTURE.set(new SodiumMeshCapture(renderGeneration));
    }

    public static RenderGeneration currentSodiumMeshGeneration() {
        SodiumMeshCapture capture = SODIUM_MESH_CAPTURE.get();
        // Without an active capture on this thread, the current generation is returned instead.
        return capture != null ? capture.generation : renderGeneration;
    }

    public static void captureSodiumHidden(RenderGeneration generation, long packedPos) {
        SodiumMeshCapture capture = SODIUM_MESH_CAPTURE.get();
        // A sample for a generation other than the capture's is dropped, so one build cannot mix
        // generations.
        if (capture != null && capture.generation == generation
                && generation.hidden().contains(packedPos)) {
            capture.sampled.add(packedPos);
        }
    }

    public static void finishSodiumMeshCapture(Object output) {
        SodiumMeshCapture capture = SODIUM_MESH_CAPTURE.get();
        // The thread-local is cleared before the output check, so even a null output ends the
        // capture.
        SODIUM_MESH_CAPTURE.remove();
        if (output != null && capture != null) {
            PENDING_SODIUM_OUTPUTS.put(output, capture);
        }
    }

    public static boolean discardIfStaleSodiumMeshOutput(Object output) {
        // Locking the synchronized map makes the check and removal atomic against other threads.
        // An unknown output returns false, as does a capture whose generation the fence still
        // accepts.
        synchronized (PENDING_SODIUM_OUTPUTS) {
            SodiumMeshCapture capture = PENDING_SODIUM_OUTPUTS.get(output);
            if (capture == null || MeshGenerationFence.isCurrent(capture.generation, renderGeneration)) return false;
            PENDING_SODIUM_OUTPUTS.remove(output);
            return true;
        }
    }

    /** Starts a new per-thread upload batch, dropping any unfinished one. */
    public static void beginSodiumPresentationBatch() {
        SODIUM_UPLOAD_STAGE.remove();
    }

    public static void stageSodiumMeshPresented(
            Object output, int originX, int originY, int originZ) {
        // Removing the entry means each output is staged at most once; outputs already staged,
        // discarded or never captured are ignored.
        SodiumMeshCapture capture = PENDING_SODIUM_OUTPUTS.remove(output);
        if (capture == null) return;
        capture.sectionPos = net.minecraft.class_4076.method_18685(
                net.minecraft.class_4076.method_18675(originX),
                net.minecraft.class_4076.method_18675(originY),
                net.minecraft.class_4076.method_18675(originZ));
        // Drops sampled positions that SectionOwnership does not place in the section at this
        // origin, so a capture only acknowledges positions its own section owns.
        for (LongIterator it = capture.sampled.iterator(); it.hasNext();) {
            long pos = it.nextLong();
            int x = net.minecraft.class_2338.method_10061(pos);
            int y = net.minecraft.class_2338.method_10071(pos);
            int z = net.minecraft.class_2338.method_10083(pos);
            if (!SectionOwnership.contains(originX, originY, originZ, x, y, z)) it.remove();
        }
        List<SodiumMeshCapture> staged = SODIUM_UPLOAD_STAGE.get();
        // The batch list is created lazily, on the first staged capture of this thread.
        if (staged == null) { staged = new ArrayList<>(); SODIUM_UPLOAD_STAGE.set(staged); }
        staged.add(capture);
    }

    public static void commitSodiumPresentationBatch() {
        List<SodiumMeshCapture> staged = SODIUM_UPLOAD_STAGE.get();
        // The stage is removed before processing, so a later batch never sees these captures
        // again.
        SODIUM_UPLOAD_STAGE.remove();
        if (staged == null || staged.isEmpty()) return;
        // Any non-empty batch marks the hook operational, even when every capture in it is stale.
        IsoCompat.markSodiumPresentationHookOperational();
        RenderGeneration current = renderGeneration;
        for (SodiumMeshCapture capture : staged) {
            // Captures from a replaced generation are dropped entirely; their positions are not
            // applied to the new generation.
            if (capture.generation != current) continue;
            for (LongIterator it = capture.sampled.iterator(); it.hasNext();) {
                current.markApplied(it.nextLong());
            }
            if (capture.sectionPos != Long.MIN_VALUE) {
                current.sodiumPresentedSections.add(capture.sectionPos);
                PRESENTED_SODIUM_SECTIONS.add(new PresentedSection(current, capture.sectionPos));
            }
        }
    }

    public static void commitVanillaMeshPresented(VanillaMeshCapture capture,
                                                  int originX, int originY, int originZ) {
        if (capture == null) return;
        // Marked operational for any non-null capture, before the compatibility check, so even an
        // incompatible commit switches on acknowledgement.
        if (VANILLA_PRESENTATION_OPERATIONAL.compareAndSet(false, true)) {
            LOG.info("Vanilla mesh presentation hook operational");
        }
        RenderGeneration current = renderGeneration;
        if (!isVanillaMeshCaptureCompatible(capture, originX, originY, originZ)) return;
        for (LongIterator it = capture.sampled.iterator(); it.hasNext();) {
            long pos = it.nextLong();
            int x = net.minecraft.class_2338.method_10061(pos);
            int y = net.minecraft.class_2338.method_10071(pos);
            int z = net.minecraft.class_2338.method_10083(pos);
            // Vanilla filters by section ownership here at commit, whereas Sodium filters when
            // staging.
            if (SectionOwnership.contains(originX, originY, originZ, x, y, z)) {
                current.markApplied(pos);
            }
        }
        long sectionPos = net.minecraft.class_4076.method_18685(
                net.minecraft.class_4076.method_18675(originX),
                net.minecraft.class_4076.method_18675(originY),
                net.minecraft.class_4076.method_18675(originZ));
        // The section is recorded even when the capture sampled no hidden positions.
        current.vanillaPresentedSections.add(sectionPos);
        PRESENTED_VANILLA_SECTIONS.add(new PresentedSection(current, sectionPos));
    }

    public static void drainPresentedSodiumSections(LongConsumer consumer) {
        RenderGeneration current = renderGeneration;
        PresentedSection presented;
        // Every queued entry is polled; entries from older generations are discarded, not
        // requeued.
        while ((presented = PRESENTED_SODIUM_SECTIONS.poll()) != null) {
            if (presented.generation() == current) consumer.accept(presented.sectionPos());
        }
    }

    public static void drainPresentedVanillaSections(LongConsumer consumer) {
        RenderGeneration current = renderGeneration;
        PresentedSection presented;
        while ((presented = PRESENTED_VANILLA_SECTIONS.poll()) != null) {
            if (presented.generation() == current) consumer.accept(presented.sectionPos());
        }
    }

    public static boolean vanillaPresentationOperational() {
        return VANILLA_PRESENTATION_OPERATIONAL.get();
    }

    public static void flagVanillaRendererReset() {
        VANILLA_RENDERER_RESET.set(true);
    }

    public static boolean consumeVanillaRendererReset() {
        // getAndSet means several flags raised before one consume yield a single true.
        return VANILLA_RENDERER_RESET.getAndSet(false);
    }

    public static void discardSodiumMeshOutput(Object output) {
        PENDING_SODIUM_OUTPUTS.remove(output);
    }

    /** Starts a fresh generation with the same hidden set and world, dropping applied and pending state. */
    public static void invalidateAppliedGeneration() {
        RenderGeneration current = renderGeneration;
        // Built without a predecessor, so the new generation gets a fresh epoch, revision 0, every
        // dependency section marked changed, and no acknowledgements. In-flight captures still
        // hold the old instance and fail the generation checks.
        renderGeneration = new RenderGeneration(current.hidden(), current.world);
        // Pending outputs, queued sections and this thread's stage all belong to the old
        // generation, so they are cleared with it.
        PENDING_SODIUM_OUTPUTS.clear();
        PRESENTED_SODIUM_SECTIONS.clear();
        PRESENTED_VANILLA_SECTIONS.clear();
        SODIUM_UPLOAD_STAGE.remove();
    }

    /** Проверка одного блока: скрыт и, если требуется подтверждение, уже представлен. */
    public static boolean isHidden(long packedPos) {
        RenderGeneration current = renderGeneration;
        if (current.hidden().isEmpty()) return false;
        if (!current.hidden().contains(packedPos)) return false;
        // Acknowledgement is needed on the Sodium pipeline, or once a vanilla commit has ever run.
        // Example: on vanilla before any commit, a hidden position counts as hidden at once; after
        // the first commit, it counts only once applied.
        boolean acknowledgementRequired = IsoCompat.revealBackend().usesSodiumMeshPipeline()
                || VANILLA_PRESENTATION_OPERATIONAL.get();
        return !acknowledgementRequired || current.applied.contains(packedPos);
    }

    /** Whether all required positions are hidden and presented in the current generation. */
    public static boolean hiddenPresented(LongSet required) {
        RenderGeneration current = renderGeneration;
        boolean acknowledgementRequired = IsoCompat.revealBackend().usesSodiumMeshPipeline()
                || VANILLA_PRESENTATION_OPERATIONAL.get();
        // A null required set makes the policy return false.
        return HiddenPresentationPolicy.allPresented(
                required, current.hidden(), current.applied, acknowledgementRequired);
    }

    /** Required sections of the exact hidden generation have been presented by the active mesh pipeline. */
    public static boolean hiddenGenerationSectionsPresented(
            LongSet exactHidden, LongSet requiredSections) {
        RenderGeneration current = renderGeneration;
        boolean replacement = IsoCompat.revealBackend().usesSodiumMeshPipeline();
        boolean acknowledgementRequired = replacement || VANILLA_PRESENTATION_OPERATIONAL.get();
        // The backend picks which section set counts: Sodium uploads or vanilla commits.
        Set<Long> presentedSections = replacement
                ? current.sodiumPresentedSections : current.vanillaPresentedSections;
        return HiddenPresentationPolicy.exactGenerationSectionsPresented(
                exactHidden, current.hidden(), requiredSections, presentedSections,
                acknowledgementRequired);
    }

    /** Current-generation acknowledgement for a specific presented section. */
    public static boolean currentGenerationSectionPresented(long sectionPos) {
        RenderGeneration current = renderGeneration;
        // Same backend choice as hiddenGenerationSectionsPresented, but for one section and with
        // no hidden-set match.
        return IsoCompat.revealBackend().usesSodiumMeshPipeline()
                ? current.sodiumPresentedSections.contains(sectionPos)
                : current.vanillaPresentedSections.contains(sectionPos);
    }

    // ---- Shown-set ----

    /** True, если снимок окклюдирован или игрок внутри помещения. */
    public static boolean revealActive() {
        RevealSnapshot snap = PRODUCER.snapshot();
        return snap.occluded() || snap.indoors();
    }

    /** Маска видимости, если она действительно применяется; иначе null. */
    public static VisMask shownMask() {
        CameraController controller = IsoCamera.controller();
        if (controller == null) return null;
        RevealSnapshot snap = PRODUCER.snapshot();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // The mask is treated as rendered only when a world is loaded, the mask uploaded to
        // IsoRevealUbo is this very instance and the compat layer reports the renderer operational
        // for it.
        boolean rendererOperational = mc != null && mc.field_1687 != null
                && IsoRevealUbo.uploadedMask() == snap.mask()
                && IsoCompat.shownMaskRendererOperational(mc.field_1687, snap.mask());
        // ShownMaskPolicy gets the final say, from the cutaway flag, enclosure, renderer state,
        // camera transition and reveal strength; null means nothing is masked.
        if (!ShownMaskPolicy.enforce(
                CUTAWAY_ENABLED, snap.enclosed(), rendererOperational, controller.transition(),
                IsoRevealUbo.strength())) {
            return null;
        }
        return snap.mask();
    }

    /** The shown mask, only when the latest snapshot is a local cave and its mask is the one shown. */
    public static VisMask shownLocalCaveMask() {
        RevealSnapshot snap = PRODUCER.snapshot();
        VisMask shownMask = shownMask();
        // shownMask takes its own snapshot, so the identity check rejects a mask from a different
        // snapshot than the one tested for a local cave.
        return snap.localCave() && shownMask == snap.mask() ? shownMask : null;
    }

    /**
     * Entity visibility. The player is always visible to himself; other entities
     * are checked by whether their bounding box intersects the shown mask,
     * together with the floor rule.
     */
    public static boolean entityVisible(net.minecraft.class_1297 e) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // The entity held in the client's field_1724 skips every mask and floor check.
        if (mc != null && e == mc.field_1724) return true;
        VisMask mask = shownMask();
        // With no mask in force, every entity is visible.
        if (mask == null) return true;
        net.minecraft.class_238 box = e.method_5829();
        // Mask intersection and the floor are combined by FloorVisibilityPolicy, which also
        // receives two coordinates of the bounding box.
        return FloorVisibilityPolicy.entityVisible(
                mask.intersects(box), floorForShownMask(mask), box.field_1322, box.field_1325);
    }

    /**
     * Like {@link #entityVisible}, but only the floor rule decides; mask
     * intersection is not evaluated.
     */
    public static boolean entityOnShownFloor(net.minecraft.class_1297 e) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && e == mc.field_1724) return true;
        VisMask mask = shownMask();
        if (mask == null) return true;
        net.minecraft.class_238 box = e.method_5829();
        // Passing true for intersection leaves the floor rule as the only test.
        return FloorVisibilityPolicy.entityVisible(
                true, floorForShownMask(mask), box.field_1322, box.field_1325);
    }

    /** Point-based block visibility check against the shown mask. */
    public static boolean blockVisible(net.minecraft.class_2338 pos) {
        VisMask mask = shownMask();
        // No mask means visible; otherwise the block's integer coordinates are tested.
        return mask == null || mask.test(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /**
     * Block entity visibility: the cell or a face neighbor must be in the shown
     * mask, combined with the floor rule.
     */
    public static boolean blockEntityVisible(net.minecraft.class_2338 pos) {
        VisMask mask = shownMask();
        if (mask == null) return true;
        // The cell itself or any face neighbor in the mask makes this true.
        boolean legacyVisible = mask.testCellOrFaceNeighbor(
                pos.method_10263(), pos.method_10264(), pos.method_10260());
        return FloorVisibilityPolicy.blockEntityVisible(
                legacyVisible, floorForShownMask(mask), pos.method_10264());
    }

    private static FloorSnapshot floorForShownMask(VisMask shownMask) {
        RevealSnapshot latest = PRODUCER.snapshot();
        // The floor is used only when the latest snapshot still owns this mask instance; otherwise
        // FloorSnapshot.NONE keeps a floor from being paired with another mask.
        return latest.mask() == shownMask ? latest.floor() : FloorSnapshot.NONE;
    }

    /**
     * Face visibility from the block's and its neighbor's membership in the
     * shown mask and whether the neighbor on that side is hidden.
     */
    public static boolean blockFaceVisible(net.minecraft.class_2338 pos, net.minecraft.class_2350 face) {
        VisMask mask = shownMask();
        if (mask == null) return true;
        net.minecraft.class_2338 neighbor = pos.method_10093(face);
        // The neighbor is checked with isHidden, so on an acknowledging backend it counts as
        // hidden only after its mesh has been presented.
        return SurfaceInteractionPolicy.faceVisible(
                mask.test(pos.method_10263(), pos.method_10264(), pos.method_10260()),
                mask.test(
                        neighbor.method_10263(), neighbor.method_10264(), neighbor.method_10260()),
                isHidden(neighbor.method_10063()));
    }
}
