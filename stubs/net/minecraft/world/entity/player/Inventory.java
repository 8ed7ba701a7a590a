// Stand-in for Minecraft's player inventory: the 36 main slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = Arrays.asList(new ItemStack[36]);

    public Inventory() {
        items.replaceAll(ignored -> ItemStack.EMPTY);
    }

    public void setChanged() {}

    /** Moves as much of the stack as fits, first onto equal stacks, then into empty slots. */
    public boolean add(ItemStack stack) {
        // Fills equal stacks from slot 0 upward, whereas Minecraft's Inventory tries the selected
        // hotbar slot and the offhand first.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, stack)) continue;
            int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
            slot.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack placed = stack.copy();
            placed.shrink(placed.getCount() - moved);
            items.set(i, placed);
            stack.shrink(moved);
        }
        return stack.isEmpty();
    }
}
