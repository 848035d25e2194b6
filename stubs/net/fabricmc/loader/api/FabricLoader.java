/* Stand-in for the Fabric class of this name, not Fabric's code: only what this project calls, written from its callers. */
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Knows the one mod whose fabric.mod.json is on the class path. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private JsonObject modJson;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The fabric.mod.json on the class path, read once. */
    public synchronized JsonObject readModJson() {
        if (modJson != null) {
            return modJson;
        }
        try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return modJson;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = readModJson();
        if (!id.equals(mod.get("id").getAsString())) {
            return Optional.empty();
        }
        return Optional.of(new ModContainer(new ModMetadata(new Version(mod.get("version").getAsString()))));
    }

    /** The config folder under the working directory. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
