/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A flat world: every block below groundY is solid, and so is every block the caller places. All
 * other blocks are air.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(
            Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    private final ResourceKey<Level> dimension;
    private final int groundY;
    private final Set<BlockPos> placed = new HashSet<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, int groundY) {
        this.dimension = dimension;
        this.groundY = groundY;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public void placeBlock(BlockPos pos) {
        placed.add(pos);
        columnTops.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
    }

    private boolean isSolid(BlockPos pos) {
        return pos.getY() < groundY || placed.contains(pos);
    }

    /** The Y just above the highest solid block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTops.get(column(x, z));
        return top == null ? groundY : Math.max(groundY, top + 1);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Walks the blocks the segment passes through, in order, and returns the first solid one with
     * the point where the segment enters it, or a miss at the segment's end.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int[] block = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        double[] start = {from.x, from.y, from.z};
        double[] direction = {delta.x, delta.y, delta.z};
        int[] step = new int[3];
        double[] nextT = new double[3];
        double[] stepT = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = (int) Math.signum(direction[axis]);
            double boundary = step[axis] > 0 ? block[axis] + 1 : block[axis];
            nextT[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : (boundary - start[axis]) / direction[axis];
            stepT[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / direction[axis]);
        }
        double t = 0.0D;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(block[0], block[1], block[2]);
            if (isSolid(pos)) {
                return new BlockHitResult(from.add(delta.scale(t)), pos);
            }
            int axis = nextT[0] <= nextT[1] && nextT[0] <= nextT[2] ? 0 : nextT[1] <= nextT[2] ? 1 : 2;
            t = nextT[axis];
            nextT[axis] += stepT[axis];
            block[axis] += step[axis];
        }
        return new BlockHitResult(context.getTo(), null);
    }
}
