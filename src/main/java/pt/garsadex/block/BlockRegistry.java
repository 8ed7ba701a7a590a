/*
 * Declares deferred block and item registers under the "kingdomtreasury" namespace and defines one
 * wooden, non-occluding chest block with a plain block item for it. register(bus) must hand both
 * registers to the mod event bus, or NeoForge never creates the deferred entries.
 */
package pt.garsadex.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry of Crown Ledger blocks and block items. */
public final class BlockRegistry {
  /**
   * Both registers use the same namespace, so the block and its item share the id
   * kingdomtreasury:crown_chest.
   */
  private static final DeferredRegister.Blocks BLOCKS =
      DeferredRegister.createBlocks("kingdomtreasury");
  private static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("kingdomtreasury");

  /** Wooden royal vault. */
  public static final DeferredBlock<CrownChestBlock> CROWN_CHEST =
      BLOCKS.register(
          "crown_chest",
          () ->
              new CrownChestBlock(
                  BlockBehaviour.Properties.of()
                      .strength(3.5F)
                      .sound(SoundType.WOOD)
                      .noOcclusion()));

  /** Item form of the Crown Chest. */
  public static final DeferredItem<BlockItem> CROWN_CHEST_ITEM =
      ITEMS.registerSimpleBlockItem(CROWN_CHEST);

  private BlockRegistry() {}

  /** Attach registries to the mod bus. */
  public static void register(IEventBus bus) {
    // The block register is attached first; the block item refers to CROWN_CHEST, so that block
    // must be registered as well.
    BLOCKS.register(bus);
    ITEMS.register(bus);
  }
}
