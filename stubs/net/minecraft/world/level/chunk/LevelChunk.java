/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
}
