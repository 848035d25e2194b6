/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    /** A hit on the block at blockPos, or a miss when blockPos is null. */
    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        super(location, blockPos == null ? Type.MISS : Type.BLOCK);
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
