// Stand-in for Fabric Loader's entry point: environment flag, game/config dirs and the mod containers
// read from fabric.mod.json on the context class loader (OPKONTOR test host; not the real loader).
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, Optional<ModContainer>> containers = new ConcurrentHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", System.getProperty("user.dir"))).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        if ("minecraft".equals(id)) {
            JsonObject json = new JsonObject();
            json.addProperty("version", System.getProperty("minecraft.version", "1.21.10"));
            // The minecraft container is built here, with its version from the minecraft.version
            // property or a fixed default and a null origin; Fabric Loader reports the running
            // game instead.
            return Optional.of(new ModContainer(new ModMetadata(json), null));
        }
        // Other ids are found by scanning fabric.mod.json resources, and misses are cached too,
        // rather than coming from the mods the loader loaded.
        return containers.computeIfAbsent(id, FabricLoader::find);
    }

    private static Optional<ModContainer> find(String id) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject json;
                try (InputStream in = url.openStream()) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                if (!id.equals(json.get("id").getAsString())) {
                    continue;
                }
                Path origin = "jar".equals(url.getProtocol())
                        ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                        : Path.of(url.toURI()).getParent();
                return Optional.of(new ModContainer(new ModMetadata(json), new ModOrigin(origin)));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("fabric.mod.json unreadable", exception);
        }
        return Optional.empty();
    }
}
