/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure; known by identity and named by the structure registry. */
public class Structure {
}
