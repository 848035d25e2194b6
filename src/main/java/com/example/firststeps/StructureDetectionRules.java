/*
 * Decides, from server-sync flags, visibility reports and settings, whether client-side structure
 * detection should clear, keep, skip or suspend state, and trims a structure's piece bounding
 * boxes to a bounded list. Lists of boxes move between methods as PieceBoxList wrappers whose
 * three flags (complete, recorded, exact for local checks) are read back by the has*Geometry
 * queries; an ordinary non-empty list counts as complete and exact. Representative selection
 * samples the whole structure and sets complete only when every non-null box fits under the limit,
 * while local selection keeps the boxes nearest the player and sets the exact flag.
 * refinePieceGeometryForLocalChecks joins the two, swapping a list that is not exact for a local
 * selection. No state is shared, and every method depends only on its arguments and their
 * iteration order.
 */
package com.example.firststeps;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

final class StructureDetectionRules {
    /**
     * Kept squared so it can be compared directly with Vec3.distanceToSqr; it equals 0.5625, a
     * 0.75-block radius around a sample point.
     */
    private static final double MAX_VISIBILITY_SAMPLE_DISTANCE_SQR = 0.75 * 0.75;

    private StructureDetectionRules() {
    }

    /**
     * 只回傳有效的結構識別碼；伺服器回報的可見性目前不影響結果。
     */
    static String resolveServerPacketStructureId(String structureId, boolean serverReportedVisible) {
        // Null and empty ids both give null, and the two clear predicates below read null as a
        // reason to clear.
        return structureId == null || structureId.isEmpty() ? null : structureId;
    }

    static boolean shouldClearStructureAfterServerPacket(String structureId, boolean serverReportedVisible) {
        return resolveServerPacketStructureId(structureId, serverReportedVisible) == null;
    }

    static boolean shouldClearDisplayedTitleAfterServerPacket(String structureId, boolean serverReportedVisible) {
        return resolveServerPacketStructureId(structureId, serverReportedVisible) == null;
    }

    /**
     * True only while server sync is active and the server says hidden; a visible report or
     * inactive sync lets retries proceed.
     */
    static boolean shouldBlockServerVisibilityRetry(boolean serverSyncActive, boolean serverReportedVisible) {
        return serverSyncActive && !serverReportedVisible;
    }

    static boolean shouldClearTitleForHiddenServerPacket(boolean serverSyncActive, boolean hasCurrentStructure,
                                                         boolean serverReportedVisible) {
        return serverSyncActive && hasCurrentStructure && !serverReportedVisible;
    }

    /**
     * Only a structure that is current and whose title is already on screen keeps that title once
     * the server reports it hidden.
     */
    static boolean shouldPreserveTitleShownAfterServerVisibilityHidden(boolean hasCurrentStructure,
                                                                       boolean titleAlreadyShown,
                                                                       boolean serverReportedVisible) {
        return hasCurrentStructure && titleAlreadyShown && !serverReportedVisible;
    }

    /**
     * A visible state is trusted only when the server mod is present, a state packet has arrived
     * and it reports visible; a missing packet is never trusted.
     */
    static boolean shouldTrustVisibleServerState(boolean serverModPresent, boolean serverStatePacketReceived,
                                                 boolean serverReportedVisible) {
        return serverModPresent && serverStatePacketReceived && serverReportedVisible;
    }

    /**
     * A user disable always skips the structure, while the size-based auto-disable is overridden
     * by enabled personalization; for example false, true, true gives false, so detection
     * proceeds.
     */
    static boolean shouldSkipStructureForDetection(boolean disabledByUser, boolean hasEnabledPersonalization,
                                                   boolean autoDisabledBySize) {
        return disabledByUser || (!hasEnabledPersonalization && autoDisabledBySize);
    }

    static boolean shouldSuspendLocalDetectionForServer(boolean serverModPresent, boolean localSingleplayer,
                                                        boolean serverStatePacketReceived,
                                                        int initialStateWaitTicks) {
        // Singleplayer never suspends; on a server with the mod, local detection pauses once a
        // packet has arrived or while wait ticks stay above zero, so with 0 ticks and no packet it
        // resumes.
        return serverModPresent && !localSingleplayer && (serverStatePacketReceived || initialStateWaitTicks > 0);
    }

    static boolean shouldClearRuntimeStateWhenDisabled(boolean enabled, boolean hasRuntimeState) {
        return !enabled && hasRuntimeState;
    }

    static boolean getActiveFastPathVisibility(boolean activeStateVisible, boolean stillInside, boolean needsRecheck) {
        // The fast path reports visible only when the player is still inside and no recheck is
        // pending; any other combination gives false.
        return stillInside && !needsRecheck && activeStateVisible;
    }

    /**
     * 仍在範圍內且連續未命中次數未超過上限時，保留目前的結構。
     */
    static boolean shouldRetainActiveStructureAfterDetectionMiss(boolean hasActiveCandidate, boolean stillWithinRange,
                                                                 int consecutiveMisses, int maxConsecutiveMisses) {
        // A maximum of zero or less turns retention off, and zero misses also gives false; with a
        // maximum of 3, misses 1 to 3 keep the structure and the fourth drops it.
        return hasActiveCandidate && stillWithinRange && maxConsecutiveMisses > 0 && consecutiveMisses > 0
                && consecutiveMisses <= maxConsecutiveMisses;
    }

    static boolean shouldUseAuthoritativeStructureSnapshot(boolean hasAuthoritativeSnapshot, boolean highSpeed) {
        // The only false case is high speed with no authoritative snapshot.
        return hasAuthoritativeSnapshot || !highSpeed;
    }

    static boolean isPieceSelectionTruncated(int validPieceCount, int limit) {
        // A limit of zero or less means no limit, so nothing counts as truncated.
        return limit > 0 && validPieceCount > limit;
    }

    /**
     * 以單一包圍盒作為備用幾何；這種幾何不算完整，也不算有記錄的元件。
     */
    static List<BoundingBox> createFallbackPieceBoxes(BoundingBox fallbackBox) {
        // All three flags are false, so even the one-box list fails the complete, recorded and
        // exact checks that a plain list would pass.
        return fallbackBox == null ? new PieceBoxList(List.of(), false, false, false)
                : new PieceBoxList(List.of(fallbackBox), false, false, false);
    }

    /**
     * 非 PieceBoxList 的非空清單視為完整幾何。
     */
    static boolean hasCompletePieceGeometry(List<BoundingBox> pieceBoxes) {
        if (pieceBoxes == null || pieceBoxes.isEmpty()) {
            return false;
        }
        // An empty list is never complete, whatever its type; plain lists count as complete
        // because only the wrapper can say otherwise.
        return !(pieceBoxes instanceof PieceBoxList selection) || selection.complete;
    }

    /**
     * 代表性選取被截斷時，仍視為有記錄的元件幾何。
     */
    static boolean hasRecordedPieceGeometry(List<BoundingBox> pieceBoxes) {
        // Wrapped lists answer from their flag, so the fallback list returns false even with one
        // box, and a truncated representative list returns true.
        if (pieceBoxes instanceof PieceBoxList selection) {
            return selection.hasRecordedPieces;
        }
        return pieceBoxes != null && !pieceBoxes.isEmpty();
    }

    /**
     * 代表性子集合不算精確幾何；只有完整清單或本地選取的清單才可用於本地檢查。
     */
    static boolean hasExactPieceGeometryForLocalChecks(List<BoundingBox> pieceBoxes) {
        if (pieceBoxes == null || pieceBoxes.isEmpty()) {
            return false;
        }
        // Local selections set exactForLocalChecks; a truncated representative list sets neither
        // that flag nor complete, so it fails here.
        return !(pieceBoxes instanceof PieceBoxList selection)
                || selection.complete || selection.exactForLocalChecks;
    }

    /**
     * 目前不依移動速度調整，只確保間隔至少為 1。
     */
    static int getMovementAdjustedCheckInterval(int configuredInterval, double horizontalSpeedSqr) {
        // Zero or negative configured intervals become 1, so a check is run at least every tick.
        return Math.max(1, configuredInterval);
    }

    static boolean shouldKeepPreviousDetectionStateWhileChunkStabilizing(boolean sameChunkSection,
                                                                        boolean chunkStable) {
        // Keeps the previous state only after moving to another chunk section that is not yet
        // stable; staying in the same section never keeps it.
        return !sameChunkSection && !chunkStable;
    }

    /**
     * 延後識別時，只有同維度的快取才可重用。
     */
    static boolean shouldReuseCachedStructureDuringDeferredDetection(boolean hasCachedState, boolean sameDimension) {
        return hasCachedState && sameDimension;
    }

    /**
     * 命中方塊必須位於包圍盒表面，且命中點與取樣點的距離不超過門檻，才算可見。
     */
    static boolean isVisibilityRayHitVisible(BlockPos hitPos, Vec3 hitLocation, Vec3 intersection, BoundingBox bounds) {
        // Any missing input makes the hit invisible instead of throwing.
        if (hitPos == null || hitLocation == null || intersection == null || bounds == null) {
            return false;
        }
        // A block inside the box but not on one of its faces is rejected here, as is any block
        // outside the box.
        if (!isOnBoundingBoxSurface(hitPos, bounds)) {
            return false;
        }

        // Compares the exact ray hit point with the expected intersection sample; for instance 0.7
        // blocks apart gives 0.49, which passes.
        double distanceSqr = hitLocation.distanceToSqr(intersection);
        return distanceSqr <= MAX_VISIBILITY_SAMPLE_DISTANCE_SQR;
    }

    /**
     * 對多個包圍盒與多個取樣點套用相同的規則。
     */
    static boolean isDirectVisibilityRayHitVisible(BlockPos hitPos, Vec3 hitLocation, List<Vec3> intersections,
                                                   List<BoundingBox> bounds) {
        // Empty box or sample lists mean not visible, matching the null handling of the single-box
        // version.
        if (hitPos == null || hitLocation == null || intersections == null || intersections.isEmpty()
                || bounds == null || bounds.isEmpty()) {
            return false;
        }

        // The result is true as soon as any box has the hit block on its surface and any non-null
        // sample lies within the radius, so list order changes only how early it returns.
        for (BoundingBox box : bounds) {
            if (!isOnBoundingBoxSurface(hitPos, box)) {
                continue;
            }
            for (Vec3 intersection : intersections) {
                if (intersection != null
                        && hitLocation.distanceToSqr(intersection) <= MAX_VISIBILITY_SAMPLE_DISTANCE_SQR) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 對候選進行穩定排序；超過上限時只保留排序最前的項目。
     */
    static <T> List<T> sortAndLimitCandidates(List<T> candidates, int limit, Comparator<? super T> comparator) {
        // Every path returns an unmodifiable list, empty on null or empty input.
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        // List.sort is stable, so when everything fits, equal candidates keep their input order.
        if (limit <= 0 || candidates.size() <= limit) {
            List<T> sorted = new ArrayList<>(candidates);
            sorted.sort(comparator);
            return List.copyOf(sorted);
        }

        // Holds at most limit items in sorted order, so the work scales with the limit, not with a
        // full sort.
        ArrayList<T> selected = new ArrayList<>(limit);
        for (T candidate : candidates) {
            // When full, a candidate equal to the last kept one is skipped, so earlier equal items
            // win; with limit 2 and kept keys [1,3], a new 3 is skipped and a new 2 gives [1,2,3]
            // before trimming to [1,2].
            if (selected.size() == limit
                    && comparator.compare(candidate, selected.get(limit - 1)) >= 0) {
                continue;
            }
            int insertAt = findStableInsertionIndex(selected, candidate, comparator);
            selected.add(insertAt, candidate);
            // Inserting into a full list leaves one item too many, and the one removed is always
            // the last.
            if (selected.size() > limit) {
                selected.remove(limit);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Upper-bound binary search: returns the index just after the last element equal to the
     * candidate, which keeps equal items in arrival order; for keys [1,2,2,5] and candidate 2 it
     * returns 3.
     */
    private static <T> int findStableInsertionIndex(List<T> sorted, T candidate, Comparator<? super T> comparator) {
        int low = 0;
        int high = sorted.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int middle = (low + high) >>> 1;
            if (comparator.compare(candidate, sorted.get(middle)) < 0) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    /**
     * 從開始資料中選出最靠近玩家的 limit 個元件包圍盒。
     */
    static List<BoundingBox> selectLocalPieceBoxes(StructureStart start, BlockPos playerPos, int limit) {
        if (start == null || playerPos == null || limit <= 0) {
            return List.of();
        }

        ArrayList<BoundingBox> selected = new ArrayList<>(limit);
        // Null pieces are skipped here, and pieces with null boxes are skipped inside
        // addLocalPieceBox.
        for (StructurePiece piece : start.getPieces()) {
            if (piece == null) {
                continue;
            }
            addLocalPieceBox(selected, piece.getBoundingBox(), playerPos, limit);
        }
        // The result is flagged exact for local checks and recorded, but never complete.
        return createLocalPieceBoxList(selected);
    }

    /**
     * 從包圍盒清單中選出最靠近玩家的 limit 個包圍盒。
     */
    static List<BoundingBox> selectLocalPieceBoxes(List<BoundingBox> pieceBoxes, BlockPos playerPos, int limit) {
        if (pieceBoxes == null || pieceBoxes.isEmpty() || playerPos == null || limit <= 0) {
            return List.of();
        }

        ArrayList<BoundingBox> selected = new ArrayList<>(limit);
        for (BoundingBox box : pieceBoxes) {
            addLocalPieceBox(selected, box, playerPos, limit);
        }
        return createLocalPieceBoxList(selected);
    }

    /**
     * 快取幾何不夠精確時，才由開始資料重建玩家附近的子集合；選不出任何元件時沿用快取。
     */
    static List<BoundingBox> refinePieceGeometryForLocalChecks(List<BoundingBox> cachedBoxes,
                                                               StructureStart start,
                                                               BlockPos playerPos,
                                                               int limit) {
        // Complete lists and earlier local selections pass straight through, so repeated calls do
        // not rebuild them.
        if (hasExactPieceGeometryForLocalChecks(cachedBoxes)) {
            return cachedBoxes;
        }
        List<BoundingBox> localBoxes = selectLocalPieceBoxes(start, playerPos, limit);
        // When no local box can be chosen (null start or player, no pieces, limit zero or less),
        // the cached list is kept, even if it is not exact.
        return localBoxes.isEmpty() ? cachedBoxes : localBoxes;
    }

    /**
     * Same rule as the overload above, but the candidates come from an existing box list instead
     * of the structure start.
     */
    static List<BoundingBox> refinePieceGeometryForLocalChecks(List<BoundingBox> cachedBoxes,
                                                               List<BoundingBox> allBoxes,
                                                               BlockPos playerPos,
                                                               int limit) {
        if (hasExactPieceGeometryForLocalChecks(cachedBoxes)) {
            return cachedBoxes;
        }
        List<BoundingBox> localBoxes = selectLocalPieceBoxes(allBoxes, playerPos, limit);
        return localBoxes.isEmpty() ? cachedBoxes : localBoxes;
    }

    /**
     * 本地精修只保留靠近玩家的前 N 個元件，避免每次排序整個開始資料。
     */
    private static void addLocalPieceBox(ArrayList<BoundingBox> selected, BoundingBox box, BlockPos pos, int limit) {
        if (box == null) {
            return;
        }

        // Keeps selected in ascending distance order; walking back from the end with a strict
        // comparison places a box after earlier ones at the same distance.
        double distance = distanceToBoundingBoxSqr(pos, box);
        int insertAt = selected.size();
        while (insertAt > 0 && distance < distanceToBoundingBoxSqr(pos, selected.get(insertAt - 1))) {
            insertAt--;
        }
        // An insertion point at or past the limit means the box is no closer than every kept box,
        // so it is dropped; with limit 2 and distances [0,4], a 9 is skipped and a 1 gives
        // [0,1,4], trimmed to [0,1].
        if (insertAt < limit) {
            selected.add(insertAt, box);
            if (selected.size() > limit) {
                selected.remove(limit);
            }
        }
    }

    private static List<BoundingBox> createLocalPieceBoxList(List<BoundingBox> selected) {
        // An empty selection becomes a plain empty list, which every has*Geometry check rejects
        // anyway.
        return selected.isEmpty() ? List.of() : new PieceBoxList(selected, false, true, true);
    }

    private static double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox box) {
        int dx = distanceToRange(pos.getX(), box.minX(), box.maxX());
        int dy = distanceToRange(pos.getY(), box.minY(), box.maxY());
        int dz = distanceToRange(pos.getZ(), box.minZ(), box.maxZ());
        // Squared per-axis gaps are computed in double so that large coordinate differences cannot
        // overflow int.
        return (double) dx * dx + (double) dy * dy + (double) dz * dz;
    }

    /**
     * Gap from a value to the inclusive range [min, max], zero inside; for range [3,7], value 10
     * gives 3 and value 1 gives 2.
     */
    private static int distanceToRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }
        return Math.max(0, value - max);
    }

    /**
     * 從大量逐件幾何中挑出有限的代表包圍盒，保留各軸向的極值元件與平均分布的樣本。
     */
    static List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> pieceBoxes, int limit) {
        if (pieceBoxes == null || pieceBoxes.isEmpty() || limit <= 0) {
            return List.of();
        }

        // Counting non-null boxes first fixes both the fits-under-limit test and the spacing of
        // the sample slots.
        int validCount = 0;
        for (BoundingBox box : pieceBoxes) {
            if (box != null) {
                validCount++;
            }
        }
        if (validCount == 0) {
            return List.of();
        }
        // Everything fits, so the list is flagged complete and recorded; since it is complete,
        // hasExactPieceGeometryForLocalChecks also accepts it.
        if (validCount <= limit) {
            ArrayList<BoundingBox> complete = new ArrayList<>(validCount);
            for (BoundingBox box : pieceBoxes) {
                if (box != null) {
                    complete.add(box);
                }
            }
            return new PieceBoxList(complete, true, true, false);
        }

        // Keying by coordinates removes duplicates between the extreme pass and the sample pass,
        // and insertion order keeps the extremes first.
        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        BoundingBox minX = null;
        BoundingBox maxX = null;
        BoundingBox minY = null;
        BoundingBox maxY = null;
        BoundingBox minZ = null;
        BoundingBox maxZ = null;
        for (BoundingBox box : pieceBoxes) {
            if (box == null) {
                continue;
            }
            // Strict comparisons keep the first box that reaches each extreme, so ties go to the
            // earlier box.
            if (minX == null || box.minX() < minX.minX()) {
                minX = box;
            }
            if (maxX == null || box.maxX() > maxX.maxX()) {
                maxX = box;
            }
            if (minY == null || box.minY() < minY.minY()) {
                minY = box;
            }
            if (maxY == null || box.maxY() > maxY.maxY()) {
                maxY = box;
            }
            if (minZ == null || box.minZ() < minZ.minZ()) {
                minZ = box;
            }
            if (maxZ == null || box.maxZ() > maxZ.maxZ()) {
                maxZ = box;
            }
        }
        // Up to six extremes go in first, fewer when one box is extreme on several axes or the
        // limit is below six.
        addRepresentativeBox(selected, minX, limit);
        addRepresentativeBox(selected, maxX, limit);
        addRepresentativeBox(selected, minY, limit);
        addRepresentativeBox(selected, maxY, limit);
        addRepresentativeBox(selected, minZ, limit);
        addRepresentativeBox(selected, maxZ, limit);

        // The slot counter walks the limit sample positions, while the ordinal counts only
        // non-null boxes so that nulls do not shift positions.
        int slot = 0;
        int ordinal = 0;
        int targetOrdinal = representativeTargetOrdinal(slot, validCount, limit);
        for (BoundingBox box : pieceBoxes) {
            if (box == null) {
                continue;
            }
            // After the last slot the target becomes Integer.MAX_VALUE, so no later box can match.
            while (slot < limit && ordinal == targetOrdinal) {
                addRepresentativeBox(selected, box, limit);
                slot++;
                targetOrdinal = slot < limit
                        ? representativeTargetOrdinal(slot, validCount, limit)
                        : Integer.MAX_VALUE;
            }
            ordinal++;
        }
        // Duplicate keys can leave the map short of the limit; this pass fills it from the start
        // of the list, and nulls and already-present keys are ignored.
        if (selected.size() < limit) {
            for (BoundingBox box : pieceBoxes) {
                addRepresentativeBox(selected, box, limit);
                if (selected.size() >= limit) {
                    break;
                }
            }
        }
        // Flagged recorded but neither complete nor exact, so local checks will refine it.
        return new PieceBoxList(List.copyOf(selected.values()), false, true, false);
    }

    /**
     * 直接從結構開始資料挑出代表包圍盒，不先把每個元件的包圍盒複製成另一個清單。
     */
    static List<BoundingBox> selectRepresentativePieceBoxes(StructureStart start, int limit) {
        if (start == null || limit <= 0) {
            return List.of();
        }

        List<StructurePiece> pieces = start.getPieces();
        int validCount = 0;
        BoundingBox minX = null;
        BoundingBox maxX = null;
        BoundingBox minY = null;
        BoundingBox maxY = null;
        BoundingBox minZ = null;
        BoundingBox maxZ = null;
        for (StructurePiece piece : pieces) {
            // Pieces are read straight from the start, and null pieces or null boxes are left out
            // of both the count and the extremes.
            if (piece == null || piece.getBoundingBox() == null) {
                continue;
            }
            BoundingBox box = piece.getBoundingBox();
            validCount++;
            if (minX == null || box.minX() < minX.minX()) {
                minX = box;
            }
            if (maxX == null || box.maxX() > maxX.maxX()) {
                maxX = box;
            }
            if (minY == null || box.minY() < minY.minY()) {
                minY = box;
            }
            if (maxY == null || box.maxY() > maxY.maxY()) {
                maxY = box;
            }
            if (minZ == null || box.minZ() < minZ.minZ()) {
                minZ = box;
            }
            if (maxZ == null || box.maxZ() > maxZ.maxZ()) {
                maxZ = box;
            }
        }
        if (validCount == 0) {
            return List.of();
        }

        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        // Extremes are only needed when the list must be cut; when everything fits, every box is
        // added in the loop below.
        if (validCount > limit) {
            addRepresentativeBox(selected, minX, limit);
            addRepresentativeBox(selected, maxX, limit);
            addRepresentativeBox(selected, minY, limit);
            addRepresentativeBox(selected, maxY, limit);
            addRepresentativeBox(selected, minZ, limit);
            addRepresentativeBox(selected, maxZ, limit);
        }

        int slot = 0;
        int ordinal = 0;
        // Integer.MAX_VALUE disables sampling when every box fits.
        int targetOrdinal = validCount > limit ? representativeTargetOrdinal(slot, validCount, limit) : Integer.MAX_VALUE;
        for (StructurePiece piece : pieces) {
            if (piece == null || piece.getBoundingBox() == null) {
                continue;
            }
            BoundingBox box = piece.getBoundingBox();
            if (validCount <= limit) {
                // Boxes with the same coordinates collapse into one key, so a complete list can
                // hold fewer entries than validCount.
                addRepresentativeBox(selected, box, limit);
            } else {
                while (slot < limit && ordinal == targetOrdinal) {
                    addRepresentativeBox(selected, box, limit);
                    slot++;
                    targetOrdinal = slot < limit
                            ? representativeTargetOrdinal(slot, validCount, limit)
                            : Integer.MAX_VALUE;
                }
            }
            ordinal++;
        }
        // Complete only when nothing was cut; recorded in both cases.
        return new PieceBoxList(
                List.copyOf(selected.values()),
                validCount <= limit,
                true,
                false
        );
    }

    /**
     * 包裝不可變的包圍盒清單，並記錄幾何是否完整、是否有記錄的元件，以及是否可用於本地精確檢查。
     */
    private static final class PieceBoxList extends AbstractList<BoundingBox> implements RandomAccess {
        private final List<BoundingBox> boxes;

        /**
         * True when every valid source box is present, which the complete and exact queries both
         * accept.
         */
        private final boolean complete;

        /**
         * True for boxes taken from real pieces, false for the single fallback box.
         */
        private final boolean hasRecordedPieces;

        /**
         * Set only for player-nearest selections, which local checks accept even though they are
         * not complete.
         */
        private final boolean exactForLocalChecks;

        private PieceBoxList(List<BoundingBox> boxes, boolean complete, boolean hasRecordedPieces,
                             boolean exactForLocalChecks) {
            // List.copyOf gives an unmodifiable copy and throws on null elements, which is why
            // callers filter out null boxes first.
            this.boxes = List.copyOf(boxes);
            this.complete = complete;
            this.hasRecordedPieces = hasRecordedPieces;
            this.exactForLocalChecks = exactForLocalChecks;
        }

        @Override
        public BoundingBox get(int index) {
            return this.boxes.get(index);
        }

        @Override
        public int size() {
            return this.boxes.size();
        }
    }

    /**
     * 把各選擇槽位平均分配到有效元件的順序上，避免只取前 N 個元件。
     */
    private static int representativeTargetOrdinal(int slot, int sourceCount, int limit) {
        // Picks the middle of each slot's equal share of the sequence; for 10 boxes and limit 4
        // the slots map to ordinals 1, 3, 6 and 8, and long arithmetic avoids overflow.
        return (int) ((long) (slot * 2 + 1) * sourceCount / (limit * 2L));
    }

    /**
     * 以包圍盒座標去除重複的鍵。
     */
    private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    private static void addRepresentativeBox(Map<BoundingBoxKey, BoundingBox> selected,
                                             BoundingBox box, int limit) {
        // Once the map holds limit entries, further boxes are ignored, which caps extremes and
        // samples alike.
        if (box == null || selected.size() >= limit) {
            return;
        }
        // putIfAbsent keeps the first box seen for a given set of coordinates.
        selected.putIfAbsent(new BoundingBoxKey(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ()), box);
    }

    /**
     * 判斷方塊是否位於包圍盒內，且落在其任一邊界面上。
     */
    private static boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
        if (pos.getX() < boundingBox.minX() || pos.getX() > boundingBox.maxX()
                || pos.getY() < boundingBox.minY() || pos.getY() > boundingBox.maxY()
                || pos.getZ() < boundingBox.minZ() || pos.getZ() > boundingBox.maxZ()) {
            return false;
        }

        // Having passed the containment test, the block is on the surface when any of its
        // coordinates equals one of the box's six face values.
        return pos.getX() == boundingBox.minX() || pos.getX() == boundingBox.maxX()
                || pos.getY() == boundingBox.minY() || pos.getY() == boundingBox.maxY()
                || pos.getZ() == boundingBox.minZ() || pos.getZ() == boundingBox.maxZ();
    }
}
