/*
 * Moves money between a player and the treasury in one of two currencies. CHRONICLES goes through
 * ChroniclesBridge, and EMERALD is plain emerald items in the main inventory. Emerald operations
 * work on copied stacks and write every slot back only after the plan succeeds, so a failed check
 * leaves the real inventory untouched. Every public method except activeCurrency needs the server
 * thread and a player who is not a spectator.
 */
package pt.garsadex.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.garsadex.domain.Treasury;

/** Owns the active treasury currency: Chronicles when present, vanilla emerald otherwise. */
public final class WalletBridge {
    private WalletBridge() {}

    public static Treasury.Currency activeCurrency() {
        return ChroniclesBridge.loaded() ? Treasury.Currency.CHRONICLES : Treasury.Currency.EMERALD;
    }

    public static long balance(ServerPlayer player, Treasury.Currency currency) {
        requireThread(player);
        if (currency == Treasury.Currency.CHRONICLES) {
            // A player without a created character is told so, not sent Chronicles' own text.
            if (!ChroniclesBridge.available(player)) throw new IllegalStateException("gui.kingdomtreasury.profile_required");
            return ChroniclesBridge.balance(player);
        }
        // Only plain emeralds count; emeralds carrying extra components are ignored.
        return inventory(player).stream().filter(WalletBridge::plain).mapToLong(ItemStack::getCount).sum();
    }

    public static long capacity(ServerPlayer player, Treasury.Currency currency) {
        requireThread(player);
        // Chronicles capacity is the room left under the shared MAX_CENTS ceiling.
        if (currency == Treasury.Currency.CHRONICLES) return ChroniclesBridge.MAX_CENTS - balance(player, currency);
        // An empty slot counts as a full emerald stack, a plain emerald stack counts its free
        // room, and other items count as zero. For example, 40 emeralds plus one empty slot plus
        // dirt gives 24 + 64 + 0 = 88.
        return inventory(player).stream().mapToLong(stack -> stack.isEmpty() ? Items.EMERALD.getDefaultMaxStackSize()
                : plain(stack) ? Math.max(0, stack.getMaxStackSize() - stack.getCount()) : 0).sum();
    }

    public static void debit(ServerPlayer player, Treasury.Currency currency, long amount) {
        requireThread(player);
        if (amount < 1) throw new IllegalArgumentException("gui.kingdomtreasury.invalid_amount");
        if (currency == Treasury.Currency.CHRONICLES) {
            // Checks the balance first so an overdraft is reported with this module's own message
            // key.
            if (balance(player, currency) < amount) throw new IllegalStateException("gui.kingdomtreasury.insufficient_money");
            ChroniclesBridge.debit(player, amount);
            return;
        }
        List<ItemStack> plan = inventory(player);
        long available = plan.stream().filter(WalletBridge::plain).mapToLong(ItemStack::getCount).sum();
        if (available < amount) throw new IllegalStateException("gui.kingdomtreasury.insufficient_money");
        long remaining = amount;
        // Takes from stacks in slot order. Taking the minimum with the stack count keeps the cast
        // within int range. For example, 70 taken from stacks of 64 and 10 leaves 0 and 4.
        for (ItemStack stack : plan) {
            if (!plain(stack)) continue;
            int take = (int) Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
            if (remaining == 0) break;
        }
        apply(player, plan);
    }

    public static void credit(ServerPlayer player, Treasury.Currency currency, long amount) {
        requireThread(player);
        // Rejects an amount of zero or one above the current capacity before any change is made.
        if (amount < 1 || amount > capacity(player, currency)) throw new IllegalStateException("gui.kingdomtreasury.wallet_full");
        if (currency == Treasury.Currency.CHRONICLES) {
            ChroniclesBridge.credit(player, amount);
            return;
        }
        List<ItemStack> plan = inventory(player);
        long remaining = amount;
        // Existing plain stacks are topped up first, and new emerald stacks then fill empty slots
        // in order.
        for (ItemStack stack : plan) {
            if (!plain(stack)) continue;
            int add = (int) Math.min(remaining, Math.max(0, stack.getMaxStackSize() - stack.getCount()));
            stack.grow(add);
            remaining -= add;
            if (remaining == 0) break;
        }
        for (int i = 0; i < plan.size() && remaining > 0; i++) {
            if (!plan.get(i).isEmpty()) continue;
            int add = (int) Math.min(remaining, Items.EMERALD.getDefaultMaxStackSize());
            plan.set(i, new ItemStack(Items.EMERALD, add));
            remaining -= add;
        }
        // Guards the write-back, so a plan that could not place everything is never applied.
        if (remaining != 0) throw new IllegalStateException("gui.kingdomtreasury.wallet_full");
        apply(player, plan);
    }
    /**
     * Copies each stack so that planned edits cannot reach the live inventory before apply.
     */
    private static List<ItemStack> inventory(ServerPlayer player) {
        return player.getInventory().items.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
    }

    private static boolean plain(ItemStack stack) {
        // Compares item and components only, so stack size does not matter.
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, new ItemStack(Items.EMERALD));
    }

    private static void apply(ServerPlayer player, List<ItemStack> plan) {
        // The plan was built from the same items list, so indexes line up slot by slot.
        for (int i = 0; i < plan.size(); i++) player.getInventory().items.set(i, plan.get(i));
        player.getInventory().setChanged();
    }

    private static void requireThread(ServerPlayer player) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread() || player.isSpectator()) {
            throw new IllegalStateException("gui.kingdomtreasury.invalid_request");
        }
    }
}
