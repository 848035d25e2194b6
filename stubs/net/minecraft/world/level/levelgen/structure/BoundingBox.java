/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure;

/** Inclusive block coordinates. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
