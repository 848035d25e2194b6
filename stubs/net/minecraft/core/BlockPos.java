/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double distSqr(BlockPos other) {
        double dx = getX - other.getX;
        double dy = getY - other.getY;
        double dz = getZ - other.getZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public BlockPos immutable() {
        return this;
    }
}
