/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /** Every registry asked for exists, empty until something is registered in it. */
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.of((Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>()));
    }
}
