/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** One placed structure: its pieces, and the box that encloses them all. */
public class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = pieces.get(0).getBoundingBox();
        for (StructurePiece piece : pieces) {
            BoundingBox p = piece.getBoundingBox();
            box = new BoundingBox(Math.min(box.minX(), p.minX()), Math.min(box.minY(), p.minY()),
                    Math.min(box.minZ(), p.minZ()), Math.max(box.maxX(), p.maxX()),
                    Math.max(box.maxY(), p.maxY()), Math.max(box.maxZ(), p.maxZ()));
        }
        return box;
    }
}
