/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A chunk exists only once the caller creates it. */
public class ServerChunkCache {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public LevelChunk createChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk());
    }

    /** Null for a chunk that was never created. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }
}
