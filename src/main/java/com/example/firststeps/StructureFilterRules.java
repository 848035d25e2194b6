package com.example.firststeps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Rules that decide which structures are detected, where a player counts as inside or near one, and
 * how many visibility rays are spent. The only state is the radius observed per structure id.
 */
final class StructureFilterRules {
    /**
     * A structure whose horizontal radius, in blocks, is under this counts as small.
     */
    private static final int SMALL_STRUCTURE_RADIUS = 8;
    /**
     * Margins around the structure geometry. Neither exceeds one chunk, so every position in range
     * lies within the one-chunk search radius of detectStructure.
     */
    private static final int DETECTION_RANGE_MARGIN = 16;
    private static final int UNDERGROUND_DETECTION_RANGE_MARGIN = 8;
    /**
     * Cosines of the view cone: 0.5 is 60 degrees off the look direction, 0.7 about 45 degrees.
     * Inside a structure every direction counts.
     */
    private static final double VISIBILITY_MIN_DOT = 0.5D;
    private static final double UNDERGROUND_VISIBILITY_MIN_DOT = 0.7D;
    private static final double INSIDE_VISIBILITY_MIN_DOT = -1.0D;
    private static final int REQUIRED_VISIBLE_SAMPLES = 1;
    private static final int UNDERGROUND_REQUIRED_VISIBLE_SAMPLES = 2;
    private static final Set<String> UNDERGROUND_STRUCTURE_PATHS = Set.of(
            "stronghold", "mineshaft", "mineshaft_mesa", "ancient_city", "trial_chambers");
    /**
     * The largest horizontal radius seen so far per structure id, until the config changes.
     */
    private static final Map<String, Integer> OBSERVED_RADII = new HashMap<>();

    private StructureFilterRules() {
    }

    /**
     * Keeps the largest radius seen for the id and reports whether the stored value changed.
     */
    static boolean recordObservedStructureRadius(String id, BoundingBox box, List<BoundingBox> pieceBoxes) {
        int radius = getHorizontalRadius(box, pieceBoxes);
        Integer recorded = OBSERVED_RADII.get(id);
        if (recorded != null && recorded >= radius) {
            return false;
        }
        OBSERVED_RADII.put(id, radius);
        return true;
    }

    /**
     * An id never measured is not small.
     */
    static boolean isAutoDisabledSmallStructureId(String id) {
        Integer recorded = OBSERVED_RADII.get(id);
        return recorded != null && recorded < SMALL_STRUCTURE_RADIUS;
    }

    static boolean isAutoHiddenSmallStructure(String id, BoundingBox box, List<BoundingBox> pieceBoxes) {
        return getHorizontalRadius(box, pieceBoxes) < SMALL_STRUCTURE_RADIUS;
    }

    /**
     * Half the wider horizontal span, measured over the recorded pieces when there are some, else
     * over the box. A 3x3 structure has radius 1; one 16 blocks across has radius 8.
     */
    private static int getHorizontalRadius(BoundingBox box, List<BoundingBox> pieceBoxes) {
        List<BoundingBox> measured = StructureDetectionRules.hasRecordedPieceGeometry(pieceBoxes)
                ? pieceBoxes : List.of(box);
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BoundingBox piece : measured) {
            minX = Math.min(minX, piece.minX());
            minZ = Math.min(minZ, piece.minZ());
            maxX = Math.max(maxX, piece.maxX());
            maxZ = Math.max(maxZ, piece.maxZ());
        }
        return (Math.max(maxX - minX, maxZ - minZ) + 1) / 2;
    }

    /**
     * Underground by kind alone.
     */
    static boolean isUndergroundStructure(String path) {
        return UNDERGROUND_STRUCTURE_PATHS.contains(path);
    }

    /**
     * Underground by kind, or when the top of the box lies at least depthThreshold blocks below the
     * surface at the box's centre column.
     */
    static boolean isUndergroundStructure(Level level, BoundingBox box, String path, int depthThreshold) {
        if (isUndergroundStructure(path)) {
            return true;
        }
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (box.minX() + box.maxX()) >> 1, (box.minZ() + box.maxZ()) >> 1);
        return surfaceY - (box.maxY() + 1) >= depthThreshold;
    }

    /**
     * An underground structure is judged underground-style while the player is below the surface.
     * Integer.MIN_VALUE means there is no surface, as outside the overworld, so nothing is above
     * it.
     */
    static boolean shouldUseUndergroundStyle(ServerLevel level, BlockPos pos, boolean underground, int surfaceY) {
        return underground && (surfaceY == Integer.MIN_VALUE || pos.getY() < surfaceY);
    }

    /**
     * Inside one of the piece boxes when there are any, else inside the box.
     */
    static boolean isInsideStructureBounds(BlockPos pos, BoundingBox box, List<BoundingBox> pieceBoxes,
                                           boolean undergroundStyle) {
        return isWithinGeometry(pos, box, pieceBoxes, 0);
    }

    /**
     * Within a margin around the same geometry as isInsideStructureBounds, a smaller one for an
     * underground structure, which is never in range from above the surface.
     */
    static boolean isWithinDetectionRange(ServerLevel level, BlockPos pos, BoundingBox box,
                                          List<BoundingBox> pieceBoxes, boolean underground, int surfaceY) {
        if (underground && surfaceY != Integer.MIN_VALUE && pos.getY() >= surfaceY) {
            return false;
        }
        return isWithinGeometry(pos, box, pieceBoxes,
                underground ? UNDERGROUND_DETECTION_RANGE_MARGIN : DETECTION_RANGE_MARGIN);
    }

    private static boolean isWithinGeometry(BlockPos pos, BoundingBox box, List<BoundingBox> pieceBoxes,
                                            int margin) {
        if (pieceBoxes == null || pieceBoxes.isEmpty()) {
            return isWithinBox(pos, box, margin);
        }
        for (BoundingBox piece : pieceBoxes) {
            if (isWithinBox(pos, piece, margin)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWithinBox(BlockPos pos, BoundingBox box, int margin) {
        return pos.getX() >= box.minX() - margin && pos.getX() <= box.maxX() + margin
                && pos.getY() >= box.minY() - margin && pos.getY() <= box.maxY() + margin
                && pos.getZ() >= box.minZ() - margin && pos.getZ() <= box.maxZ() + margin;
    }

    /**
     * Underground, "inside" the fallback box alone is too coarse to count: only recorded pieces
     * allow it.
     */
    static boolean shouldAllowInsideStructureVisibility(boolean undergroundStyle, BoundingBox box,
                                                        List<BoundingBox> pieceBoxes) {
        return !undergroundStyle || StructureDetectionRules.hasRecordedPieceGeometry(pieceBoxes);
    }

    /**
     * Being inside counts as visible.
     */
    static boolean shouldShortCircuitVisibilityWhenInside(boolean inside) {
        return inside;
    }

    /**
     * Samples whose direction is further than this cosine from the look direction get no ray.
     */
    static double getVisibilityMinDot(boolean underground, boolean inside) {
        if (inside) {
            return INSIDE_VISIBILITY_MIN_DOT;
        }
        return underground ? UNDERGROUND_VISIBILITY_MIN_DOT : VISIBILITY_MIN_DOT;
    }

    /**
     * Sample rays that must reach the structure's surface; underground, from outside, takes two.
     */
    static int getRequiredVisibleSamples(boolean underground, boolean inside) {
        return underground && !inside ? UNDERGROUND_REQUIRED_VISIBLE_SAMPLES : REQUIRED_VISIBLE_SAMPLES;
    }

    /**
     * The server's tick count, the clock the tick path uses for the chunk cache.
     */
    static long getCompatibleCacheTickTime(ServerLevel level) {
        return level.getServer().getTickCount();
    }

    /**
     * Forgets the observed radii.
     */
    static void onConfigChanged() {
        OBSERVED_RADII.clear();
    }
}
