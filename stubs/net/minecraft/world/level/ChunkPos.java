/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.level;

/** Packs a chunk's X into the low 32 bits of a long and its Z into the high 32. */
public final class ChunkPos {
    private ChunkPos() {
    }

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
