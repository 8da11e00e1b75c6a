// Stand-in for Fabric Loader's FabricLoader: the run folder and the mods found on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();
    private List<ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only: the start points the loader at its run folder; each folder in its {@code mods/} holding a
     * fabric.mod.json is a mod of this run, beside those on the class path.
     */
    public synchronized void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
        List<ModContainer> all = new ArrayList<>(getAllMods());
        if (Files.isDirectory(gameDir.resolve("mods"))) {
            try (Stream<Path> folders = Files.list(gameDir.resolve("mods"))) {
                for (Path json : folders.map(f -> f.resolve("fabric.mod.json")).filter(Files::isRegularFile).sorted().toList()) {
                    try (Reader in = Files.newBufferedReader(json)) {
                        all.add(new ModContainer(JsonParser.parseReader(in).getAsJsonObject()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the run's mods", e);
            }
        }
        mods = Collections.unmodifiableList(all);
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only the mod's own id matches here; Fabric Loader also finds mods by the ids they
        // provide.
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** Every mod whose fabric.mod.json is on the class path, in class path order. */
    public synchronized List<ModContainer> getAllMods() {
        if (mods == null) {
            List<ModContainer> found = new ArrayList<>();
            try {
                Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        found.add(new ModContainer(json));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read fabric.mod.json", e);
            }
            mods = Collections.unmodifiableList(found);
        }
        return mods;
    }
}
