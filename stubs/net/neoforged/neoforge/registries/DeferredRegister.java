// Stand-in for NeoForge's deferred register: entries are created, in the order they were named,
// when the host posts the registration event on the mod bus; items also enter the item registry.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final String namespace;
    private final Registry<T> registry;
    private final Map<DeferredHolder<T, ?>, Supplier<?>> entries = new LinkedHashMap<>();

    private DeferredRegister(String namespace, Registry<T> registry) {
        this.namespace = namespace;
        this.registry = registry;
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }
    public static Items createItems(String namespace) { return new Items(namespace); }

    <H extends DeferredHolder<T, ?>> H add(H holder, Supplier<?> factory) {
        // A repeated name gets its own holder and entry, without NeoForge's duplicate-registration
        // error.
        entries.put(holder, factory);
        return holder;
    }

    ResourceLocation id(String name) { return ResourceLocation.fromNamespaceAndPath(namespace, name); }

    @SuppressWarnings("unchecked")
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> entries.forEach((holder, factory) -> {
            T value = (T) factory.get();
            holder.bind(value);
            if (registry != null) Registry.register(registry, holder.getId(), value);
        }));
    }

    public static class Blocks extends DeferredRegister<Block> {
        Blocks(String namespace) {
            // Blocks enter no registry here, and only their holders are bound, where NeoForge adds
            // them to the block registry.
            super(namespace, null);
        }

        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> factory) {
            return add(new DeferredBlock<>(id(name)), factory);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String namespace) {
            super(namespace, BuiltInRegistries.ITEM);
        }

        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block) {
            return add(new DeferredItem<>(id(block.getId().path())), () -> new BlockItem(block.get(), new Item.Properties()));
        }
    }
}
