// Stand-in for Fabric Loader's ModContainer: one mod's fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

public final class ModContainer {
    private final ModMetadata metadata;
    private final JsonObject json;

    ModContainer(JsonObject json) {
        this.json = json;
        // Fabric Loader requires a version; here a missing one becomes "0".
        this.metadata = new ModMetadata(json.get("id").getAsString(), json.has("version") ? json.get("version").getAsString() : "0");
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** Stand-in only: the raw metadata, for the entrypoints and mixin configs it names. */
    public JsonObject json() {
        return json;
    }
}
