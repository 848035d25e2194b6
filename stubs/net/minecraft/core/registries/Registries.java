/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Registries {
    public static final ResourceKey<Registry<Structure>> STRUCTURE = new ResourceKey<>(
            Identifier.fromNamespaceAndPath("minecraft", "worldgen/structure"));

    private Registries() {
    }
}
