// Stand-in for Minecraft's vanilla items; only the emerald is used.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item EMERALD = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("emerald"), new Item(new Item.Properties()));

    private Items() {}
}
