// Loader stand-in: calls every mod's main then client entrypoints, as Fabric Loader does when the game starts.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class Entrypoints {
    private Entrypoints() {
    }

    public static void runAll() {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Object o : create(mod, "main")) ((ModInitializer) o).onInitialize();
        }
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Object o : create(mod, "client")) ((ClientModInitializer) o).onInitializeClient();
        }
    }

    private static java.util.List<Object> create(ModContainer mod, String kind) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(kind)) return out;
        for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            try {
                // Only plain class names work: Fabric Loader also accepts static field or method
                // references and language adapters, which fail here.
                out.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create entrypoint " + name, ex);
            }
        }
        return out;
    }
}
