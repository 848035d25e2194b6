/* The start, beside the stand-ins: it plays the loader's and the server's part on the stand-in server, and no more. Not part of the mod. */
package example;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class ExampleServer {
    /** Every block below this Y is solid ground; players stand on it. */
    public static final int GROUND_Y = 64;

    private ExampleServer() {
    }

    /** A village of three houses, a player who walks into the first one and out again, and what the player received. */
    public static void main(String[] args) throws ReflectiveOperationException {
        startMod();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, GROUND_Y);
        placeStructure(level, "minecraft:village_plains", new BoundingBox(0, 63, 0, 7, 67, 7),
                new BoundingBox(12, 63, 0, 19, 67, 7), new BoundingBox(0, 63, 12, 7, 67, 19));

        ServerPlayer player = new ServerPlayer(level, "Steve");
        player.setPos(-40.5D, GROUND_Y, 3.5D);
        player.setRot(-90.0F, 0.0F);
        server.join(player);
        tick(server, 110);
        walkAlongX(server, player, 3.5D);
        tick(server, 40);
        player.setRot(90.0F, 0.0F);
        walkAlongX(server, player, -40.5D);
        tick(server, 40);
        server.disconnect(player);

        for (CustomPacketPayload payload : player.connection.receivedPayloads()) {
            System.out.println(payload);
        }
    }

    /** Reads the "main" entrypoint from fabric.mod.json, creates it and calls onInitialize, as the loader does. */
    public static ModInitializer startMod() throws ReflectiveOperationException {
        String entrypoint = FabricLoader.getInstance().readModJson().getAsJsonObject("entrypoints")
                .getAsJsonArray("main").get(0).getAsString();
        ModInitializer mod = (ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
        mod.onInitialize();
        return mod;
    }

    /**
     * Registers a structure under the id and places one start of it, built from the pieces with solid
     * walls: the start goes in the chunk of the first piece, and every chunk the structure covers
     * references it.
     */
    public static Structure placeStructure(ServerLevel level, String id, BoundingBox... pieces) {
        String[] name = id.split(":");
        Structure structure = level.registryAccess().lookup(Registries.STRUCTURE).orElseThrow()
                .register(Identifier.fromNamespaceAndPath(name[0], name[1]), new Structure());
        List<StructurePiece> placed = new ArrayList<>();
        for (BoundingBox piece : pieces) {
            placed.add(new StructurePiece(piece));
            placeWalls(level, piece);
        }
        StructureStart start = new StructureStart(placed);
        int startX = pieces[0].minX() >> 4;
        int startZ = pieces[0].minZ() >> 4;
        level.getChunkSource().createChunk(startX, startZ).setStartForStructure(structure, start);
        BoundingBox box = start.getBoundingBox();
        for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; chunkX++) {
            for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; chunkZ++) {
                level.getChunkSource().createChunk(chunkX, chunkZ)
                        .addReferenceForStructure(structure, ChunkPos.asLong(startX, startZ));
            }
        }
        return structure;
    }

    /** Fills the shell of the box with solid blocks. */
    public static void placeWalls(ServerLevel level, BoundingBox box) {
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (x == box.minX() || x == box.maxX() || y == box.minY() || y == box.maxY()
                            || z == box.minZ() || z == box.maxZ()) {
                        level.placeBlock(new BlockPos(x, y, z));
                    }
                }
            }
        }
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Walks at a quarter block a tick. */
    private static void walkAlongX(MinecraftServer server, ServerPlayer player, double targetX) {
        double x = player.getEyePosition().x;
        double z = player.getEyePosition().z;
        while (Math.abs(targetX - x) > 1.0E-6D) {
            x += Math.max(-0.25D, Math.min(0.25D, targetX - x));
            player.setPos(x, GROUND_Y, z);
            server.tick();
        }
    }
}
