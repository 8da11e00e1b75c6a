// Stand-in for Fabric Loader's ModMetadata: id and version.
package net.fabricmc.loader.api;

public final class ModMetadata {
    private final String id;
    private final Version version;

    ModMetadata(String id, String version) {
        this.id = id;
        this.version = new Version(version);
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }
}
