/*
 * Detects on the server which world-generation structure each player is in or near, and whether
 * they can see it, then tells each client through StructureDataPacket. A join handler also sends a
 * hello packet and the style settings. Each end-of-tick pass walks a rotating window of players
 * and reuses per-player state when nothing relevant changed. Otherwise it runs detectStructure,
 * which reads per-chunk candidate lists from a time-limited cache built by buildChunkCandidates.
 * Candidates are filtered through config-derived caches, ranked by a number where lower wins, and
 * checked for visibility by ray traces against a few nearby piece boxes. All caches are instance
 * fields cleared by onConfigChanged, and syncPlayerDetectionState is the only method that sends
 * structure packets.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * onInitialize stores this object in the static instance so getInstance can hand it to other code,
 * and every map below lives as long as that one object.
 */
public class FirstStepsServerMod implements ModInitializer {
  private static final String MOD_ID = "firststeps";
  /**
   * Candidate lists that hold at least one structure stay valid for 1200 ticks; an empty list uses
   * EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS instead and is rebuilt after 40 ticks.
   */
  private static final int STRUCTURE_CANDIDATE_CACHE_TICKS = 1200;
  private static final int EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS = 40;
  /**
   * Cap enforced by pruneChunkStructureCache and counted across all dimensions together; a prune
   * that trims leaves at most 511 entries.
   */
  private static final int MAX_CHUNK_CACHE_ENTRIES = 512;
  /**
   * Radius 1 means detectStructure covers the 3x3 block of chunks around the player: its own chunk
   * first, then the eight neighbours.
   */
  private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 1;
  /**
   * A player must stay in one chunk and section for this many ticks before a full detection runs
   * there; see isChunkObservationStable.
   */
  private static final int SERVER_CHUNK_STABLE_TICKS = 4;
  /**
   * Length in blocks of the look-direction ray cast by hasDirectLookAtStructure.
   */
  private static final double STRUCTURE_VISIBILITY_TRACE_DISTANCE = 128.0D;
  /**
   * Most nearest piece boxes that getVisibilityBoxes returns for underground-style and
   * surface-style checks; both limits are 4.
   */
  private static final int UNDERGROUND_VISIBILITY_BOX_LIMIT = 4;
  private static final int ABOVEGROUND_VISIBILITY_BOX_LIMIT = 4;
  /**
   * Limit passed to StructureDetectionRules.selectRepresentativePieceBoxes when a structure's
   * piece geometry is recorded.
   */
  private static final int MAX_RECORDED_PIECE_BOXES = 96;
  /**
   * Limit passed to refinePieceGeometryForLocalChecks when a candidate's geometry is refined
   * around the player.
   */
  private static final int LOCAL_PIECE_BOX_LIMIT = 8;
  /**
   * Each chunk's candidate list is sorted and cut to this many entries before it is cached.
   */
  private static final int MAX_CANDIDATES_PER_CHUNK = 32;
  private static final int FAST_MOVE_CHECK_INTERVAL = 100;
  private static final int VERY_FAST_MOVE_CHECK_INTERVAL = 180;
  /**
   * Ticks after a recorded join during which the tick handler skips the player entirely.
   */
  private static final int JOIN_DETECTION_GRACE_TICKS = 100;
  /**
   * Recheck intervals for a player already held by an active structure, picked by
   * getActiveStructureVisibilityRecheckInterval from horizontal speed; faster players are
   * rechecked less often.
   */
  private static final int ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 20;
  private static final int FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 40;
  private static final int VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 60;
  /**
   * Squared horizontal speed thresholds in blocks per tick, 0.1225 for 0.35 and 0.81 for 0.9, so
   * getHorizontalSpeedSqr can be compared without a square root.
   */
  private static final double FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.35D * 0.35D;
  private static final double VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.9D * 0.9D;
  /**
   * maybePruneChunkStructureCache runs a prune at most once per this many ticks.
   */
  private static final long CHUNK_CACHE_PRUNE_INTERVAL_TICKS = 200L;
  /**
   * Read once, when the class loads, from the JVM system property firststeps.debugVisibilityLogs;
   * it gates the per-ray log lines, which still pass through FirstStepLog's debug switch in
   * logServer.
   */
  private static final boolean DETAILED_VISIBILITY_LOGGING = Boolean.getBoolean("firststeps.debugVisibilityLogs");
  /**
   * Set in onInitialize; null before that.
   */
  private static FirstStepsServerMod instance;
  /**
   * Per-tick budgets: at most 16 full detectStructure runs and 20 visited players per server tick.
   */
  private static final int MAX_DETECTIONS_PER_TICK = 16;
  private static final int MAX_PLAYERS_PER_TICK = 20;
  /**
   * Reset to zero at the start of every enabled tick and incremented just before each full
   * detection.
   */
  private int serverDetectionCount = 0;
  /**
   * Start index of the next player window in the server player list; it wraps to 0 once it reaches
   * the list size.
   */
  private int playerScanOffset = 0;
  /**
   * Starts true so that the first tick seeing detection disabled clears state and notifies players
   * exactly once, until detection is enabled again.
   */
  private boolean serverDetectionEnabledLastTick = true;

  /**
   * Config-derived decision caches keyed by "namespace:path"; invalidateStructureFilterCaches
   * drops one key and onConfigChanged drops all of them.
   */
  private final Map<String, Boolean> skippedStructureCache = new HashMap<>();
  private final Map<String, Boolean> disabledStructureCache = new HashMap<>();
  /**
   * Priority per identifier string; an id's value never changes, so the map only grows until
   * onConfigChanged clears it.
   */
  private final Map<String, Integer> priorityCache = new HashMap<>();
  /**
   * Candidate lists keyed by dimension id, then by chunk key from toChunkKey; each entry carries
   * its own expiry tick.
   */
  private final Map<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> chunkStructureCache = new HashMap<>();
  /**
   * What was last actually sent to each client; syncPlayerDetectionState compares against this map
   * and the next one to suppress repeat packets.
   */
  private final Map<UUID, String> playerLastStructure = new HashMap<>();
  private final Map<UUID, Boolean> playerLastVisibility = new HashMap<>();
  /**
   * Block position at the player's last full detection, used to force a new detection after moving
   * at least 4 blocks while no visible structure is recorded.
   */
  private final Map<UUID, BlockPos> playerLastPos = new HashMap<>();
  /**
   * Last computed result per player, including the tick of that check, used by the fast path that
   * skips detection.
   */
  private final Map<UUID, PlayerDetectionState> playerDetectionState = new HashMap<>();
  /**
   * Where, and since which tick, each player has been in their current chunk and section.
   */
  private final Map<UUID, PlayerChunkObservation> playerChunkObservations = new HashMap<>();
  /**
   * Structure a player was last detected in, kept so later ticks can test only that structure's
   * bounds instead of searching chunks.
   */
  private final Map<UUID, ActiveStructureState> playerActiveStructures = new HashMap<>();
  /**
   * Server tick at which each player joined while detection was enabled.
   */
  private final Map<UUID, Integer> playerJoinTicks = new HashMap<>();
  /**
   * Tick at or after which the next chunk-cache prune may run; 0 lets the first call prune at
   * once.
   */
  private long nextChunkCachePruneGameTime = 0L;
  /**
   * Registry id per Structure object, including null for lookups that failed, so each structure is
   * looked up at most once.
   */
  private final Map<Structure, Identifier> structureIdCache = new HashMap<>();

  private String describePlayer(ServerPlayer player) {
    return player.getName().getString() + "(" + player.getUUID() + ")";
  }

  private String describePos(BlockPos pos) {
    // Accepts null so log calls can pass a missing last position.
    return pos == null ? "null" : pos.getX() + "," + pos.getY() + "," + pos.getZ();
  }

  private String describeChunk(String dimensionId, int chunkX, int chunkZ, int sectionY) {
    return dimensionId + " chunk(" + chunkX + "," + chunkZ + ") sectionY=" + sectionY;
  }

  private String describeStructureCandidate(StructureCandidate candidate) {
    if (candidate == null)
      return "null";
    BoundingBox box = candidate.boundingBox();
    return candidate.id()
        + " box=["
        + box.minX() + "," + box.minY() + "," + box.minZ()
        + " -> "
        + box.maxX() + "," + box.maxY() + "," + box.maxZ()
        + "] priority=" + candidate.priority();
  }

  private String describeDetectionState(PlayerDetectionState state) {
    if (state == null)
      return "null";
    return "dim=" + state.dimensionId()
        + ", chunkKey=" + state.chunkKey()
        + ", sectionY=" + state.sectionY()
        + ", structure=" + state.structureId()
        + ", checkedTick=" + state.checkedTick();
  }

  /**
   * Forwards to FirstStepLog only when debug logging is on, prefixing every message with "server
   * ". Callers that build costly arguments check isDebugEnabled themselves first.
   */
  private void logServer(String message, Object... args) {
    if (FirstStepLog.isDebugEnabled()) {
      FirstStepLog.info("server " + message, args);
    }
  }

  /**
   * Errors are forwarded whatever the debug setting.
   */
  private void logServerError(String message, Throwable throwable) {
    FirstStepLog.error("server " + message, throwable);
  }

  /**
   * Reads this mod's version from the Fabric loader metadata, or returns "dev" when no container
   * is registered under the mod id.
   */
  private String getHelloVersion() {
    return FabricLoader.getInstance().getModContainer(MOD_ID)
        .map(container -> container.getMetadata().getVersion().getFriendlyString())
        .orElse("dev");
  }

  /**
   * containsKey is used instead of a null check on get, so a cached null comes back without
   * another registry lookup. A missing registry or any exception during the lookup also caches
   * null, and callers skip structures whose id is null.
   */
  private Identifier getCachedStructureId(ServerLevel level, Structure structure) {
    if (structureIdCache.containsKey(structure)) {
      return structureIdCache.get(structure);
    }
    try {
      Optional<Registry<Structure>> opt = level.registryAccess().lookup(Registries.STRUCTURE);
      if (opt.isPresent()) {
        Identifier res = opt.get().getKey(structure);
        structureIdCache.put(structure, res);
        return res;
      }
    } catch (Exception ignored) {
    }
    structureIdCache.put(structure, null);
    return null;
  }

  /**
   * Packs chunk X into the high 32 bits and chunk Z into the low 32 bits; masking Z keeps a
   * negative Z from setting the high bits. For chunk (1, -1) the key is 0x1_FFFFFFFF.
   * getSurfaceYForDetection builds the same layout inline.
   */
  private long toChunkKey(int chunkX, int chunkZ) {
    return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
  }

  /**
   * A sound counts as off when its id is null, blank or "minecraft:empty", or when the volume is
   * zero or negative.
   */
  private boolean isSoundDisabled(String soundId, int volume) {
    return soundId == null
        || soundId.isBlank()
        || "minecraft:empty".equals(soundId)
        || volume <= 0;
  }

  /**
   * Normalizes to lowercase "namespace:path" with Locale.ROOT. A null or blank namespace becomes
   * "minecraft" and a null path becomes empty, so (null, "Igloo") gives "minecraft:igloo".
   */
  private String toStructureId(String ns, String path) {
    String namespace = ns == null || ns.isBlank() ? "minecraft" : ns.toLowerCase(Locale.ROOT);
    String structurePath = path == null ? "" : path.toLowerCase(Locale.ROOT);
    return namespace + ":" + structurePath;
  }

  /**
   * Passes the normalized id, so the answer does not depend on the case of the inputs.
   */
  private boolean isAutoDisabledSmallStructureBySetting(String ns, String path) {
    return StructureFilterRules.isAutoDisabledSmallStructureId(toStructureId(ns, path));
  }

  /**
   * True only when the config has an entry for exactly "ns:path" that turns on the title, the
   * subtitle or a sound. The entry's volume falls back to the global soundVolume, so a personal
   * sound with no volume of its own counts only if the global volume is above zero. Unlike
   * toStructureId, the key here is not lowercased.
   */
  private boolean hasEnabledStructurePersonalization(String ns, String path) {
    ModConfig cfg = ModConfig.getInstance();
    if (cfg == null || cfg.customStructures == null) {
      return false;
    }
    ModConfig.Personalization p = cfg.customStructures.get(ns + ":" + path);
    if (p == null) {
      return false;
    }
    int effectiveVolume = p.volume != null ? p.volume : cfg.soundVolume;
    boolean soundEnabled = p.sound != null && !p.sound.isBlank() && !"minecraft:empty".equals(p.sound)
        && effectiveVolume > 0;
    return Boolean.TRUE.equals(p.showTitle) || Boolean.TRUE.equals(p.showSubtitle) || soundEnabled;
  }

  /**
   * Only the small-structure setting marks a structure as off by default.
   */
  private boolean isStructureDisabledByDefault(String ns, String path) {
    return isAutoDisabledSmallStructureBySetting(ns, path);
  }

  /**
   * Decides whether a structure would show nothing to the player. Title, subtitle and sound each
   * come from the personalization entry when it sets them, otherwise from the global config,
   * except that a structure disabled by default falls back to off instead of to the global value.
   * Example: no entry and an auto-disabled id give title false, subtitle false and sound "", so
   * the result is true. A personal sound of "minecraft:empty" also counts as off. The result is
   * cached per key until invalidated.
   */
  private boolean isStructureDetectionDisabled(String ns, String path) {
    String cacheKey = ns + ":" + path;
    if (disabledStructureCache.containsKey(cacheKey)) {
      return disabledStructureCache.get(cacheKey);
    }
    ModConfig cfg = ModConfig.getInstance();
    ModConfig.Personalization p = cfg != null && cfg.customStructures != null ? cfg.customStructures.get(cacheKey)
        : null;
    boolean disabledByDefault = isStructureDisabledByDefault(ns, path);
    boolean shouldShowTitle = (p != null && p.showTitle != null)
        ? p.showTitle
        : (disabledByDefault ? false : (cfg != null ? cfg.showTitle : false));
    boolean shouldShowSubtitle = (p != null && p.showSubtitle != null)
        ? p.showSubtitle
        : (disabledByDefault ? false : (cfg != null ? cfg.showSubtitle : false));
    boolean hasPersonalizedSound = p != null && p.sound != null;
    String soundId = hasPersonalizedSound ? p.sound
        : (disabledByDefault ? "" : (cfg != null ? cfg.enterSound : ""));
    int effectiveVolume = p != null && p.volume != null ? p.volume : (cfg != null ? cfg.soundVolume : 0);
    boolean soundEnabled = !isSoundDisabled(soundId, effectiveVolume);
    boolean result = !shouldShowTitle && !shouldShowSubtitle && !soundEnabled;
    disabledStructureCache.put(cacheKey, result);
    return result;
  }

  /**
   * Drops the cached skip and disabled decisions for one id so the next shouldSkipStructure call
   * recomputes them; buildChunkCandidates calls it when recordObservedStructureRadius reports a
   * change. A null id is ignored.
   */
  private void invalidateStructureFilterCaches(Identifier id) {
    if (id == null) {
      return;
    }
    String cacheKey = id.toString().toLowerCase(Locale.ROOT);
    skippedStructureCache.remove(cacheKey);
    disabledStructureCache.remove(cacheKey);
  }

  private boolean isAutoHiddenSmallStructure(Identifier id, BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes) {
    // Explicit personalization is an opt-in; observed geometry does not override it.
    if (id != null && hasEnabledStructurePersonalization(id.getNamespace(), id.getPath())) {
      return false;
    }
    // Otherwise the size rules in StructureFilterRules decide, from the id string (null when no id
    // is known) and the recorded geometry.
    return StructureFilterRules.isAutoHiddenSmallStructure(id != null ? id.toString() : null, boundingBox, pieceBoxes);
  }

  /**
   * Both this cache and the one inside isStructureDetectionDisabled are dropped together for one
   * id by invalidateStructureFilterCaches, so they stay in step.
   */
  private boolean shouldSkipStructure(String ns, String path) {
    String cacheKey = ns + ":" + path;
    if (skippedStructureCache.containsKey(cacheKey)) {
      return skippedStructureCache.get(cacheKey);
    }
    // The combined skip decision, cached per "ns:path".
    boolean result = StructureDetectionRules.shouldSkipStructureForDetection(
        isStructureDetectionDisabled(ns, path),
        hasEnabledStructurePersonalization(ns, path),
        isAutoDisabledSmallStructureBySetting(ns, path));
    skippedStructureCache.put(cacheKey, result);
    return result;
  }

  private boolean isUndergroundStructure(String path) {
    return StructureFilterRules.isUndergroundStructure(path);
  }

  /**
   * Uses the configured undergroundDepthThreshold, so ModConfig.getInstance() must not be null
   * when this runs.
   */
  private boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path) {
    return StructureFilterRules.isUndergroundStructure(level, boundingBox, path,
        ModConfig.getInstance().undergroundDepthThreshold);
  }

  /**
   * Memoized by the id's string form.
   */
  private int getStructurePriority(Identifier id) {
    String cacheKey = id.toString();
    if (priorityCache.containsKey(cacheKey)) {
      return priorityCache.get(cacheKey);
    }
    int result = calculateStructurePriority(id);
    priorityCache.put(cacheKey, result);
    return result;
  }

  /**
   * Lower numbers win: buildChunkCandidates sorts ascending and detectStructure keeps only a
   * strictly smaller value. Two namespaces have their own tables; every other namespace, minecraft
   * included, is matched by path alone, so an ancient_city (1) is preferred over a village_plains
   * (16) and an unknown path gets 50.
   */
  private int calculateStructurePriority(Identifier id) {
    String path = id.getPath();
    String ns = id.getNamespace();

    if (ns.equals("qraftyfied")) {
      return switch (path) {
        case "plains", "plains_village", "plains_fort" -> 15;
        case "savanna_watchtower", "savanna_tower" -> 15;
        case "farmer_fort", "farmers_fort" -> 15;
        case "orbital_station", "space_station", "station" -> 14;
        case "jungle_tree_village", "jungle_village", "tree_village" -> 15;
        case "desert_outpost", "desert_watchtower" -> 15;
        case "taiga_camp", "taiga_outpost" -> 16;
        case "snowy_camp", "snowy_outpost" -> 16;
        // Unlisted paths in this namespace rank 20 when they contain one of these words and 45
        // otherwise; for example "river_outpost" gets 20.
        default -> (path.contains("village") || path.contains("fort") || path.contains("station")
            || path.contains("outpost")) ? 20 : 45;
      };
    }

    if (ns.equals("qrafty")) {
      return switch (path) {
        case "plains", "plains_village" -> 15;
        case "savanna_watchtower", "savanna_tower" -> 15;
        case "farmer_fort", "farmers_fort" -> 15;
        case "orbital_station", "space_station" -> 14;
        case "jungle_tree_village", "jungle_village" -> 15;
        // Same rule with a shorter word list; "outpost" is not in it, so "river_outpost" gets 45
        // here.
        default -> (path.contains("village") || path.contains("fort") || path.contains("station")) ? 20 : 45;
      };
    }

    return switch (path) {
      case "ancient_city" -> 1;
      case "stronghold" -> 2;
      case "monument" -> 3;
      case "mansion" -> 4;
      case "mineshaft", "mineshaft_mesa" -> 5;
      case "trial_chambers" -> 6;
      case "buried_treasure" -> 7;
      case "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain",
          "ruined_portal_nether", "ruined_portal_ocean", "ruined_portal_swamp" ->
        8;
      case "shipwreck", "shipwreck_beached" -> 9;
      case "ocean_ruin_cold", "ocean_ruin_warm" -> 10;
      case "igloo" -> 11;
      case "desert_pyramid" -> 12;
      case "jungle_pyramid" -> 13;
      case "swamp_hut" -> 14;
      case "pillager_outpost" -> 15;
      case "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga", "village" -> 16;
      case "nether_fossil" -> 17;
      case "bastion_remnant" -> 18;
      case "fortress" -> 19;
      case "end_city" -> 20;
      default -> 50;
    };
  }

  private boolean isWithinDetectionRange(ServerLevel level, BlockPos pos, BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes, boolean isUnderground, int surfaceY) {
    return StructureFilterRules.isWithinDetectionRange(level, pos, boundingBox, pieceBoxes, isUnderground, surfaceY);
  }

  /**
   * Decides visibility in stages. Surface or underground style is chosen per call from the
   * player's position and surfaceY. A player inside the structure's bounds is either refused
   * outright, when StructureFilterRules disallows inside visibility for this geometry, or accepted
   * without ray tracing when shouldShortCircuitVisibilityWhenInside says so. Otherwise the
   * look-direction trace runs first and the sampled line-of-sight test runs only when it fails. A
   * null candidate is never visible.
   */
  private boolean canPlayerSeeStructure(ServerLevel level, ServerPlayer player, StructureCandidate candidate) {
    if (candidate == null) {
      return false;
    }

    int surfaceY = getSurfaceYForDetection(level, player.blockPosition());
    boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, player.blockPosition(),
        candidate.underground(), surfaceY);
    // Only up to four boxes nearest the player are traced, which bounds the number of rays for
    // large structures.
    List<BoundingBox> visibilityBoxes = getVisibilityBoxes(candidate, player.blockPosition(), undergroundStyle);
    boolean playerInsideStructure = isPlayerInsideStructureBounds(player.blockPosition(), candidate.boundingBox(),
        candidate.pieceBoxes(), undergroundStyle);

    if (playerInsideStructure
        && !StructureFilterRules.shouldAllowInsideStructureVisibility(undergroundStyle, candidate.boundingBox(),
            candidate.pieceBoxes())) {
      if (FirstStepLog.isDebugEnabled()) {
        logServer(
            "visibility summary id={} player={} pos={} inside={} underground={} blockedByFallbackBox=true structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
            candidate.id(),
            describePlayer(player),
            describePos(player.blockPosition()),
            true,
            undergroundStyle,
            candidate.boundingBox().minX(),
            candidate.boundingBox().minY(),
            candidate.boundingBox().minZ(),
            candidate.boundingBox().maxX(),
            candidate.boundingBox().maxY(),
            candidate.boundingBox().maxZ(),
            candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size());
      }
      return false;
    }

    if (StructureFilterRules.shouldShortCircuitVisibilityWhenInside(playerInsideStructure)) {
      if (FirstStepLog.isDebugEnabled()) {
        logServer(
            "visibility summary id={} player={} pos={} inside=true underground={} surfaceY={} result=true reason=inside structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
            candidate.id(),
            describePlayer(player),
            describePos(player.blockPosition()),
            undergroundStyle,
            surfaceY,
            candidate.boundingBox().minX(),
            candidate.boundingBox().minY(),
            candidate.boundingBox().minZ(),
            candidate.boundingBox().maxX(),
            candidate.boundingBox().maxY(),
            candidate.boundingBox().maxZ(),
            candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size());
      }
      return true;
    }

    boolean directVisible = hasDirectLookAtStructure(level, player, visibilityBoxes, undergroundStyle,
        playerInsideStructure);
    // The sampled rays are skipped once the direct look already hits.
    boolean lineVisible = !directVisible
        && hasLineOfSightToStructure(level, player, visibilityBoxes, undergroundStyle, playerInsideStructure);

    if (FirstStepLog.isDebugEnabled()) {
      logServer(
          "visibility summary id={} player={} pos={} inside={} underground={} surfaceY={} boxes={} pieceBoxes={} direct={} line={} structureBox=[{}, {}, {} -> {}, {}, {}]",
          candidate.id(),
          describePlayer(player),
          describePos(player.blockPosition()),
          playerInsideStructure,
          undergroundStyle,
          surfaceY,
          visibilityBoxes.size(),
          candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size(),
          directVisible,
          lineVisible,
          candidate.boundingBox().minX(),
          candidate.boundingBox().minY(),
          candidate.boundingBox().minZ(),
          candidate.boundingBox().maxX(),
          candidate.boundingBox().maxY(),
          candidate.boundingBox().maxZ());
    }
    return directVisible || lineVisible;
  }

  private boolean isPlayerInsideStructureBounds(BlockPos pos, BoundingBox structureBox,
      List<BoundingBox> pieceBoxes, boolean undergroundStyle) {
    return StructureFilterRules.isInsideStructureBounds(pos, structureBox, pieceBoxes, undergroundStyle);
  }

  /**
   * Counts samples that a block-outline ray from the eyes confirms, and succeeds once
   * requiredVisibleSamples is reached. Samples outside the view cone, where the dot of the look
   * vector and the unit direction is below minDot, are skipped without a trace. A ray that reaches
   * its sample without striking any block yields MISS and is not counted; only BLOCK hits that
   * isVisibilityRayHitVisible accepts are counted. Fluids are ignored by the trace.
   */
  private boolean hasLineOfSightToStructure(ServerLevel level, ServerPlayer player,
      List<BoundingBox> visibilityBoxes, boolean isUnderground, boolean playerInsideStructure) {
    Vec3 eyePos = player.getEyePosition();
    Vec3 lookVec = player.getLookAngle();
    double minDot = StructureFilterRules.getVisibilityMinDot(isUnderground, playerInsideStructure);
    int visibleSamples = 0;
    int requiredVisibleSamples = StructureFilterRules.getRequiredVisibleSamples(isUnderground,
        playerInsideStructure);

    for (BoundingBox visibilityBox : visibilityBoxes) {
      for (Vec3 sample : buildStructureVisibilitySamples(eyePos, visibilityBox, isUnderground, playerInsideStructure)) {
        Vec3 toSample = sample.subtract(eyePos);
        double distanceSq = toSample.lengthSqr();
        // A sample within 0.01 blocks of the eyes counts as seen; skipping here also avoids
        // normalizing a near-zero vector.
        if (distanceSq < 0.0001D) {
          if (++visibleSamples >= requiredVisibleSamples) {
            return true;
          }
          continue;
        }

        double dot = lookVec.dot(toSample.normalize());
        if (dot < minDot) {
          continue;
        }

        // Collision is tested against block outline shapes, with the player as the context entity.
        BlockHitResult hit = level.clip(new ClipContext(
            eyePos,
            sample,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            player));

        if (hit.getType() == HitResult.Type.BLOCK) {
          BlockPos hitPos = hit.getBlockPos();
          boolean visible = StructureDetectionRules.isVisibilityRayHitVisible(
              hitPos,
              hit.getLocation(),
              sample,
              visibilityBox);
          if (DETAILED_VISIBILITY_LOGGING) {
            logServer(
                "visibility ray block hit player={} hit={} visible={} inside={} underground={} dot={} visibleSamples={}/{} box=[{}, {}, {} -> {}, {}, {}] sample=({}, {}, {})",
                describePlayer(player),
                describePos(hitPos),
                visible,
                playerInsideStructure,
                isUnderground,
                dot,
                visibleSamples,
                requiredVisibleSamples,
                visibilityBox.minX(),
                visibilityBox.minY(),
                visibilityBox.minZ(),
                visibilityBox.maxX(),
                visibilityBox.maxY(),
                visibilityBox.maxZ(),
                sample.x,
                sample.y,
                sample.z);
          }
          if (!visible) {
            continue;
          }
          if (++visibleSamples >= requiredVisibleSamples) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Casts one 128-block ray along the look direction and passes its hit, together with every
   * sample from every visibility box, to isDirectVisibilityRayHitVisible. No hit, or a hit on
   * something other than a block, means not visible. The sample list is presized for 8 per box,
   * the surface count when the player is outside; it grows as needed otherwise.
   */
  private boolean hasDirectLookAtStructure(ServerLevel level, ServerPlayer player,
      List<BoundingBox> visibilityBoxes, boolean isUnderground, boolean playerInsideStructure) {
    Vec3 eyePos = player.getEyePosition();
    Vec3 traceEnd = eyePos.add(player.getLookAngle().scale(STRUCTURE_VISIBILITY_TRACE_DISTANCE));
    BlockHitResult hit = level.clip(new ClipContext(
        eyePos,
        traceEnd,
        ClipContext.Block.OUTLINE,
        ClipContext.Fluid.NONE,
        player));
    ArrayList<Vec3> directSamples = new ArrayList<>(visibilityBoxes.size() * 8);
    for (BoundingBox visibilityBox : visibilityBoxes) {
      directSamples.addAll(buildStructureVisibilitySamples(eyePos, visibilityBox, isUnderground, playerInsideStructure));
    }
    boolean visible = hit.getType() == HitResult.Type.BLOCK
        && StructureDetectionRules.isDirectVisibilityRayHitVisible(
            hit.getBlockPos(),
            hit.getLocation(),
            directSamples,
            visibilityBoxes);
    if (DETAILED_VISIBILITY_LOGGING) {
      logServer(
          "visibility direct hit player={} type={} hit={} visible={} boxes={}",
          describePlayer(player),
          hit.getType(),
          hit.getType() == HitResult.Type.BLOCK ? describePos(hit.getBlockPos()) : "none",
          visible,
          visibilityBoxes.size());
    }
    return visible;
  }

  /**
   * Returns up to four piece boxes closest to playerPos, nearest first, or just the overall box
   * when the candidate has no piece boxes. It keeps a sorted list of at most limit entries and
   * places each box by walking back from the end; a box whose place would be limit or later is
   * dropped. Example with limit 4 and distances 9, 1, 16, 4, 0: the list ends as 0, 1, 4, 9. Equal
   * distances keep the earlier box first.
   */
  private List<BoundingBox> getVisibilityBoxes(StructureCandidate candidate, BlockPos playerPos,
      boolean isUnderground) {
    if (candidate.pieceBoxes() == null || candidate.pieceBoxes().isEmpty()) {
      return List.of(candidate.boundingBox());
    }

    int limit = Math.min(isUnderground ? UNDERGROUND_VISIBILITY_BOX_LIMIT : ABOVEGROUND_VISIBILITY_BOX_LIMIT,
        candidate.pieceBoxes().size());
    if (limit <= 0) {
      return List.of(candidate.boundingBox());
    }

    // Keep the nearest pieces instead of sorting the full structure geometry for
    // every visibility check.
    ArrayList<BoundingBox> selected = new ArrayList<>(limit);
    for (BoundingBox box : candidate.pieceBoxes()) {
      double distance = distanceToBoundingBoxSqr(playerPos, box);
      int insertAt = selected.size();
      while (insertAt > 0 && distance < distanceToBoundingBoxSqr(playerPos, selected.get(insertAt - 1))) {
        --insertAt;
      }
      if (insertAt < limit) {
        selected.add(insertAt, box);
        if (selected.size() > limit) {
          selected.remove(limit);
        }
      }
    }
    // List.copyOf returns an unmodifiable list.
    return List.copyOf(selected);
  }

  private boolean isOnAnyBoundingBoxSurface(BlockPos pos, List<BoundingBox> boundingBoxes) {
    for (BoundingBox boundingBox : boundingBoxes) {
      if (isOnBoundingBoxSurface(pos, boundingBox)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for blocks in the box's outer shell: inside the box with at least one coordinate on a min
   * or max face.
   */
  private boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
    if (!isInsideBoundingBox(pos, boundingBox, 0)) {
      return false;
    }

    return pos.getX() == boundingBox.minX()
        || pos.getX() == boundingBox.maxX()
        || pos.getY() == boundingBox.minY()
        || pos.getY() == boundingBox.maxY()
        || pos.getZ() == boundingBox.minZ()
        || pos.getZ() == boundingBox.maxZ();
  }

  /**
   * Records at most MAX_RECORDED_PIECE_BOXES boxes from the start; an empty result or any
   * exception falls back to boxes built by createFallbackPieceBoxes from the overall bounding box.
   */
  private List<BoundingBox> collectPieceBoxes(StructureStart start, BoundingBox fallbackBox) {
    try {
      List<BoundingBox> boxes = StructureDetectionRules.selectRepresentativePieceBoxes(start, MAX_RECORDED_PIECE_BOXES);
      if (!boxes.isEmpty()) {
        return boxes;
      }
    } catch (Exception ignored) {
    }
    return StructureDetectionRules.createFallbackPieceBoxes(fallbackBox);
  }

  /**
   * Picks up to limit distinct boxes covering the extremes first: the edgeQuota boxes reaching
   * furthest toward each horizontal side, then fewer toward the bottom and top, then an even
   * spread through the input, then the rest in input order. With limit 96, edgeQuota is max(8, 8)
   * = 8 and the vertical quota is max(4, 4) = 4. The LinkedHashMap drops duplicate coordinates and
   * keeps selection order.
   */
  private List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> boxes, int limit) {
    LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
    int edgeQuota = Math.max(8, limit / 12);

    addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::minX), edgeQuota, limit);
    addRepresentativeBoxesByComparator(selected, boxes,
        Comparator.comparingInt(BoundingBox::maxX).reversed(), edgeQuota, limit);
    addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::minZ), edgeQuota, limit);
    addRepresentativeBoxesByComparator(selected, boxes,
        Comparator.comparingInt(BoundingBox::maxZ).reversed(), edgeQuota, limit);
    addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::minY),
        Math.max(4, edgeQuota / 2), limit);
    addRepresentativeBoxesByComparator(selected, boxes,
        Comparator.comparingInt(BoundingBox::maxY).reversed(), Math.max(4, edgeQuota / 2), limit);
    addEvenlyDistributedBoxes(selected, boxes, limit);

    return new ArrayList<>(selected.values());
  }

  /**
   * Sorts a copy by the given extreme and then by all six coordinates, so ties break the same way
   * on every run, and adds boxes in that order. Only boxes new to the map count toward count; a
   * duplicate is passed over without using up the quota. Stops as soon as the map holds limit
   * boxes.
   */
  private void addRepresentativeBoxesByComparator(Map<BoundingBoxKey, BoundingBox> selected,
      List<BoundingBox> boxes, Comparator<BoundingBox> comparator, int count, int limit) {
    if (selected.size() >= limit || count <= 0 || boxes.isEmpty()) {
      return;
    }

    ArrayList<BoundingBox> ordered = new ArrayList<>(boxes);
    ordered.sort(comparator
        .thenComparingInt(BoundingBox::minX)
        .thenComparingInt(BoundingBox::minY)
        .thenComparingInt(BoundingBox::minZ)
        .thenComparingInt(BoundingBox::maxX)
        .thenComparingInt(BoundingBox::maxY)
        .thenComparingInt(BoundingBox::maxZ));

    int added = 0;
    for (BoundingBox box : ordered) {
      int previousSize = selected.size();
      addPieceBoxSelection(selected, box, limit);
      if (selected.size() > previousSize && ++added >= count) {
        return;
      }
      if (selected.size() >= limit) {
        return;
      }
    }
  }

  /**
   * Spreads picks across the input: step is the input size divided by the free slots, and pick i
   * takes the middle of its slice. Example: 200 boxes with 40 free slots give step 5 and indices
   * 2, 7, 12 and so on. When that pass leaves gaps because some picks were duplicates, the second
   * loop fills them in input order up to limit.
   */
  private void addEvenlyDistributedBoxes(Map<BoundingBoxKey, BoundingBox> selected, List<BoundingBox> boxes, int limit) {
    if (selected.size() >= limit || boxes.isEmpty()) {
      return;
    }

    int remaining = limit - selected.size();
    // A step of at least 1 keeps indices moving forward when there are more free slots than boxes.
    double step = Math.max(1.0D, (double) boxes.size() / Math.max(1, remaining));
    for (int i = 0; i < boxes.size() && selected.size() < limit; i++) {
      int index = Math.min(boxes.size() - 1, (int) Math.floor((i + 0.5D) * step));
      addPieceBoxSelection(selected, boxes.get(index), limit);
      // Ends early once the last index has been reached and the map holds at least as many boxes
      // as were free at the start.
      if (index >= boxes.size() - 1 && selected.size() >= remaining) {
        break;
      }
    }

    for (BoundingBox box : boxes) {
      if (selected.size() >= limit) {
        return;
      }
      addPieceBoxSelection(selected, box, limit);
    }
  }

  /**
   * putIfAbsent keyed on the six coordinates keeps the first box with given bounds and ignores
   * later equal ones; a null box or a full map adds nothing.
   */
  private void addPieceBoxSelection(Map<BoundingBoxKey, BoundingBox> selected, BoundingBox box, int limit) {
    if (box == null || selected.size() >= limit) {
      return;
    }
    selected.putIfAbsent(new BoundingBoxKey(
        box.minX(), box.minY(), box.minZ(),
        box.maxX(), box.maxY(), box.maxZ()), box);
  }

  /**
   * Squared distance from the block position to the nearest point of the box, taken per axis and
   * zero on any axis where the position lies within the box's range. Example: position (0, 64, 0)
   * and a box spanning x 5..10, y 60..70, z -3..3 give dx 5, dy 0, dz 0, so 25.
   */
  private double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox boundingBox) {
    double dx = pos.getX() < boundingBox.minX() ? boundingBox.minX() - pos.getX()
        : pos.getX() > boundingBox.maxX() ? pos.getX() - boundingBox.maxX() : 0.0D;
    double dy = pos.getY() < boundingBox.minY() ? boundingBox.minY() - pos.getY()
        : pos.getY() > boundingBox.maxY() ? pos.getY() - boundingBox.maxY() : 0.0D;
    double dz = pos.getZ() < boundingBox.minZ() ? boundingBox.minZ() - pos.getZ()
        : pos.getZ() > boundingBox.maxZ() ? pos.getZ() - boundingBox.maxZ() : 0.0D;
    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * Builds ray target points for one box in world coordinates. BoundingBox max values are
   * inclusive block coordinates, so one is added to reach the far block face. Face samples sit
   * 0.25 outside the box on the side nearer the eyes, and clamped coordinates follow the eyes but
   * stay half a block inside the box. Count: 3 base samples plus 3 underground or 5 surface ones,
   * plus 7 more when the player is inside.
   */
  private List<Vec3> buildStructureVisibilitySamples(Vec3 eyePos, BoundingBox boundingBox, boolean isUnderground,
      boolean playerInsideStructure) {
    double minX = boundingBox.minX();
    double minY = boundingBox.minY();
    double minZ = boundingBox.minZ();
    double maxX = boundingBox.maxX() + 1.0D;
    double maxY = boundingBox.maxY() + 1.0D;
    double maxZ = boundingBox.maxZ() + 1.0D;
    double centerX = (minX + maxX) * 0.5D;
    double centerY = (minY + maxY) * 0.5D;
    double centerZ = (minZ + maxZ) * 0.5D;
    double clampedX = clampToRange(eyePos.x, minX + 0.5D, maxX - 0.5D);
    double clampedY = clampToRange(eyePos.y, minY + 0.5D, maxY - 0.5D);
    double clampedZ = clampToRange(eyePos.z, minZ + 0.5D, maxZ - 0.5D);
    double faceX = eyePos.x <= centerX ? minX - 0.25D : maxX + 0.25D;
    double faceZ = eyePos.z <= centerZ ? minZ - 0.25D : maxZ + 0.25D;
    double topY = maxY + 0.25D;
    // Sample height between the box's middle and just below its top, following the eye height
    // within that band.
    double upperY = clampToRange(eyePos.y, centerY, maxY - 0.25D);

    List<Vec3> samples = new ArrayList<>(playerInsideStructure ? 13 : (isUnderground ? 6 : 8));

    // From inside, one sample just past each of the six faces level with the eyes, plus the
    // centre.
    if (playerInsideStructure) {
      addVisibilitySample(samples, minX - 0.25D, clampedY, clampedZ);
      addVisibilitySample(samples, maxX + 0.25D, clampedY, clampedZ);
      addVisibilitySample(samples, clampedX, clampedY, minZ - 0.25D);
      addVisibilitySample(samples, clampedX, clampedY, maxZ + 0.25D);
      addVisibilitySample(samples, clampedX, minY - 0.25D, clampedZ);
      addVisibilitySample(samples, clampedX, maxY + 0.25D, clampedZ);
      addVisibilitySample(samples, centerX, centerY, centerZ);
    }

    addVisibilitySample(samples, faceX, upperY, clampedZ);
    addVisibilitySample(samples, clampedX, upperY, faceZ);
    addVisibilitySample(samples, centerX, topY, centerZ);

    if (isUnderground) {
      // Underground structures get extra samples at eye height on the near faces.
      addVisibilitySample(samples, clampedX, clampedY, faceZ);
      addVisibilitySample(samples, faceX, clampedY, clampedZ);
      addVisibilitySample(samples, centerX, clampToRange(eyePos.y, minY + 1.0D, maxY - 0.25D), centerZ);
    } else {
      // Surface structures instead sample four points above the roof, inset one block from each
      // corner, and one on the near Z face two blocks above mid-height, clamped into the box.
      addVisibilitySample(samples, minX + 1.0D, topY, minZ + 1.0D);
      addVisibilitySample(samples, minX + 1.0D, topY, maxZ - 1.0D);
      addVisibilitySample(samples, maxX - 1.0D, topY, minZ + 1.0D);
      addVisibilitySample(samples, maxX - 1.0D, topY, maxZ - 1.0D);
      addVisibilitySample(samples, centerX, clampToRange(centerY + 2.0D, minY + 1.0D, maxY - 0.25D), faceZ);
    }

    return samples;
  }

  private void addVisibilitySample(List<Vec3> samples, double x, double y, double z) {
    samples.add(new Vec3(x, y, z));
  }

  /**
   * Returns min when value is below it and max when above; if min exceeds max the result is min.
   */
  private double clampToRange(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * True when pos lies in any box grown by padding blocks on every side.
   */
  private boolean isInsideAnyBoundingBox(BlockPos pos, List<BoundingBox> boundingBoxes, int padding) {
    for (BoundingBox boundingBox : boundingBoxes) {
      if (isInsideBoundingBox(pos, boundingBox, padding)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Inclusive at both ends; padding widens each side, so 0 is a plain containment test and a
   * negative value shrinks the box.
   */
  private boolean isInsideBoundingBox(BlockPos pos, BoundingBox boundingBox, int padding) {
    return pos.getX() >= boundingBox.minX() - padding
        && pos.getX() <= boundingBox.maxX() + padding
        && pos.getY() >= boundingBox.minY() - padding
        && pos.getY() <= boundingBox.maxY() + padding
        && pos.getZ() >= boundingBox.minZ() - padding
        && pos.getZ() <= boundingBox.maxZ() + padding;
  }

  /**
   * Gap between value and the closed range [min, max], 0 inside it; for the range 10..20, 7 gives
   * 3 and 25 gives 5.
   */
  private int distanceToRange(int value, int min, int max) {
    if (value < min)
      return min - value;
    if (value > max)
      return value - max;
    return 0;
  }

  /**
   * Returns the cached list while its expiry tick is at or after gameTime, else rebuilds from
   * loaded chunk data and stores the result. Non-empty lists live 1200 ticks and empty ones 40, so
   * a chunk built empty at tick 1000 is rebuilt at tick 1041 or later. An unloaded chunk is also
   * stored, as the empty list buildChunkCandidates returns for it.
   */
  private List<StructureCandidate> getOrBuildChunkCandidates(ServerLevel level, int chunkX, int chunkZ, long gameTime) {
    String dimensionId = level.dimension().identifier().toString();
    long chunkKey = toChunkKey(chunkX, chunkZ);
    Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = chunkStructureCache.get(dimensionId);
    ChunkStructureCacheEntry cachedEntry = dimensionCache != null ? dimensionCache.get(chunkKey) : null;
    if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
      return cachedEntry.candidates();
    }

    List<StructureCandidate> candidates = buildChunkCandidates(level, chunkX, chunkZ);
    long cacheTtl = candidates.isEmpty() ? EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS : STRUCTURE_CANDIDATE_CACHE_TICKS;
    if (dimensionCache == null) {
      dimensionCache = new Long2ObjectOpenHashMap<>();
      chunkStructureCache.put(dimensionId, dimensionCache);
    }
    dimensionCache.put(chunkKey, new ChunkStructureCacheEntry(candidates, gameTime + cacheTtl));
    if (FirstStepLog.isDebugEnabled()) {
      logServer("server chunk candidate cache store chunk=({}, {}) count={} ttl={} expiresAt={}",
          chunkX, chunkZ, candidates.size(), cacheTtl, gameTime + cacheTtl);
    }
    return candidates;
  }

  /**
   * First removes expired entries in every dimension and drops dimensions left empty. If more than
   * 511 live entries remain, it then removes the overflow in map iteration order, which follows
   * hash layout and not age. Example: 600 live entries give an overflow of 89 and leave 511.
   */
  private void pruneChunkStructureCache(long gameTime) {
    int totalEntries = 0;

    Iterator<Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>>> dimensionIterator = chunkStructureCache
        .entrySet().iterator();
    while (dimensionIterator.hasNext()) {
      Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> dimensionEntry = dimensionIterator.next();
      Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = dimensionEntry.getValue();

      ObjectIterator<Long2ObjectMap.Entry<ChunkStructureCacheEntry>> iterator = dimensionCache.long2ObjectEntrySet()
          .fastIterator();
      while (iterator.hasNext()) {
        Long2ObjectMap.Entry<ChunkStructureCacheEntry> entry = iterator.next();
        if (entry.getValue().expiresAtGameTime() < gameTime) {
          iterator.remove();
        }
      }

      if (dimensionCache.isEmpty()) {
        dimensionIterator.remove();
      } else {
        totalEntries += dimensionCache.size();
      }
    }

    // The +1 trims to one below the cap, so exactly 512 entries give an overflow of 1.
    int overflow = totalEntries - MAX_CHUNK_CACHE_ENTRIES + 1;
    if (overflow <= 0) {
      return;
    }

    dimensionIterator = chunkStructureCache.entrySet().iterator();
    while (overflow > 0 && dimensionIterator.hasNext()) {
      Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> dimensionEntry = dimensionIterator.next();
      Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = dimensionEntry.getValue();
      ObjectIterator<Long2ObjectMap.Entry<ChunkStructureCacheEntry>> iterator = dimensionCache.long2ObjectEntrySet()
          .fastIterator();
      while (overflow > 0 && iterator.hasNext()) {
        iterator.next();
        iterator.remove();
        overflow--;
      }
      if (dimensionCache.isEmpty()) {
        dimensionIterator.remove();
      }
    }
  }

  /**
   * Prunes when due and schedules the next prune 200 ticks later.
   */
  private void maybePruneChunkStructureCache(long gameTime) {
    if (gameTime < nextChunkCachePruneGameTime) {
      return;
    }
    pruneChunkStructureCache(gameTime);
    nextChunkCachePruneGameTime = gameTime + CHUNK_CACHE_PRUNE_INTERVAL_TICKS;
  }

  /**
   * Looks up the start only in a chunk that is already loaded; getChunkNow does not load or
   * generate, so an unloaded start chunk gives null. Invalid starts and any exception also give
   * null.
   */
  private StructureStart resolveStructureStart(ServerLevel level, ChunkAccess playerChunk,
      Structure structure, int startChunkX, int startChunkZ) {
    LevelChunk startChunk = level.getChunkSource().getChunkNow(startChunkX, startChunkZ);
    if (startChunk == null) {
      return null;
    }
    try {
      Map<Structure, StructureStart> allStarts = startChunk.getAllStarts();
      if (allStarts == null || allStarts.isEmpty()) {
        return null;
      }
      StructureStart directStart = allStarts.get(structure);
      if (directStart == null || !directStart.isValid()) {
        return null;
      }
      return directStart;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Builds the ranked candidate list for one loaded chunk. Normally it follows the chunk's
   * structure references to each start chunk; a chunk with no references falls back to the starts
   * stored in itself. Each start is deduplicated by id and bounds, passed through the size and
   * config filters and marked underground or not, and the survivors are sorted by priority, id and
   * min corner and cut to 32. A failure in one entry is logged and the loop goes on with the next.
   */
  private List<StructureCandidate> buildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
    LevelChunk playerChunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
    if (playerChunk == null) {
      logServer("buildChunkCandidates skipped because chunk not loaded chunk=({}, {})", chunkX, chunkZ);
      return List.of();
    }

    // Each LongSet holds packed chunk positions of referenced start chunks, decoded below with
    // ChunkPos.getX and getZ.
    Map<Structure, LongSet> references = playerChunk.getAllReferences();
    // With auto-hide by size turned off, no piece boxes are collected and the size filter is not
    // applied; shouldSkipStructure still applies the per-structure and global settings.
    boolean skipPieceBoxes = !ModConfig.getInstance().autoHideSmallStructuresBySize;
    if (references == null || references.isEmpty()) {
      logServer("buildChunkCandidates found no structure references chunk=({}, {}) fallback=direct_starts", chunkX,
          chunkZ);
      Map<Structure, StructureStart> starts = playerChunk.getAllStarts();
      if (starts == null || starts.isEmpty()) {
        return List.of();
      }

      List<StructureCandidate> directCandidates = new ArrayList<>(starts.size());
      Set<StructureCandidateKey> directSeen = new HashSet<>();

      for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
        try {
          Structure structure = entry.getKey();
          StructureStart start = entry.getValue();
          if (start == null || !start.isValid()) {
            continue;
          }

          Identifier res = getCachedStructureId(level, structure);
          if (res == null) {
            continue;
          }

          BoundingBox boundingBox = start.getBoundingBox();
          if (boundingBox == null) {
            continue;
          }

          // Deduplication identity: the same id with the same bounds counts once even if reached
          // more than once.
          StructureCandidateKey candidateKey = new StructureCandidateKey(
              res.toString(),
              boundingBox.minX(),
              boundingBox.minY(),
              boundingBox.minZ(),
              boundingBox.maxX(),
              boundingBox.maxY(),
              boundingBox.maxZ());
          if (!directSeen.add(candidateKey)) {
            continue;
          }

          List<BoundingBox> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
          if (!skipPieceBoxes) {
            // When the recorder reports a change, the cached skip and disabled decisions for this
            // id are dropped before shouldSkipStructure reads them.
            if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
              invalidateStructureFilterCaches(res);
            }
            if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)) {
              continue;
            }
          }
          // Per-structure and global settings apply in both modes, after the size filter.
          if (shouldSkipStructure(res.getNamespace(), res.getPath())) {
            continue;
          }

          boolean underground = isUndergroundStructure(level, boundingBox, res.getPath());
          int priority = getStructurePriority(res);

          directCandidates.add(new StructureCandidate(
              res.toString(),
              res.getPath(),
              boundingBox,
              pieceBoxes,
              priority,
              underground,
              start));
        } catch (Exception e) {
          logServerError("buildChunkCandidates direct starts fallback failed in chunk ("
              + chunkX + ", " + chunkZ + ")", e);
        }
      }

      if (directCandidates.isEmpty()) {
        return List.of();
      }
      // Sorted ascending, so the lowest priority number comes first; the tie-breaks by id and min
      // corner make the order, and so which 32 are kept, the same on every build.
      List<StructureCandidate> limitedCandidates = StructureDetectionRules.sortAndLimitCandidates(
          directCandidates,
          MAX_CANDIDATES_PER_CHUNK,
          Comparator.comparingInt(StructureCandidate::priority)
              .thenComparing(StructureCandidate::id)
              .thenComparingInt(candidate -> candidate.boundingBox().minX())
              .thenComparingInt(candidate -> candidate.boundingBox().minY())
              .thenComparingInt(candidate -> candidate.boundingBox().minZ()));
      logServer("buildChunkCandidates direct starts fallback produced {} candidates chunk=({}, {}) retained={}",
          directCandidates.size(), chunkX, chunkZ, limitedCandidates.size());
      return limitedCandidates;
    }

    List<StructureCandidate> candidates = new ArrayList<>(references.size());
    Set<StructureCandidateKey> seen = new HashSet<>();

    for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
      try {
        Structure structure = entry.getKey();
        Identifier res = getCachedStructureId(level, structure);
        if (res == null) {
          continue;
        }

        LongSet starts = entry.getValue();
        if (starts == null || starts.isEmpty()) {
          continue;
        }

        int priority = getStructurePriority(res);

        // One structure type can have several starts reaching this chunk; each is resolved and
        // filtered separately, sharing the priority computed above.
        for (long startChunkPos : starts) {
          int scx = ChunkPos.getX(startChunkPos);
          int scz = ChunkPos.getZ(startChunkPos);
          StructureStart start = resolveStructureStart(level, playerChunk, structure, scx, scz);
          if (start == null || !start.isValid()) {
            continue;
          }

          BoundingBox boundingBox = start.getBoundingBox();
          if (boundingBox == null) {
            continue;
          }

          StructureCandidateKey candidateKey = new StructureCandidateKey(
              res.toString(),
              boundingBox.minX(),
              boundingBox.minY(),
              boundingBox.minZ(),
              boundingBox.maxX(),
              boundingBox.maxY(),
              boundingBox.maxZ());
          if (!seen.add(candidateKey)) {
            continue;
          }

          List<BoundingBox> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
          if (!skipPieceBoxes) {
            if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
              invalidateStructureFilterCaches(res);
            }
            if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)) {
              continue;
            }
          }
          if (shouldSkipStructure(res.getNamespace(), res.getPath())) {
            continue;
          }

          boolean underground = isUndergroundStructure(level, boundingBox, res.getPath());
          candidates.add(new StructureCandidate(
              res.toString(),
              res.getPath(),
              boundingBox,
              pieceBoxes,
              priority,
              underground,
              start));

          if (FirstStepLog.isDebugEnabled()) {
            logServer("add structure candidate chunk=({}, {}) id={} priority={} underground={} box=[{}, {}, {} -> {}, {}, {}]",
                chunkX, chunkZ, res, priority, underground,
                boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ());
          }
        }
      } catch (Exception e) {
        // A failure here abandons the remaining starts of this structure type only.
        logServerError("buildChunkCandidates failed in chunk (" + chunkX + ", " + chunkZ + ")", e);
      }
    }

    if (candidates.isEmpty()) {
      logServer("buildChunkCandidates produced no candidates chunk=({}, {})", chunkX, chunkZ);
      return List.of();
    }

    List<StructureCandidate> limitedCandidates = StructureDetectionRules.sortAndLimitCandidates(
        candidates,
        MAX_CANDIDATES_PER_CHUNK,
        Comparator.comparingInt(StructureCandidate::priority)
            .thenComparing(StructureCandidate::id)
            .thenComparingInt(candidate -> candidate.boundingBox().minX())
            .thenComparingInt(candidate -> candidate.boundingBox().minY())
            .thenComparingInt(candidate -> candidate.boundingBox().minZ()));
    logServer("buildChunkCandidates complete chunk=({}, {}) totalCandidates={} retained={}",
        chunkX, chunkZ, candidates.size(), limitedCandidates.size());
    return limitedCandidates;
  }

  /**
   * Surface heights keyed by chunk column in the same packed layout as toChunkKey; emptied whole
   * once it passes 256 entries, and by config changes or by disabling detection.
   */
  private final Long2IntOpenHashMap surfaceYCache = new Long2IntOpenHashMap();

  /**
   * Outside the overworld it returns Integer.MIN_VALUE as a no-surface marker, the same value that
   * marks a cache miss. In the overworld it reads the MOTION_BLOCKING_NO_LEAVES heightmap at the
   * exact column and reuses that height for the whole chunk.
   */
  private int getSurfaceYForDetection(ServerLevel level, BlockPos pos) {
    if (!level.dimension().equals(Level.OVERWORLD)) {
      return Integer.MIN_VALUE;
    }

    long key = (((long) (pos.getX() >> 4)) << 32) ^ ((pos.getZ() >> 4) & 0xFFFFFFFFL);
    int cached = surfaceYCache.getOrDefault(key, Integer.MIN_VALUE);
    if (cached != Integer.MIN_VALUE) {
      return cached;
    }

    int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
    surfaceYCache.put(key, height);

    // Once more than 256 columns are stored the whole map is emptied, including the value just
    // added.
    if (surfaceYCache.size() > 256) {
      surfaceYCache.clear();
    }

    return height;
  }

  /**
   * Squared speed in the X and Z plane from the current motion vector; vertical motion is ignored,
   * and a null player counts as still.
   */
  private double getHorizontalSpeedSqr(ServerPlayer player) {
    if (player == null) {
      return 0.0D;
    }
    Vec3 delta = player.getDeltaMovement();
    return delta.x * delta.x + delta.z * delta.z;
  }

  private int getMovementAdjustedCheckInterval(double horizontalSpeedSqr, int baseInterval) {
    return StructureDetectionRules.getMovementAdjustedCheckInterval(baseInterval, horizontalSpeedSqr);
  }

  /**
   * Example: a player moving 0.5 blocks per tick has 0.25, at least 0.1225 but below 0.81, so the
   * interval is 40 ticks.
   */
  private int getActiveStructureVisibilityRecheckInterval(double horizontalSpeedSqr) {
    if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
      return VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }
    if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
      return FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }
    return ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
  }

  /**
   * Keeps the existing observation, and so its firstSeenTick, while dimension, chunk and section
   * stay the same; any change replaces it with one stamped at currentTick.
   */
  private PlayerChunkObservation observePlayerChunk(UUID playerId, String dimensionId, int chunkX, int chunkZ,
      long chunkKey, int sectionY, int currentTick) {
    PlayerChunkObservation observation = playerChunkObservations.get(playerId);
    if (observation == null
        || !observation.dimensionId().equals(dimensionId)
        || observation.chunkX() != chunkX
        || observation.chunkZ() != chunkZ
        || observation.chunkKey() != chunkKey
        || observation.sectionY() != sectionY) {
      PlayerChunkObservation updated = new PlayerChunkObservation(dimensionId, chunkX, chunkZ, chunkKey, sectionY,
          currentTick);
      playerChunkObservations.put(playerId, updated);
      return updated;
    }
    return observation;
  }

  /**
   * Example: entering a new chunk at tick 100 makes the observation stable from tick 104.
   */
  private boolean isChunkObservationStable(PlayerChunkObservation observation, int currentTick) {
    return observation != null
        && currentTick - observation.firstSeenTick() >= SERVER_CHUNK_STABLE_TICKS;
  }

  /**
   * Returns the remembered structure only while the player is in the same dimension and either
   * inside its bounds or within detection range; otherwise the entry is removed and null returned.
   */
  private StructureCandidate getActiveStructureCandidate(UUID playerId, ServerLevel level, BlockPos pos) {
    ActiveStructureState activeState = playerActiveStructures.get(playerId);
    if (activeState == null || !activeState.dimensionId().equals(level.dimension().identifier().toString())) {
      return null;
    }

    StructureCandidate candidate = activeState.candidate();
    boolean isUnderground = candidate.underground();
    boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(),
        isUnderground);
    int surfaceY = getSurfaceYForDetection(level, pos);
    if (!insideStructure
        && !isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground,
            surfaceY)) {
      playerActiveStructures.remove(playerId);
      return null;
    }
    return candidate;
  }

  /**
   * A null candidate clears the active structure; otherwise the stored entry records currentTick
   * as its last recheck.
   */
  private void updateActiveStructureState(UUID playerId, String dimensionId, StructureCandidate candidate,
      boolean visible, int currentTick) {
    if (candidate == null) {
      playerActiveStructures.remove(playerId);
      return;
    }
    playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, candidate, currentTick, visible));
  }

  /**
   * Sends each online player an empty, not-visible state, then clears per-player detection state,
   * the surface cache and the scan counters. For players who could receive that packet the
   * last-sent maps now hold the empty state, so nothing is resent until a structure is found
   * again.
   */
  private void clearDetectionStateForDisabledServer(MinecraftServer server, int currentTick) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      syncPlayerDetectionState(player, "", Long.MIN_VALUE, Integer.MIN_VALUE, null, false, currentTick);
    }
    playerLastPos.clear();
    playerDetectionState.clear();
    playerChunkObservations.clear();
    playerActiveStructures.clear();
    surfaceYCache.clear();
    serverDetectionCount = 0;
    playerScanOffset = 0;
  }

  /**
   * Stores the new state when it differs, then sends a StructureDataPacket only if the id or
   * visibility differs from what was last sent to this client. Visibility is forced false when
   * there is no structure, and a null id goes out as an empty string. The last-sent maps change
   * only after a send, so a client that cannot yet receive this packet type gets the change on a
   * later call.
   */
  private void syncPlayerDetectionState(ServerPlayer player, String dimensionId, long chunkKey,
      int sectionY, String structureId, boolean visible, int checkedTick) {
    UUID playerId = player.getUUID();
    boolean effectiveVisible = structureId != null && visible;
    PlayerDetectionState newState = new PlayerDetectionState(dimensionId, chunkKey, sectionY, structureId,
        effectiveVisible, checkedTick);
    PlayerDetectionState existingState = playerDetectionState.get(playerId);

    // Record equality compares all six fields, so a newer checkedTick alone causes a store.
    if (!newState.equals(existingState)) {
      playerDetectionState.put(playerId, newState);
    }

    String lastId = playerLastStructure.get(playerId);
    Boolean lastVisible = playerLastVisibility.get(playerId);
    if (Objects.equals(lastId, structureId) && Objects.equals(lastVisible, effectiveVisible)) {
      return;
    }

    if (!ServerPlayNetworking.canSend(player, NetworkPackets.StructureDataPacket.TYPE)) {
      return;
    }

    ServerPlayNetworking.send(player,
        new NetworkPackets.StructureDataPacket(structureId != null ? structureId : "", effectiveVisible));

    playerLastStructure.put(playerId, structureId);
    playerLastVisibility.put(playerId, effectiveVisible);
  }

  /**
   * Swaps in finer piece boxes near the player when the cached geometry is not exact enough for
   * local checks. The candidate is returned unchanged when it has no source start, when its
   * geometry is already exact, or when the player is neither inside nor in range of the overall
   * box. The refined copy is not written back to the chunk cache, so it is rebuilt on each
   * detection.
   */
  private StructureCandidate refineCandidateGeometryForPlayer(ServerLevel level, BlockPos pos, int surfaceY,
      StructureCandidate candidate) {
    if (candidate == null || candidate.sourceStart() == null
        || StructureDetectionRules.hasExactPieceGeometryForLocalChecks(candidate.pieceBoxes())) {
      return candidate;
    }

    boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, pos, candidate.underground(),
        surfaceY);
    boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(),
        undergroundStyle);
    // The overall box decides, since the cached piece boxes may leave out the piece the player is
    // in.
    if (!insideStructure && !isWithinDetectionRange(level, pos, candidate.boundingBox(), List.of(),
        candidate.underground(), surfaceY)) {
      return candidate;
    }

    List<BoundingBox> localPieceBoxes = StructureDetectionRules.refinePieceGeometryForLocalChecks(
        candidate.pieceBoxes(),
        candidate.sourceStart(),
        pos,
        LOCAL_PIECE_BOX_LIMIT);
    // Reference comparison: the refiner signals no change by returning the same list instance.
    if (localPieceBoxes == candidate.pieceBoxes()) {
      return candidate;
    }

    return new StructureCandidate(
        candidate.id(),
        candidate.path(),
        candidate.boundingBox(),
        localPieceBoxes,
        candidate.priority(),
        candidate.underground(),
        candidate.sourceStart());
  }

  /**
   * Candidates arrive sorted by priority, so the first one the player is inside or in range of is
   * this chunk's best match. Each is refined first so the bounds test uses local piece geometry;
   * the inside test uses the position-dependent style while the range test uses the candidate's
   * own underground flag.
   */
  private StructureCandidate findBestCandidateInChunk(ServerLevel level, BlockPos pos, int chunkX, int chunkZ,
      int surfaceY, long gameTime) {
    List<StructureCandidate> candidates = getOrBuildChunkCandidates(level, chunkX, chunkZ, gameTime);
    if (candidates.isEmpty()) {
      return null;
    }

    for (StructureCandidate candidate : candidates) {
      candidate = refineCandidateGeometryForPlayer(level, pos, surfaceY, candidate);
      boolean isUnderground = candidate.underground();
      boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);

      boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(),
          candidate.pieceBoxes(), undergroundStyle);
      if (insideStructure
          || isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground,
              surfaceY)) {
        return candidate;
      }
    }

    return null;
  }

  /**
   * A match in the player's own chunk wins outright and neighbours are not searched, even if one
   * holds a lower priority number. Otherwise the eight neighbouring chunks are searched in X-major
   * order and the lowest number wins, ties going to the first found.
   */
  private StructureCandidate detectStructure(ServerLevel level, BlockPos pos,
      int chunkX, int chunkZ, long gameTime) {
    int surfaceY = getSurfaceYForDetection(level, pos);

    StructureCandidate currentChunkCandidate = findBestCandidateInChunk(level, pos, chunkX, chunkZ, surfaceY, gameTime);
    if (currentChunkCandidate != null) {
      return currentChunkCandidate;
    }

    StructureCandidate bestCandidate = null;
    int bestPriority = Integer.MAX_VALUE;

    for (int searchChunkX = chunkX - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX <= chunkX
        + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX++) {
      for (int searchChunkZ = chunkZ - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ <= chunkZ
          + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ++) {
        if (searchChunkX == chunkX && searchChunkZ == chunkZ) {
          continue;
        }

        StructureCandidate candidate = findBestCandidateInChunk(
            level, pos, searchChunkX, searchChunkZ, surfaceY, gameTime);
        if (candidate != null && (bestCandidate == null || candidate.priority() < bestPriority)) {
          bestCandidate = candidate;
          bestPriority = candidate.priority();
        }
      }
    }

    return bestCandidate;
  }

  public static FirstStepsServerMod getInstance() {
    return instance;
  }

  /**
   * Public copy of a candidate without its priority or StructureStart, for callers outside this
   * class.
   */
  public record DetectedStructureSnapshot(
      String id,
      String path,
      BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes,
      boolean underground) {
  }

  /**
   * Runs the same chunk search as the tick handler for any position, using
   * StructureFilterRules.getCompatibleCacheTickTime as the cache clock. It may prune the chunk
   * cache first and leaves all player state untouched. Null inputs or no match give null.
   */
  public DetectedStructureSnapshot detectStructureSnapshot(ServerLevel level, BlockPos pos) {
    if (level == null || pos == null) {
      return null;
    }
    long gameTime = StructureFilterRules.getCompatibleCacheTickTime(level);
    maybePruneChunkStructureCache(gameTime);
    StructureCandidate detected = detectStructure(level, pos, pos.getX() >> 4, pos.getZ() >> 4, gameTime);
    if (detected == null) {
      return null;
    }
    return new DetectedStructureSnapshot(detected.id(), detected.path(), detected.boundingBox(),
        detected.pieceBoxes(), detected.underground());
  }

  /**
   * Returns the player's remembered active structure without checking dimension or range, or null
   * when none is stored.
   */
  public DetectedStructureSnapshot getCachedStructureSnapshot(UUID playerId) {
    ActiveStructureState state = playerActiveStructures.get(playerId);
    if (state == null)
      return null;
    StructureCandidate c = state.candidate();
    return new DetectedStructureSnapshot(c.id(), c.path(), c.boundingBox(), c.pieceBoxes(), c.underground());
  }

  /**
   * Clears every cache built from config and all per-player results, including the last-sent maps,
   * so the next sync resends to each client; a prune time of 0 makes the next
   * maybePruneChunkStructureCache call prune at once. playerLastPos and playerJoinTicks are kept.
   */
  private void onConfigChanged() {
    playerLastStructure.clear();
    playerLastVisibility.clear();
    playerDetectionState.clear();
    playerChunkObservations.clear();
    playerActiveStructures.clear();
    priorityCache.clear();
    skippedStructureCache.clear();
    disabledStructureCache.clear();
    surfaceYCache.clear();
    chunkStructureCache.clear();
    nextChunkCachePruneGameTime = 0L;

    StructureFilterRules.onConfigChanged();
  }

  /**
   * Loads config before registering the change listener and packet types, then hooks the join,
   * end-of-tick and disconnect events.
   */
  @Override
  public void onInitialize() {
    instance = this;
    ModConfig.load();
    ModConfig.addOnConfigChangedListener(this::onConfigChanged);

    NetworkPackets.register();
    logServer("mod initialized");

    // On join, records the tick for the grace period and sends the hello packet followed by the
    // server's style overrides; while detection is disabled nothing is sent or recorded, so such a
    // player gets no grace period.
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
      try {
        if (!ModConfig.getInstance().enabled) {
          logServer("player joined {} while detection is disabled; skipping hello/style sync",
              describePlayer(handler.player));
          return;
        }
        logServer("player joined {} sending hello/style sync", describePlayer(handler.player));
        playerJoinTicks.put(handler.player.getUUID(), server.getTickCount());
        sender.sendPacket(new NetworkPackets.HelloPacket(getHelloVersion()));
        sendServerStyleOverrides(server, sender);
      } catch (Exception e) {
        logServerError("failed during join sync for " + describePlayer(handler.player), e);
      }
    });

    // Per-tick detection. When disabled, state is cleared once on the change from enabled. When
    // enabled, a window of up to 20 players is visited, starting where the previous tick stopped;
    // with 45 players the windows are 0-19, 20-39, 40-44 and then 0-19 again. Each player goes
    // through the cheap paths first and reaches detectStructure only when none applies and fewer
    // than 16 detections have run this tick.
    ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
      int currentTick = server.getTickCount();
      ModConfig cfg = ModConfig.getInstance();
      if (!cfg.enabled) {
        if (serverDetectionEnabledLastTick) {
          clearDetectionStateForDisabledServer(server, currentTick);
          serverDetectionEnabledLastTick = false;
        }
        return;
      }
      serverDetectionEnabledLastTick = true;
      List<ServerPlayer> allPlayers = server.getPlayerList().getPlayers();
      if (allPlayers.isEmpty()) {
        return;
      }

      int playerCount = allPlayers.size();
      serverDetectionCount = 0;
      // The server tick count serves as the chunk cache clock here.
      long gameTime = currentTick;
      maybePruneChunkStructureCache(gameTime);

      // Resets the offset when the player list has shrunk since the previous tick.
      if (playerScanOffset >= playerCount) {
        playerScanOffset = 0;
      }

      int endIndex = Math.min(playerScanOffset + MAX_PLAYERS_PER_TICK, playerCount);
      List<ServerPlayer> players = allPlayers.subList(playerScanOffset, endIndex);
      playerScanOffset = endIndex;
      if (playerScanOffset >= playerCount) {
        playerScanOffset = 0;
      }

      for (ServerPlayer player : players) {
        // Spectators are sent an empty state and all their detection state is dropped, so they
        // start fresh on leaving spectator mode; their join tick goes too, so no grace period
        // applies afterwards.
        if (player.isSpectator()) {
          UUID spectatorId = player.getUUID();
          syncPlayerDetectionState(player, "", Long.MIN_VALUE, Integer.MIN_VALUE, null, false, currentTick);
          playerDetectionState.remove(spectatorId);
          playerChunkObservations.remove(spectatorId);
          playerActiveStructures.remove(spectatorId);
          playerJoinTicks.remove(spectatorId);
          continue;
        }
        try {
          UUID playerId = player.getUUID();
          BlockPos pos = player.blockPosition();
          ServerLevel serverLevel = player.level();
          String dimensionId = serverLevel.dimension().identifier().toString();
          // Only players recorded at join have a grace period, lasting 100 ticks from that tick.
          Integer joinTick = playerJoinTicks.get(playerId);
          if (joinTick != null && currentTick - joinTick < JOIN_DETECTION_GRACE_TICKS) {
            // Skip detection during the grace period after joining.
            continue;
          }
          int chunkX = pos.getX() >> 4;
          int chunkZ = pos.getZ() >> 4;
          long chunkKey = toChunkKey(chunkX, chunkZ);
          int sectionY = pos.getY() >> 4;

          PlayerDetectionState cachedState = playerDetectionState.get(playerId);
          boolean sameDimension = cachedState != null && cachedState.dimensionId().equals(dimensionId);
          boolean sameChunkSection = sameDimension
              && cachedState.chunkKey() == chunkKey
              && cachedState.sectionY() == sectionY;
          double horizontalSpeedSqr = getHorizontalSpeedSqr(player);
          int effectiveCheckInterval = getMovementAdjustedCheckInterval(horizontalSpeedSqr,
              cfg.getEffectiveCheckInterval());
          BlockPos lastDetectionPos = playerLastPos.get(playerId);
          // distSqr of 16 is 4 blocks from the last full detection, and it only counts while the
          // cached result is not visible.
          boolean movedFarWithoutVisibleStructure = cachedState != null
              && !cachedState.visible()
              && lastDetectionPos != null
              && lastDetectionPos.distSqr(pos) >= 16.0D;
          ActiveStructureState activeState = playerActiveStructures.get(playerId);

          // Fast path: no active structure, same chunk and section, not moved far, and the check
          // interval not yet elapsed. Re-syncing the cached state usually sends nothing because it
          // matches what was last sent.
          if (activeState == null && sameChunkSection && !movedFarWithoutVisibleStructure
              && currentTick - cachedState.checkedTick() < effectiveCheckInterval) {
            syncPlayerDetectionState(player, dimensionId, chunkKey,
                sectionY, cachedState.structureId(), cachedState.visible(),
                cachedState.checkedTick());
            continue;
          }

          // Active-structure path. An underground structure is kept only while the player is in
          // detection range; a surface one also while the player is inside its bounds. While kept,
          // visibility is reused until the speed-based recheck interval elapses; a due recheck
          // stamps the new tick and falls through to full detection. Leaving the structure or
          // changing dimension drops the entry.
          if (activeState != null && activeState.dimensionId().equals(dimensionId)) {
            StructureCandidate active = activeState.candidate();
            int surfaceY = getSurfaceYForDetection(serverLevel, pos);
            boolean stillInside = active.underground()
                ? isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), true, surfaceY)
                : isPlayerInsideStructureBounds(pos, active.boundingBox(), active.pieceBoxes(), false)
                    || isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), false,
                        surfaceY);
            if (stillInside) {
              boolean needsRecheck = currentTick
                  - activeState.lastRecheckTick() >= getActiveStructureVisibilityRecheckInterval(horizontalSpeedSqr);
              if (needsRecheck) {
                playerActiveStructures.put(playerId,
                    new ActiveStructureState(dimensionId, active, currentTick, activeState.visible()));
              } else {
                // Sends the remembered visibility as filtered by getActiveFastPathVisibility,
                // stamped with the current tick.
                syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, active.id(),
                    StructureDetectionRules.getActiveFastPathVisibility(
                        activeState.visible(), stillInside, needsRecheck),
                    currentTick);
                continue;
              }
            } else {
              playerActiveStructures.remove(playerId);
            }
          } else if (activeState != null) {
            playerActiveStructures.remove(playerId);
          }

          // Updated on every tick that reaches this point; a changed chunk or section restarts the
          // stability count.
          PlayerChunkObservation observation = observePlayerChunk(playerId, dimensionId, chunkX, chunkZ, chunkKey,
              sectionY, currentTick);

          // Detection waits until the player has spent 4 ticks in a new chunk or section.
          // Meanwhile the cached result is reused when the rules allow, otherwise an existing
          // state is replaced with an empty one; a player with no state at all is sent nothing.
          if (!sameChunkSection && !isChunkObservationStable(observation, currentTick)) {
            if (StructureDetectionRules.shouldReuseCachedStructureDuringDeferredDetection(
                cachedState != null, sameDimension)) {
              syncPlayerDetectionState(player, dimensionId, chunkKey,
                  sectionY, cachedState.structureId(), cachedState.visible(),
                  cachedState.checkedTick());
            } else if (cachedState != null) {
              syncPlayerDetectionState(player, dimensionId, chunkKey,
                  sectionY, null, false, currentTick);
            }
            continue;
          }

          // Over this tick's detection budget the same reuse-or-clear choice applies, and the
          // player is tried again on a later visit.
          if (serverDetectionCount >= MAX_DETECTIONS_PER_TICK) {
            if (StructureDetectionRules.shouldReuseCachedStructureDuringDeferredDetection(
                cachedState != null, sameDimension)) {
              syncPlayerDetectionState(player, dimensionId, chunkKey,
                  sectionY, cachedState.structureId(), cachedState.visible(),
                  cachedState.checkedTick());
            } else if (cachedState != null) {
              syncPlayerDetectionState(player, dimensionId, chunkKey,
                  sectionY, null, false, currentTick);
            }
            continue;
          }
          serverDetectionCount++;

          // Visibility is traced only for a found structure; last position, active structure and
          // client state are then all updated from this one result.
          StructureCandidate detected = detectStructure(serverLevel, pos, chunkX, chunkZ, gameTime);
          boolean detectedVisible = detected != null && canPlayerSeeStructure(serverLevel, player, detected);
          playerLastPos.put(playerId, pos.immutable());
          updateActiveStructureState(playerId, dimensionId, detected, detectedVisible, currentTick);
          syncPlayerDetectionState(player, dimensionId, chunkKey,
              sectionY, detected != null ? detected.id() : null, detectedVisible, currentTick);
        } catch (Exception e) {
          logServerError("failed while processing player tick for " + describePlayer(player), e);
        }
      }
    });

    // Drops every per-player entry so a rejoining player starts with no cached state and the
    // last-sent maps cannot hold back the first packet.
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
      UUID uuid = handler.player.getUUID();
      logServer("player disconnect cleanup {}", describePlayer(handler.player));
      playerLastStructure.remove(uuid);
      playerLastVisibility.remove(uuid);
      playerLastPos.remove(uuid);
      playerDetectionState.remove(uuid);
      playerChunkObservations.remove(uuid);
      playerActiveStructures.remove(uuid);
      playerJoinTicks.remove(uuid);
    });
  }

  /**
   * Sends one string key/value packet per setting; colours are formatted as #RRGGBB with the alpha
   * byte masked off, so 0xFF336699 becomes #336699. An exception stops the remaining packets and
   * is logged.
   */
  private void sendServerStyleOverrides(MinecraftServer server, PacketSender sender) {
    try {
      try {
        ModConfig cfg = ModConfig.getInstance();
        if (FirstStepLog.isDebugEnabled()) {
          logServer(
              "send server style overrides showTitle={} showSubtitle={} titleColor={} subtitleColor={} volume={} sound={}",
              cfg.showTitle,
              cfg.showSubtitle,
              String.format("#%06X", cfg.titleColor & 0x00FFFFFF),
              String.format("#%06X", cfg.subtitleColor & 0x00FFFFFF),
              cfg.soundVolume,
              cfg.enterSound);
        }

        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.showtitle",
            String.valueOf(cfg.showTitle)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.showsubtitle",
            String.valueOf(cfg.showSubtitle)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.color",
            String.format("#%06X", cfg.titleColor & 0x00FFFFFF)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.title.opacity",
            String.valueOf(cfg.titleOpacity)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.title.posx", String.valueOf(cfg.titlePosX)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.title.posy", String.valueOf(cfg.titlePosY)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.title.scale", String.valueOf(cfg.titleScale)));

        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.color",
            String.format("#%06X", cfg.subtitleColor & 0x00FFFFFF)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.subtitle.opacity",
            String.valueOf(cfg.subtitleOpacity)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.subtitle.posx", String.valueOf(cfg.subtitlePosX)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.subtitle.posy", String.valueOf(cfg.subtitlePosY)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.subtitle.scale", String.valueOf(cfg.subtitleScale)));

        // Unprefixed style keys carry the title settings.
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.color",
            String.format("#%06X", cfg.titleColor & 0x00FFFFFF)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.opacity",
            String.valueOf(cfg.titleOpacity)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.posx", String.valueOf(cfg.titlePosX)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.posy", String.valueOf(cfg.titlePosY)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.scale", String.valueOf(cfg.titleScale)));
        sender.sendPacket(new NetworkPackets.StyleSyncPacket("server_config.volume", String.valueOf(cfg.soundVolume)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket("server_config.sound", cfg.enterSound != null ? cfg.enterSound : ""));
      } catch (Exception e) {
        logServerError("failed while sending server style overrides", e);
      }
    } catch (Exception e) {
      logServerError("failed entering sendServerStyleOverrides", e);
    }
  }

  /**
   * Rejects the listed prefixes, then accepts keys starting with "structure." or ending in one of
   * the style suffixes. Example: "firststeps.config.color" is rejected by its prefix despite the
   * suffix, while "foo.bold" and "structure.x" pass.
   */
  private boolean isStyleKey(String key) {
    return !(key.startsWith("_") ||
        key.startsWith("firststeps.config.") ||
        key.startsWith("firststeps.overworld") ||
        key.startsWith("firststeps.the_") ||
        key.startsWith("firststeps.unknown") ||
        key.startsWith("firststeps.prefix.")) &&
        (key.startsWith("structure.") ||
            key.endsWith(".show") ||
            key.endsWith(".showtitle") ||
            key.endsWith(".showsubtitle") ||
            key.endsWith(".color") ||
            key.endsWith(".opacity") ||
            key.endsWith(".scale") ||
            key.endsWith(".sound") ||
            key.endsWith(".volume") ||
            key.endsWith(".fadein") ||
            key.endsWith(".stay") ||
            key.endsWith(".fadeout") ||
            key.endsWith(".posx") ||
            key.endsWith(".posy") ||
            key.endsWith(".bold") ||
            key.endsWith(".italic") ||
            key.endsWith(".underline") ||
            key.endsWith(".strikethrough"));
  }

  /**
   * One structure start as seen from a chunk: id string, path, overall box, piece boxes used for
   * bounds and visibility, priority, underground flag, and the StructureStart kept for later
   * geometry refinement.
   */
  private record StructureCandidate(
      String id,
      String path,
      BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes,
      int priority,
      boolean underground,
      StructureStart sourceStart) {
  }

  /**
   * Value key for piece-box deduplication, equal when all six coordinates match.
   */
  private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
  }

  /**
   * Equal when id and all six bounds match; the two deduplication sets in buildChunkCandidates
   * rely on this.
   */
  private record StructureCandidateKey(
      String id,
      int minX,
      int minY,
      int minZ,
      int maxX,
      int maxY,
      int maxZ) {
  }

  /**
   * lastRecheckTick drives the speed-based recheck interval, and visible is the last traced
   * result.
   */
  private record ActiveStructureState(
      String dimensionId,
      StructureCandidate candidate,
      int lastRecheckTick,
      boolean visible) {
  }

  private record ChunkStructureCacheEntry(List<StructureCandidate> candidates, long expiresAtGameTime) {
  }

  /**
   * Equality of this record decides whether the stored state is replaced; checkedTick feeds the
   * fast-path interval.
   */
  private record PlayerDetectionState(String dimensionId, long chunkKey, int sectionY, String structureId,
      boolean visible, int checkedTick) {
  }

  /**
   * firstSeenTick is the tick at which the player entered this chunk and section.
   */
  private record PlayerChunkObservation(String dimensionId, int chunkX, int chunkZ, long chunkKey, int sectionY,
      int firstSeenTick) {
  }
}
