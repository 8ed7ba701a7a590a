// Stand-in for Minecraft's registry: values by id and ids by value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.ids.put(value, id);
        return value;
    }

    /**
     * An unregistered value gives null here; Minecraft's item registry gives air's id.
     */
    public ResourceLocation getKey(T value) { return ids.get(value); }
}
