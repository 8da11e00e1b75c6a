// Loader stand-in: the Java agent that lets the real Sponge Mixin library apply every mod's mixins as classes load.
package net.fabricmc.loader.standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import com.google.gson.JsonElement;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    private static final java.util.List<String> FAILURES = new java.util.concurrent.CopyOnWriteArrayList<>();

    private MixinAgent() {
    }

    /** Classes whose mixins failed to apply; the real loader would have stopped the game on the first. */
    public static java.util.List<String> failures() {
        return FAILURES;
    }

    /**
     * Fabric Loader applies mixins through its own class loader and not through a Java agent, so
     * classes loaded before this agent starts are never transformed.
     */
    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (!mod.json().has("mixins")) continue;
            for (JsonElement config : mod.json().getAsJsonArray("mixins")) {
                // The environment key of an object entry is ignored, so a config marked client or
                // server is applied on either side, unlike Fabric Loader.
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new Transformer());
    }

    private static final class Transformer implements ClassFileTransformer {
        private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (name == null || loader == null || redefined != null || busy.get() || skipped(name)) return null;
            busy.set(true);
            try {
                String dotted = name.replace('/', '.');
                byte[] out = StandInMixinService.transformer().transformClassBytes(dotted, dotted, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM drops exceptions thrown here, so say which class failed before the class loads untransformed.
                FAILURES.add(name + ": " + t);
                System.err.println("Mixin failed on " + name + ": " + t);
                t.printStackTrace();
                return null;
            } finally {
                busy.set(false);
            }
        }

        private static boolean skipped(String name) {
            return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                    || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/")
                    || name.startsWith("org/objectweb/asm/") || name.startsWith("net/fabricmc/loader/standin/");
        }
    }
}
