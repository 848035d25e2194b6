/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
