// Stand-in for Fabric Loader's FabricLoader (not the real class): the running game's folders, its loaded mods
// (the game itself as "minecraft", the loader, and each mod whose fabric.mod.json is on the class path) and
// the entrypoints those files list. The host example creates it with install(...) before starting mods.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<JsonObject> modFiles = new ArrayList<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Starts a loader for the game folder: "minecraft" at minecraftVersion, loaderId (e.g. "fabricloader" or
     * "quilt_loader") and every fabric.mod.json found by classLoader.
     */
    public static FabricLoader install(Path gameDir, String minecraftVersion, String loaderId, ClassLoader classLoader) {
        FabricLoader loader = new FabricLoader(gameDir.toAbsolutePath());
        loader.add("minecraft", minecraftVersion);
        loader.add(loaderId, "stand-in");
        try {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject file = JsonParser.parseReader(reader).getAsJsonObject();
                    loader.modFiles.add(file);
                    // A repeated id silently replaces the earlier entry here; Fabric Loader
                    // refuses to start with duplicate mod ids.
                    loader.add(file.get("id").getAsString(), file.get("version").getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = loader;
        return loader;
    }

    private void add(String id, String version) {
        mods.put(id, new ModContainer(new ModMetadata(new Version(version))));
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The loader has not been started");
        }
        return instance;
    }

    /**
     * Does not create the folder; Fabric Loader's creates it when missing.
     */
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Creates each class the mods list under key in "entrypoints", in file order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject file : modFiles) {
            JsonObject lists = file.getAsJsonObject("entrypoints");
            if (lists == null || !lists.has(key)) {
                continue;
            }
            for (JsonElement entry : lists.getAsJsonArray(key)) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    Class<?> entrypointClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                    entrypoints.add(type.cast(entrypointClass.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className, e);
                }
            }
        }
        return entrypoints;
    }
}
