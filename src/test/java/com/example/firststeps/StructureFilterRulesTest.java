/*
 * Checks StructureFilterRules on fixed boxes: LARGE is 20 blocks across, giving radius (19 + 1) /
 * 2 = 10, and SMALL is 3 across, giving radius 1. The size test works against the static map of
 * observed radii, so it clears that map first. The other tests build a level whose surface the
 * assertions take as y 64 and call the rules directly.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

class StructureFilterRulesTest {
    private static final BoundingBox LARGE = new BoundingBox(0, 60, 0, 19, 69, 19);
    private static final BoundingBox SMALL = new BoundingBox(0, 60, 0, 2, 62, 2);
    /**
     * The assertions treat these fallback boxes as not being recorded piece geometry, so radius
     * and inside checks fall back to LARGE itself.
     */
    private static final List<BoundingBox> LARGE_FALLBACK = StructureDetectionRules.createFallbackPieceBoxes(LARGE);

    @Test
    void sizeFilterKeepsTheLargestRadiusPerIdAndPrefersRecordedPieces() {
        // The observed radii are static, so entries left by another test would change the results.
        StructureFilterRules.onConfigChanged();
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("test:hut"), "never measured");
        // Radius 1 is stored as the first record, and 1 < 8 marks the id as small.
        assertTrue(StructureFilterRules.recordObservedStructureRadius("test:hut", SMALL, List.of(SMALL)));
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("test:hut"));
        // Recording the same radius again is not an increase, so the method reports no change.
        assertFalse(StructureFilterRules.recordObservedStructureRadius("test:hut", SMALL, List.of(SMALL)));
        // The fallback boxes are measured as LARGE itself, radius 10, which replaces the record of
        // 1.
        assertTrue(StructureFilterRules.recordObservedStructureRadius("test:hut", LARGE, LARGE_FALLBACK));
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("test:hut"));
        assertFalse(StructureFilterRules.recordObservedStructureRadius("test:hut", SMALL, List.of(SMALL)),
                "a smaller start does not shrink the record");

        StructureFilterRules.recordObservedStructureRadius("test:well", SMALL, List.of(SMALL));
        StructureFilterRules.onConfigChanged();
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("test:well"), "forgotten");

        // isAutoHiddenSmallStructure measures only this start. List.of(SMALL) counts as recorded
        // pieces, so the radius is 1 even though the box is LARGE.
        assertTrue(StructureFilterRules.isAutoHiddenSmallStructure("test:hut", LARGE, List.of(SMALL)));
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("test:hut", LARGE, LARGE_FALLBACK));
        // The x span 0..14 gives (14 + 1) / 2 = 7, which is under 8; with an empty piece list the
        // box is measured.
        assertTrue(StructureFilterRules.isAutoHiddenSmallStructure("test:hut", new BoundingBox(0, 0, 0, 14, 0, 3),
                List.of()), "15 blocks across is small");
        // The z span 0..15 gives (15 + 1) / 2 = 8, which is not under 8.
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("test:hut", new BoundingBox(0, 0, 0, 3, 0, 15),
                List.of()), "16 blocks across is not");
    }

    @Test
    void undergroundByKindOrDepthAndStyleOnlyBelowTheSurface() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD, 64);
        assertTrue(StructureFilterRules.isUndergroundStructure("trial_chambers"));
        assertFalse(StructureFilterRules.isUndergroundStructure("village_plains"));
        // The box top of 53 gives 64 - 54 = 10 blocks of depth, which meets the threshold of 10; a
        // top of 54 gives 9.
        assertTrue(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 40, 0, 9, 53, 9),
                "buried_treasure", 10), "top 10 below the surface");
        assertFalse(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 40, 0, 9, 54, 9),
                "buried_treasure", 10), "top 9 below the surface");

        // y 63 is below a surface of 64, while y 64 is not; Integer.MIN_VALUE means any height
        // counts as below.
        assertTrue(StructureFilterRules.shouldUseUndergroundStyle(level, new BlockPos(0, 63, 0), true, 64));
        assertFalse(StructureFilterRules.shouldUseUndergroundStyle(level, new BlockPos(0, 64, 0), true, 64));
        assertTrue(StructureFilterRules.shouldUseUndergroundStyle(level, new BlockPos(0, 90, 0), true,
                Integer.MIN_VALUE), "no surface");
        assertFalse(StructureFilterRules.shouldUseUndergroundStyle(level, new BlockPos(0, 10, 0), false, 64));
    }

    @Test
    void rangeIsAMarginAroundTheGeometrySmallerUndergroundAndNeverFromAbove() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD, 64);
        // LARGE's maxX of 19 plus the 16-block margin gives 35 as the last x in range.
        assertTrue(StructureFilterRules.isWithinDetectionRange(level, new BlockPos(35, 64, 5), LARGE, List.of(), false, 64));
        assertFalse(StructureFilterRules.isWithinDetectionRange(level, new BlockPos(36, 64, 5), LARGE, List.of(), false, 64));
        // The underground margin of 8 gives 19 + 8 = 27; a surface of 100 keeps y 63 below it.
        assertTrue(StructureFilterRules.isWithinDetectionRange(level, new BlockPos(27, 63, 5), LARGE, List.of(), true, 100));
        assertFalse(StructureFilterRules.isWithinDetectionRange(level, new BlockPos(28, 63, 5), LARGE, List.of(), true, 100));
        // Even inside the box, being at the surface disqualifies an underground structure.
        assertFalse(StructureFilterRules.isWithinDetectionRange(level, new BlockPos(5, 64, 5), LARGE, List.of(), true, 64),
                "above the surface");
        // Measured from SMALL, the range ends at 2 + 16 = 18, so x 35 is out.
        assertFalse(StructureFilterRules.isWithinDetectionRange(level, new BlockPos(35, 64, 5), LARGE, List.of(SMALL),
                false, 64), "measured from the pieces");
    }

    @Test
    void insideMeansInsideAPieceAndUndergroundNeedsRecordedPieces() {
        // The pieces cover x 0..3 and 16..19, leaving a gap at x 10 inside LARGE.
        List<BoundingBox> pieces = List.of(new BoundingBox(0, 60, 0, 3, 69, 19), new BoundingBox(16, 60, 0, 19, 69, 19));
        BlockPos between = new BlockPos(10, 64, 10);
        assertFalse(StructureFilterRules.isInsideStructureBounds(between, LARGE, pieces, false));
        assertTrue(StructureFilterRules.isInsideStructureBounds(new BlockPos(1, 64, 10), LARGE, pieces, false));
        // With no pieces, the whole LARGE box counts, so the gap is inside.
        assertTrue(StructureFilterRules.isInsideStructureBounds(between, LARGE, List.of(), false));

        // Underground style with only fallback boxes disallows inside-visibility; recorded pieces
        // allow it, and surface style always allows it.
        assertFalse(StructureFilterRules.shouldAllowInsideStructureVisibility(true, LARGE, LARGE_FALLBACK));
        assertTrue(StructureFilterRules.shouldAllowInsideStructureVisibility(true, LARGE, pieces));
        assertTrue(StructureFilterRules.shouldAllowInsideStructureVisibility(false, LARGE, LARGE_FALLBACK));
    }
}
