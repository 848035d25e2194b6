package com.example.firststeps.config;

import com.example.firststeps.FirstStepLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The settings, kept in firststeps.json in the loader's config folder.
 */
public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static ModConfig instance = new ModConfig();

    /**
     * Structure detection as a whole.
     */
    public boolean enabled = true;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    /**
     * A sound id; blank or "minecraft:empty" means no sound.
     */
    public String enterSound = "";
    /**
     * 0 or less is silent.
     */
    public int soundVolume = 100;
    /**
     * RGB, sent as #RRGGBB.
     */
    public int titleColor = 0xFFFFFF;
    public float titleOpacity = 1.0F;
    public float titlePosX = 0.5F;
    public float titlePosY = 0.3F;
    public float titleScale = 1.0F;
    public int subtitleColor = 0xAAAAAA;
    public float subtitleOpacity = 1.0F;
    public float subtitlePosX = 0.5F;
    public float subtitlePosY = 0.4F;
    public float subtitleScale = 1.0F;
    /**
     * Ticks between full detections of a player.
     */
    public int checkInterval = 20;
    /**
     * Blocks below the surface from which a structure counts as underground.
     */
    public int undergroundDepthThreshold = 10;
    public boolean autoHideSmallStructuresBySize = true;
    /**
     * Keyed "namespace:path".
     */
    public Map<String, Personalization> customStructures = new HashMap<>();

    public static ModConfig getInstance() {
        return instance;
    }

    public int getEffectiveCheckInterval() {
        return Math.max(1, checkInterval);
    }

    /**
     * Reads the file, writing it with the defaults when it is missing; a file that cannot be read
     * leaves the defaults. Every listener runs afterwards.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("firststeps.json");
        ModConfig loaded = new ModConfig();
        try {
            if (Files.exists(file)) {
                ModConfig read = GSON.fromJson(Files.readString(file), ModConfig.class);
                loaded = read != null ? read : loaded;
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(loaded));
            }
        } catch (Exception e) {
            FirstStepLog.error("failed to read config " + file + "; using the defaults", e);
        }
        instance = loaded;
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    public static void addOnConfigChangedListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /**
     * Per-structure settings; null inherits the global setting.
     */
    public static class Personalization {
        public Boolean showTitle;
        public Boolean showSubtitle;
        public String sound;
        public Integer volume;
    }
}
