/*
 * Records at class load which renderer mods are installed, derives a fixed renderer family and
 * reveal backend from them, and tracks the runtime health of the Sodium hooks in atomic flags so
 * other code can ask whether mesh, mask and visibility features may be used. Hooks report in
 * through the mark methods, which latch flags once, and the query methods combine those latches
 * with the backend policy. Visibility health is tied to a permission epoch: callers snapshot the
 * epoch, and a later confirmation counts only if the epoch is unchanged and, with Iris installed,
 * was marked allowed by a non-shadow probe. Iris state is read through reflection that is resolved
 * lazily once, with any failure reported as UNKNOWN and logged once.
 */
package com.dorlezo.isocraft.compat;

import com.dorlezo.isocraft.occlusion.RendererCapabilityPolicy;
import com.dorlezo.isocraft.occlusion.VisMask;
import com.dorlezo.isocraft.render.IsoPostPass;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Presence + hook-health flags and the capability policy that consumes them. */
@Environment(EnvType.CLIENT)
public final class IsoCompat {
    private static final Logger LOG = LoggerFactory.getLogger("Isocraft/Compat");

    /**
     * Each presence flag is read once when the class initialises and stays fixed for the session;
     * static fields initialise in textual order, so these must come before the family and backend
     * that are built from them.
     */
    private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium");
    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");
    private static final boolean DISTANT_HORIZONS = FabricLoader.getInstance().isModLoaded("distanthorizons");
    private static final boolean VOXY = FabricLoader.getInstance().isModLoaded("voxy");

    /**
     * Example: with Sodium and Iris both installed the family is IRIS, which forRenderer pairs
     * with the Sodium mesh pipeline and the post-process mask.
     */
    private static final RendererFamily RENDERER_FAMILY =
            RendererFamily.fromPresence(SODIUM, IRIS);
    private static final RevealBackendPolicy REVEAL_BACKEND =
            RevealBackendPolicy.forRenderer(RENDERER_FAMILY);

    private static final AtomicBoolean SODIUM_MESH_HOOK_OPERATIONAL = new AtomicBoolean();
    private static final AtomicBoolean SODIUM_VISIBILITY_HOOK_OPERATIONAL = new AtomicBoolean();
    /**
     * With Iris installed the probe starts unhealthy, so visibility reads as not operational until
     * a confirmation arrives in an allowed epoch; without Iris it starts healthy and only the hook
     * latch matters.
     */
    private static final AtomicBoolean SODIUM_VISIBILITY_PROBE_HEALTHY =
            new AtomicBoolean(!IRIS);
    /**
     * Set by the first failed shadow-pass probe of a failure streak and cleared by a confirmed
     * visibility hook, so the epoch is bumped once per streak rather than on every failing frame.
     */
    private static final AtomicBoolean SODIUM_VISIBILITY_PROBE_INVALID = new AtomicBoolean();
    /**
     * Set by each non-shadow probe and cleared by a failure or a confirmation; a failure that
     * follows a non-shadow probe bumps the epoch again.
     */
    private static final AtomicBoolean SODIUM_VISIBILITY_NORMAL_PROBE_SINCE_FAILURE =
            new AtomicBoolean();
    /**
     * Only ever incremented, and only by invalidateSodiumVisibilityProbe.
     */
    private static final AtomicLong SODIUM_VISIBILITY_PERMISSION_EPOCH = new AtomicLong();
    /**
     * -1 means no epoch is allowed. With Iris it starts at -1, so nothing can latch until the
     * first non-shadow probe copies the current epoch here; without Iris this value is not
     * consulted.
     */
    private static final AtomicLong SODIUM_VISIBILITY_ALLOWED_EPOCH =
            new AtomicLong(IRIS ? -1L : 0L);
    private static final AtomicBoolean SODIUM_PRESENTATION_HOOK_OPERATIONAL = new AtomicBoolean();
    private static final AtomicBoolean SODIUM_RESET_HOOK_OPERATIONAL = new AtomicBoolean();

    // One-shot renderer-reset flag: set by the reset hook, cleared when consumed.
    private static final AtomicBoolean SODIUM_RENDERER_RESET = new AtomicBoolean();

    /**
     * These fields are written only inside the synchronized resolveIrisApi before the volatile
     * irisApiResolved is set, so a reader that sees the flag true also sees their final values.
     */
    private static Object irisApi;
    private static Method irisPackInUse;
    private static Method irisIsRenderingShadowPass;
    private static volatile boolean irisApiResolved;

    private IsoCompat() {
    }

    public static boolean sodium() {
        return SODIUM;
    }

    public static RendererFamily rendererFamily() {
        return RENDERER_FAMILY;
    }

    public static RevealBackendPolicy revealBackend() {
        return REVEAL_BACKEND;
    }

    public static boolean replacementRenderer() {
        return REVEAL_BACKEND.usesSodiumMeshPipeline();
    }

    /**
     * Whether this backend's active replacement producer or atomic hook group is
     * operational. Vanilla needs no Sodium handshake.
     */
    public static boolean replacementMaskHooksOperational() {
        // On the vanilla mesh this is always true; on Sodium it needs the mesh, presentation and
        // reset latches plus the visibility latch with a healthy probe.
        return REVEAL_BACKEND.replacementMaskHooksOperational(
                sodiumMeshPresentationOperational(), sodiumVisibilityHookOperational());
    }

    /**
     * Whether the capabilities that matter for the supplied mask are all alive:
     * the replacement hooks and, on post-process backends, the current mask
     * composite.
     */
    public static boolean shownMaskRendererOperational(class_638 world, VisMask mask) {
        // The post-pass query runs only on post-process backends; on vanilla postComposite stays
        // false, but shownMaskOperational ignores it because the vanilla terrain mask needs no
        // composite.
        boolean postComposite = REVEAL_BACKEND.usesPostProcessMask()
                && IsoPostPass.maskDarkeningOperational(world, mask, irisShaderState());
        return REVEAL_BACKEND.shownMaskOperational(sodiumMeshPresentationOperational(),
                sodiumVisibilityHookOperational(), postComposite);
    }

    /** Current canonical-mask composite class for the configured backend. */
    public static RendererCapabilityPolicy.CompositeState maskCompositeState(
            class_638 world, VisMask mask) {
        // The vanilla terrain-shader mask always reports MATCH, so no post-pass query or Iris
        // probe is made.
        if (REVEAL_BACKEND.usesVanillaTerrainMask()) {
            return RendererCapabilityPolicy.CompositeState.MATCH;
        }
        return IsoPostPass.maskCompositeState(world, mask, irisShaderState());
    }

    /**
     * The full-top cut is valid only on a Sodium mesh backend whose mesh hook is
     * operational.
     */
    public static boolean fullTopCut() {
        // Only the mesh latch is consulted here, not the presentation or reset latches.
        return REVEAL_BACKEND.fullTopCut(SODIUM_MESH_HOOK_OPERATIONAL.get());
    }

    /** Latches the cutaway mesh hook as operational; logs once. */
    public static void markSodiumMeshHookOperational() {
        // compareAndSet lets only the first caller log; none of the shown code resets these
        // latches.
        if (SODIUM_MESH_HOOK_OPERATIONAL.compareAndSet(false, true)) {
            LOG.info("Sodium cutaway mesh hook operational");
        }
    }

    /**
     * Latches visibility health only for the current permission epoch (and, with
     * Iris, only when that epoch was allowed); stale callbacks are ignored.
     */
    public static void markSodiumVisibilityHookOperational(long permissionEpoch) {
        // Example: a caller snapshots epoch 3, then a failed probe bumps it to 4, so a callback
        // carrying 3 is dropped. With Iris, epoch 4 is also rejected until a non-shadow probe sets
        // the allowed epoch to 4.
        if (permissionEpoch != SODIUM_VISIBILITY_PERMISSION_EPOCH.get()
                || (IRIS && SODIUM_VISIBILITY_ALLOWED_EPOCH.get() != permissionEpoch)) {
            return;
        }
        if (SODIUM_VISIBILITY_HOOK_OPERATIONAL.compareAndSet(false, true)) {
            LOG.info("Sodium camera+player visibility hook operational");
        }
        // A confirmation restores health and clears the failure streak, so the next failure counts
        // as a first failure and bumps the epoch.
        SODIUM_VISIBILITY_PROBE_HEALTHY.set(true);
        SODIUM_VISIBILITY_PROBE_INVALID.set(false);
        SODIUM_VISIBILITY_NORMAL_PROBE_SINCE_FAILURE.set(false);
    }

    /** Latches the terrain presentation hook as operational; logs once. */
    public static void markSodiumPresentationHookOperational() {
        if (SODIUM_PRESENTATION_HOOK_OPERATIONAL.compareAndSet(false, true)) {
            LOG.info("Sodium mesh presentation hook operational");
        }
    }

    /** Latches the renderer-reset hook as operational; logs once. */
    public static void markSodiumResetHookOperational() {
        if (SODIUM_RESET_HOOK_OPERATIONAL.compareAndSet(false, true)) {
            LOG.info("Sodium renderer-reset hook operational");
        }
    }

    /** Raw mesh-hook telemetry; {@link #fullTopCut()} is the gameplay decision. */
    public static boolean sodiumMeshHookOperational() {
        return SODIUM_MESH_HOOK_OPERATIONAL.get();
    }

    /** Visibility-hook latch combined with the current probe health. */
    public static boolean sodiumVisibilityHookOperational() {
        // The latch never clears, so probe health is what can turn this false again after an Iris
        // probe failure.
        return SODIUM_VISIBILITY_HOOK_OPERATIONAL.get()
                && SODIUM_VISIBILITY_PROBE_HEALTHY.get();
    }

    /** Sodium terrain-presentation latch. */
    public static boolean sodiumPresentationHookOperational() {
        return SODIUM_PRESENTATION_HOOK_OPERATIONAL.get();
    }

    /** Mesh, presentation and reset hooks all operational. */
    public static boolean sodiumMeshPresentationOperational() {
        return SODIUM_MESH_HOOK_OPERATIONAL.get()
                && SODIUM_PRESENTATION_HOOK_OPERATIONAL.get()
                && SODIUM_RESET_HOOK_OPERATIONAL.get();
    }

    /** Renderer-reset hook latch. */
    public static boolean sodiumResetHookOperational() {
        return SODIUM_RESET_HOOK_OPERATIONAL.get();
    }

    public static IrisShaderState irisShaderState() {
        // Without Iris the state is ABSENT and no reflection is attempted.
        if (!IRIS) return IrisShaderState.ABSENT;
        resolveIrisApi();
        // A missing API object or missing method gives UNKNOWN.
        if (irisApi == null || irisPackInUse == null) return IrisShaderState.UNKNOWN;
        try {
            Object result = irisPackInUse.invoke(irisApi);
            // A non-Boolean result, including null, is thrown into the catch block so it is
            // handled like a reflective failure.
            if (!(result instanceof Boolean packInUse)) {
                throw new IllegalStateException("Iris isShaderPackInUse returned " + result);
            }
            return IrisShaderState.fromProbe(true, packInUse);
        } catch (Throwable t) {
            // Warns only on the first failure; later failures return UNKNOWN without logging.
            if (IRIS_PACK_PROBE_FAILURE_LOGGED.compareAndSet(false, true)) {
                LOG.warn("Iris shader-pack state probe failed; treating shader risk as present", t);
            }
            return IrisShaderState.UNKNOWN;
        }
    }

    /**
     * Whether this frame may mutate Sodium visibility.
     *
     * <p>An unknown Iris shadow-pass state invalidates the visibility probe and
     * denies mutation. A confirmed non-shadow probe marks the current permission
     * epoch as allowed.</p>
     */
    public static boolean sodiumVisibilityMutationsAllowed() {
        // Without Iris the state is ABSENT and its own rule decides; no epoch bookkeeping happens.
        IrisShadowPassState passState = irisShadowPassState();
        if (passState == IrisShadowPassState.UNKNOWN) {
            invalidateSodiumVisibilityProbe();
            return false;
        }
        // Any state other than UNKNOWN and NON_SHADOW neither invalidates the probe nor allows the
        // epoch; its own rule decides.
        if (passState == IrisShadowPassState.NON_SHADOW) {
            // Copying the current epoch here lets callbacks that carry this epoch latch visibility
            // health.
            SODIUM_VISIBILITY_ALLOWED_EPOCH.set(SODIUM_VISIBILITY_PERMISSION_EPOCH.get());
            SODIUM_VISIBILITY_NORMAL_PROBE_SINCE_FAILURE.set(true);
        }
        return passState.allowsSodiumVisibilityMutations();
    }

    /**
     * Current visibility-permission epoch. Snapshot it before computing inputs and
     * pass it only to the callback that applies those inputs.
     */
    public static long sodiumVisibilityPermissionEpoch() {
        // Example: snapshot 5 here, compute inputs, then pass 5 to
        // markSodiumVisibilityHookOperational; if a failure bumped the epoch to 6 meanwhile, that
        // call is ignored.
        return SODIUM_VISIBILITY_PERMISSION_EPOCH.get();
    }

    /**
     * Separate once-only flags, so a pack-state failure and a shadow-pass failure each get their
     * own single warning.
     */
    private static final AtomicBoolean IRIS_PACK_PROBE_FAILURE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean IRIS_SHADOW_PROBE_FAILURE_LOGGED = new AtomicBoolean();

    private static IrisShadowPassState irisShadowPassState() {
        if (!IRIS) return IrisShadowPassState.ABSENT;
        resolveIrisApi();
        // Also reached after resolveIrisApi failed and nulled irisApi; that path already used the
        // shared flag, so this message is then suppressed.
        if (irisApi == null || irisIsRenderingShadowPass == null) {
            logIrisShadowProbeFailure("Iris shadow-pass API unavailable; denying Sodium visibility mutations", null);
            return IrisShadowPassState.UNKNOWN;
        }
        try {
            Object result = irisIsRenderingShadowPass.invoke(irisApi);
            if (!(result instanceof Boolean shadowPass)) {
                throw new IllegalStateException("Iris isRenderingShadowPass returned " + result);
            }
            return IrisShadowPassState.fromProbe(true, shadowPass);
        } catch (Throwable t) {
            logIrisShadowProbeFailure(
                    "Iris shadow-pass state probe failed; denying Sodium visibility mutations", t);
            return IrisShadowPassState.UNKNOWN;
        }
    }

    /**
     * Every call marks the probe unhealthy and withdraws the allowed epoch. Example: the first
     * UNKNOWN flips invalid to true and bumps the epoch 0 to 1; a second consecutive UNKNOWN does
     * not bump; a NON_SHADOW probe then allows epoch 1, and a following UNKNOWN bumps it to 2, so
     * callbacks snapshotted during that recovery are rejected.
     */
    private static void invalidateSodiumVisibilityProbe() {
        SODIUM_VISIBILITY_PROBE_HEALTHY.set(false);
        SODIUM_VISIBILITY_ALLOWED_EPOCH.set(-1L);
        boolean firstFailure = !SODIUM_VISIBILITY_PROBE_INVALID.getAndSet(true);
        boolean interruptedRecovery =
                SODIUM_VISIBILITY_NORMAL_PROBE_SINCE_FAILURE.getAndSet(false);
        if (firstFailure || interruptedRecovery) {
            SODIUM_VISIBILITY_PERMISSION_EPOCH.incrementAndGet();
        }
    }

    private static void logIrisShadowProbeFailure(String message, Throwable failure) {
        // The shared flag means at most one warning per session across resolution and shadow-probe
        // failures.
        if (!IRIS_SHADOW_PROBE_FAILURE_LOGGED.compareAndSet(false, true)) return;
        if (failure == null) {
            LOG.warn(message);
        } else {
            LOG.warn(message, failure);
        }
    }

    private static void resolveIrisApi() {
        // Double-checked locking: the volatile flag is read without the lock, then rechecked
        // inside it so only one thread performs the resolution.
        if (irisApiResolved) return;
        synchronized (IsoCompat.class) {
            if (irisApiResolved) return;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                // getInstance is static, hence the null receiver.
                irisApi = api.getMethod("getInstance").invoke(null);
                try {
                    // Each method is looked up on its own, so a missing one leaves only that field
                    // null.
                    irisPackInUse = api.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException e) {
                    LOG.info("Iris shader-pack state API unavailable ({})", e.toString());
                }
                try {
                    irisIsRenderingShadowPass = api.getMethod("isRenderingShadowPass");
                } catch (ReflectiveOperationException ignored) {
                    // Logged by the first shadow-pass probe, which then denies
                    // Sodium visibility mutation.
                }
            } catch (Throwable t) {
                // Any failure in the class lookup or in getInstance lands here and clears irisApi,
                // so both probes report UNKNOWN.
                logIrisShadowProbeFailure(
                        "Iris API not resolvable; shader-pack state is UNKNOWN and Sodium visibility mutations are denied", t);
                irisApi = null;
            } finally {
                // Marked resolved even on failure, so resolution is never retried and later probes
                // keep reading the null fields.
                irisApiResolved = true;
            }
        }
    }

    // --- One-shot renderer-handshake flags -------------------------------
    public static void flagSodiumRendererReset() {
        // Repeated flags before a consume collapse into a single pending reset.
        SODIUM_RENDERER_RESET.set(true);
    }

    public static boolean consumeSodiumRendererReset() {
        // getAndSet reads and clears atomically, so only one consumer sees each pending reset.
        return SODIUM_RENDERER_RESET.getAndSet(false);
    }

    public static boolean iris() {
        return IRIS;
    }

    public static boolean distantHorizons() {
        return DISTANT_HORIZONS;
    }

    public static boolean voxy() {
        return VOXY;
    }

    /**
     * The family and pipelines logged are the fixed values derived at class load.
     */
    public static void logSummary() {
        LOG.info("Renderer compat: family={}, mesh={}, mask={}, sodium={}, iris={}, distanthorizons={}, voxy={}",
                RENDERER_FAMILY, REVEAL_BACKEND.meshPipeline(), REVEAL_BACKEND.maskPipeline(),
                SODIUM, IRIS, DISTANT_HORIZONS, VOXY);
        FabricLoader.getInstance().getModContainer("sodium").ifPresent(m ->
                LOG.info("Sodium version: {} (optional hooks awaiting runtime handshake)",
                        m.getMetadata().getVersion()));
        FabricLoader.getInstance().getModContainer("iris").ifPresent(m ->
                LOG.info("Iris version: {}", m.getMetadata().getVersion()));
    }
}
