/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public T register(Identifier id, T value) {
        keys.put(value, id);
        return value;
    }

    /** Null for a value that was never registered. */
    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
