/*
 * Runs the server mod end to end: it is started once for the whole class, and before each test a
 * default config is written and loaded, and a new overworld is built with a plains village made of
 * three 8x8 pieces. Tests add players at chosen positions and facings, advance the server a set
 * number of ticks, and then check the StructureDataPacket payloads each player has received, in
 * order. Because the mod instance and the loaded config are static and shared, every test must
 * start from configure rather than rely on what an earlier test left behind.
 */
package com.example.firststeps;

import static example.ExampleServer.GROUND_Y;
import static example.ExampleServer.placeStructure;
import static example.ExampleServer.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.HelloPacket;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.example.firststeps.network.NetworkPackets.StyleSyncPacket;
import com.google.gson.Gson;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs, through the mod as the stand-in loader starts it, on the stand-in server. The loader
 * starts the mod once, so every test shares it and begins by loading a fresh config.
 */
class FirstStepsServerModTest {
    /**
     * This is the path ModConfig.load reads, so writing this file is how tests change the
     * settings.
     */
    private static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("firststeps.json");
    private static final String VILLAGE = "minecraft:village_plains";
    /**
     * What the mod sends when the player is in or near no structure.
     */
    private static final StructureDataPacket NONE = new StructureDataPacket("", false);
    private static final StructureDataPacket VILLAGE_SEEN = new StructureDataPacket(VILLAGE, true);
    private static FirstStepsServerMod mod;

    private MinecraftServer server;
    private ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        // Deleting the file first means the later check that it exists shows the mod's own load
        // wrote the defaults, because load writes them when the file is missing.
        Files.deleteIfExists(CONFIG_FILE);
        mod = (FirstStepsServerMod) ExampleServer.startMod();
    }

    @BeforeEach
    void buildWorld() throws Exception {
        // An empty edit resets every setting to its default, so a config changed by an earlier
        // test is not carried into this one.
        configure(cfg -> { });
        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD, GROUND_Y);
        // The pieces cover x 0..7 and 12..19 at z 0..7, and x 0..7 at z 12..19, so a player at
        // (3.5, 3.5) stands inside the first piece.
        placeStructure(level, VILLAGE, new BoundingBox(0, 63, 0, 7, 67, 7), new BoundingBox(12, 63, 0, 19, 67, 7),
                new BoundingBox(0, 63, 12, 7, 67, 19));
    }

    /**
     * Serialises a default config with the edit applied and then calls load, which replaces the
     * instance and runs the change listeners, the same path a real config reload takes.
     */
    private static void configure(Consumer<ModConfig> edit) throws Exception {
        ModConfig cfg = new ModConfig();
        edit.accept(cfg);
        Files.writeString(CONFIG_FILE, new Gson().toJson(cfg));
        ModConfig.load();
    }

    private ServerPlayer join(String name, double x, double z, float yaw) {
        ServerPlayer player = new ServerPlayer(level, name);
        // Position and facing are set before joining, so the first detection already sees the
        // intended spot.
        moveTo(player, x, z, yaw);
        server.join(player);
        return player;
    }

    private static void moveTo(ServerPlayer player, double x, double z, float yaw) {
        player.setPos(x, GROUND_Y, z);
        // Pitch 0 keeps the look horizontal. In Minecraft, yaw -90 faces +X (east, toward the
        // village from the west) and 90 faces -X.
        player.setRot(yaw, 0.0F);
    }

    /**
     * Keeps only structure packets, in arrival order, and drops the hello and style packets.
     */
    private static List<StructureDataPacket> structurePackets(ServerPlayer player) {
        return player.connection.receivedPayloads().stream().filter(StructureDataPacket.class::isInstance)
                .map(StructureDataPacket.class::cast).collect(Collectors.toList());
    }

    /**
     * Null means no structure packet has arrived yet.
     */
    private static StructureDataPacket last(ServerPlayer player) {
        List<StructureDataPacket> packets = structurePackets(player);
        return packets.isEmpty() ? null : packets.get(packets.size() - 1);
    }

    @Test
    void startInitialisesTheEntrypointFromFabricModJsonAndRegistersItsHandlers() {
        assertSame(mod, FirstStepsServerMod.getInstance());
        assertTrue(Files.exists(CONFIG_FILE));
        assertTrue(ServerPlayNetworking.canSend(null, StructureDataPacket.TYPE));
        // Exactly one listener each for join, end of server tick and disconnect.
        assertEquals(1, ServerPlayConnectionEvents.JOIN.listeners().size());
        assertEquals(1, ServerTickEvents.END_SERVER_TICK.listeners().size());
        assertEquals(1, ServerPlayConnectionEvents.DISCONNECT.listeners().size());
    }

    @Test
    void joinSendsHelloThenTheConfigStyle() throws Exception {
        configure(cfg -> {
            cfg.titleColor = 0x123456;
            cfg.enterSound = "minecraft:block.bell.use";
            cfg.soundVolume = 40;
        });
        // At x -60.5 the player is more than 16 blocks from the village's x=0 edge, so no
        // structure is in range.
        ServerPlayer player = join("Greeted", -60.5D, 3.5D, 0.0F);

        // The hello has to be the very first payload, ahead of every style packet.
        assertEquals(new HelloPacket("1.0.0"), player.connection.receivedPayloads().get(0));
        Map<String, String> style = player.connection.receivedPayloads().stream()
                .filter(StyleSyncPacket.class::isInstance).map(StyleSyncPacket.class::cast)
                .collect(Collectors.toMap(StyleSyncPacket::key, StyleSyncPacket::value));
        assertEquals(19, style.size());
        // 0x123456 is formatted as #RRGGBB, giving "#123456"; the general color key carries the
        // title colour as well.
        assertEquals("#123456", style.get("server_config.title.color"));
        assertEquals("#123456", style.get("server_config.color"));
        assertEquals("minecraft:block.bell.use", style.get("server_config.sound"));
        // The volume is sent as its decimal string.
        assertEquals("40", style.get("server_config.volume"));
    }

    @Test
    void tracksTheStructureAndWhetherThePlayerSeesIt() {
        ServerPlayer player = join("Tracked", 3.5D, 3.5D, 0.0F);
        // 99 ticks is still within the join grace; 10 more must produce the first detection.
        tick(server, 99);
        assertNull(last(player), "nothing during the join grace");
        tick(server, 10);
        // Inside counts as visible whatever the facing.
        assertEquals(VILLAGE_SEEN, last(player), "inside");
        assertEquals(VILLAGE, mod.getCachedStructureSnapshot(player.getUUID()).id());

        moveTo(player, -60.5D, 3.5D, -90.0F);
        // 30 ticks is more than the default check interval of 20, so at least one full detection
        // runs after each move. Here the player is 60.5 blocks west of x=0, beyond the 16-block
        // margin, so NONE is sent and the cached snapshot is dropped.
        tick(server, 30);
        assertEquals(NONE, last(player), "far away");
        assertNull(mod.getCachedStructureSnapshot(player.getUUID()));

        // At x -6.5 the player is 6.5 blocks from the edge, which is in range, but facing west
        // puts the village outside the view cone, so it is not visible.
        moveTo(player, -6.5D, 3.5D, 90.0F);
        tick(server, 30);
        assertEquals(new StructureDataPacket(VILLAGE, false), last(player), "near, looking away");

        moveTo(player, -6.5D, 3.5D, -90.0F);
        tick(server, 30);
        assertEquals(VILLAGE_SEEN, last(player), "near, looking at its wall");

        // The wall at x -3, y 64..68, z -4..10 stands between the player at x -6.5 and the village
        // edge at x 0, so the rays are blocked.
        ExampleServer.placeWalls(level, new BoundingBox(-3, 64, -4, -3, 68, 10));
        tick(server, 30);
        assertEquals(new StructureDataPacket(VILLAGE, false), last(player), "a wall between");

        player.setSpectator(true);
        // A single tick is enough: becoming a spectator clears the state without waiting for the
        // check interval.
        tick(server, 1);
        assertEquals(NONE, last(player), "spectator");
    }

    @Test
    void turningDetectionOffClearsEveryPlayerOnceAndStopsUntilTurnedOn() throws Exception {
        ServerPlayer player = join("Switched", 3.5D, 3.5D, 0.0F);
        tick(server, 110);
        // By now the village has been reported, so this count is the baseline before the change.
        int sent = structurePackets(player).size();

        configure(cfg -> cfg.enabled = false);
        tick(server, 60);
        ServerPlayer lateJoiner = join("Late", 3.5D, 3.5D, 0.0F);
        tick(server, 60);
        // Exactly one more packet over 120 ticks, including a join, shows that turning detection
        // off sends one clear and then nothing.
        assertEquals(sent + 1, structurePackets(player).size());
        assertEquals(NONE, last(player));
        // While detection is off, a joining player receives nothing at all, not even the hello.
        assertTrue(lateJoiner.connection.receivedPayloads().isEmpty(), "no hello while off");

        configure(cfg -> cfg.enabled = true);
        // Within 30 ticks of turning detection back on, both players, including the one who joined
        // while it was off, see the village.
        tick(server, 30);
        assertEquals(VILLAGE_SEEN, last(player));
        assertEquals(VILLAGE_SEEN, last(lateJoiner));
    }

    @Test
    void personalizationTurnsAStructureOffOrOptsASmallOneIn() throws Exception {
        // The igloo box is 3x3 across, so its radius is (2 + 1) / 2 = 1, under the small threshold
        // of 8.
        placeStructure(level, "minecraft:igloo", new BoundingBox(40, 63, 0, 42, 65, 2));
        ModConfig.Personalization off = new ModConfig.Personalization();
        off.showTitle = false;
        off.showSubtitle = false;
        // With both title and subtitle off, the village counts as turned off even when the player
        // is inside it.
        configure(cfg -> cfg.customStructures.put(VILLAGE, off));
        ServerPlayer inVillage = join("InVillage", 3.5D, 3.5D, 0.0F);
        ServerPlayer inIgloo = join("InIgloo", 41.5D, 1.5D, 0.0F);
        tick(server, 110);
        assertEquals(NONE, last(inVillage), "turned off");
        assertEquals(NONE, last(inIgloo), "hidden as small");

        ModConfig.Personalization optIn = new ModConfig.Personalization();
        optIn.showTitle = true;
        configure(cfg -> {
            cfg.customStructures.put(VILLAGE, off);
            // Turning showTitle on for the igloo brings it back despite its size; the village
            // entry stays off.
            cfg.customStructures.put("minecraft:igloo", optIn);
        });
        tick(server, 30);
        assertEquals(new StructureDataPacket("minecraft:igloo", true), last(inIgloo));
        assertEquals(NONE, last(inVillage));

        configure(cfg -> {
            // With size-based hiding off, the village is still hidden, which shows its
            // personalization alone is what turns it off.
            cfg.autoHideSmallStructuresBySize = false;
            cfg.customStructures.put(VILLAGE, off);
        });
        tick(server, 30);
        assertEquals(NONE, last(inVillage), "still off with auto-hide by size off");
    }

    @Test
    void aPlayerWhoLeavesAndJoinsAgainIsSentItsStateAfresh() {
        ServerPlayer player = join("Returning", 3.5D, 3.5D, 0.0F);
        tick(server, 110);
        assertEquals(VILLAGE_SEEN, last(player));

        server.disconnect(player);
        tick(server, 5);
        // The same player object joins again after the disconnect.
        server.join(player);
        tick(server, 110);
        assertEquals(new HelloPacket("1.0.0"), player.connection.receivedPayloads().get(0));
        // Exactly one structure packet, the village, is expected after rejoining, so state kept
        // from before the disconnect must not suppress it as unchanged.
        assertEquals(List.of(VILLAGE_SEEN), structurePackets(player));
    }

    @Test
    void snapshotsReportTheWinningAndTheUndergroundStructure() {
        // The outpost box overlaps the village piece the player stands in, so two structures
        // compete for the same spot.
        placeStructure(level, "minecraft:pillager_outpost", new BoundingBox(2, 63, 2, 17, 70, 17));
        placeStructure(level, "minecraft:mineshaft", new BoundingBox(0, 20, 40, 30, 24, 44));
        ServerPlayer player = join("Snapshot", 3.5D, 3.5D, 0.0F);
        tick(server, 110);

        assertEquals("minecraft:pillager_outpost", mod.getCachedStructureSnapshot(player.getUUID()).id(),
                "the lower priority number wins");
        assertEquals("minecraft:pillager_outpost", mod.detectStructureSnapshot(level, new BlockPos(3, 64, 3)).id());
        // (10, 21, 42) lies inside the mineshaft box at y 20..24, and mineshaft is underground by
        // kind.
        FirstStepsServerMod.DetectedStructureSnapshot deep = mod.detectStructureSnapshot(level, new BlockPos(10, 21, 42));
        assertEquals("minecraft:mineshaft", deep.id());
        assertTrue(deep.underground());
        // The same column at ground height is above the surface, and an underground structure is
        // never in range from above it.
        assertNull(mod.detectStructureSnapshot(level, new BlockPos(10, GROUND_Y, 42)), "not from the surface above");

        // 97 rooms of 4x4, 32 blocks apart along x, so room i spans x 100+32i to 103+32i.
        BoundingBox[] rooms = new BoundingBox[97];
        for (int i = 0; i < rooms.length; i++) {
            rooms[i] = new BoundingBox(100 + 32 * i, 63, 100, 103 + 32 * i, 67, 103);
        }
        placeStructure(level, "minecraft:mansion", rooms);
        // x 1637 lies in room 48, which spans 1636..1639; the test requires detection to find the
        // mansion there, which its message says falls outside the 96 kept piece boxes.
        FirstStepsServerMod.DetectedStructureSnapshot room = mod.detectStructureSnapshot(level, new BlockPos(1637, 64, 101));
        assertTrue(room != null && room.id().equals("minecraft:mansion"), "in a room the 96 kept piece boxes leave out");
    }
}
