// Stand-in for Fabric Loader's Version: the version string as written.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
    @Override
    public String toString() {
        return getFriendlyString;
    }
}
