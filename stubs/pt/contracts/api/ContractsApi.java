// Stand-in for the Contracts mod's treasury API, version 2. One registered treasury provider
// speaks for the kingdom: it answers the policy and who may manage. Per server, the kingdom's
// escrow holds funds per currency; a public contract takes its reward from the escrow and leaves
// the contract tax there, a cancelled one refunds its net reward, a player's delivery hands over
// the items, and the manager collects them. Paying a deliverer is the Contracts mod's own
// business and not stood in for.
package pt.contracts.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import pt.cronicasrp.ModAttachments;

public final class ContractsApi {
    public static final int API_VERSION = 2;
    private static final Map<MinecraftServer, Kingdom> KINGDOMS = new WeakHashMap<>();
    private static TreasuryProvider treasury;

    private ContractsApi() {}

    public interface TreasuryProvider {
        Policy policy(MinecraftServer server);

        boolean mayManage(ServerPlayer player);
    }

    public record Policy(int minimumReputation, int contractTaxBasisPoints, int reputationPerPublicContract, int dailyReputationLimit) {}

    public record Contract(UUID id, String title, String item, int quantity, long reward, String currency, long tax, long netReward, String status) {
        Contract withStatus(String next) {
            return new Contract(id, title, item, quantity, reward, currency, tax, netReward, next);
        }
    }

    private static final class Kingdom {
        final Map<String, Long> escrow = new HashMap<>();
        final List<Contract> contracts = new ArrayList<>();
        final Map<UUID, List<ItemStack>> delivered = new HashMap<>();
        final Map<UUID, Integer> reputationToday = new HashMap<>();
        LocalDate day = LocalDate.now();
    }

    public static synchronized void registerTreasury(TreasuryProvider provider) {
        if (treasury != null && treasury != provider) throw new IllegalStateException("A kingdom treasury is already registered");
        treasury = provider;
    }

    public static synchronized void unregisterTreasury(TreasuryProvider provider) {
        if (treasury == provider) treasury = null;
    }

    public static synchronized long kingdomBalance(MinecraftServer server, String currency) {
        return kingdom(server).escrow.getOrDefault(currency, 0L);
    }

    public static synchronized void treasuryCredit(MinecraftServer server, TreasuryProvider provider, String currency, long amount) {
        requireTreasury(provider);
        if (amount < 1) throw new IllegalArgumentException("Credit must be positive");
        kingdom(server).escrow.merge(currency, amount, Math::addExact);
    }

    /** Takes up to the amount from the escrow and returns what it took. */
    public static synchronized long treasuryDebit(MinecraftServer server, TreasuryProvider provider, String currency, long amount) {
        requireTreasury(provider);
        long taken = Math.min(Math.max(0, amount), kingdomBalance(server, currency));
        kingdom(server).escrow.put(currency, kingdomBalance(server, currency) - taken);
        return taken;
    }

    public static synchronized Contract publishPublic(ServerPlayer manager, String title, String item, int quantity, long reward) {
        requireManager(manager);
        if (title.isBlank() || item.isBlank() || quantity < 1 || reward < 1) throw new IllegalArgumentException("Invalid public contract");
        MinecraftServer server = manager.getServer();
        String currency = ModList.get().isLoaded("cronicasrp") ? "CHRONICLES" : "EMERALD";
        if (kingdomBalance(server, currency) < reward) throw new IllegalStateException("The kingdom escrow cannot cover the reward");
        long tax = Math.multiplyExact(reward, (long) treasury.policy(server).contractTaxBasisPoints()) / 10_000;
        Contract contract = new Contract(UUID.randomUUID(), title, item, quantity, reward, currency, tax, reward - tax, "OPEN");
        kingdom(server).escrow.put(currency, kingdomBalance(server, currency) - contract.netReward());
        kingdom(server).contracts.add(contract);
        return contract;
    }

    public static synchronized void cancelPublic(ServerPlayer manager, UUID id) {
        requireManager(manager);
        Kingdom kingdom = kingdom(manager.getServer());
        Contract contract = open(kingdom, id);
        kingdom.contracts.set(kingdom.contracts.indexOf(contract), contract.withStatus("CANCELLED"));
        kingdom.escrow.merge(contract.currency(), contract.netReward(), Math::addExact);
    }

    public static synchronized List<Contract> kingdomContracts(MinecraftServer server) {
        return List.copyOf(kingdom(server).contracts);
    }

    /** Moves the items of delivered contracts into the manager's inventory; returns how many moved. */
    public static synchronized int collectKingdom(ServerPlayer manager) {
        requireManager(manager);
        Kingdom kingdom = kingdom(manager.getServer());
        int moved = 0;
        for (int i = 0; i < kingdom.contracts.size(); i++) {
            Contract contract = kingdom.contracts.get(i);
            if (!contract.status().equals("DELIVERED")) continue;
            for (ItemStack stack : kingdom.delivered.get(contract.id())) {
                int before = stack.getCount();
                manager.getInventory().add(stack);
                moved += before - stack.getCount();
            }
            if (kingdom.delivered.get(contract.id()).stream().allMatch(ItemStack::isEmpty)) kingdom.contracts.set(i, contract.withStatus("COLLECTED"));
        }
        return moved;
    }

    /**
     * Plays a player delivering an open contract's items from their inventory. The deliverer needs
     * the policy's minimum reputation (from Chronicles RP, 0 without it) and earns the reputation
     * reward up to the daily limit; returns the reputation earned.
     */
    public static synchronized int deliver(ServerPlayer player, UUID id) {
        if (treasury == null) throw new IllegalStateException("No kingdom treasury is registered");
        Kingdom kingdom = kingdom(player.getServer());
        Contract contract = open(kingdom, id);
        Policy policy = treasury.policy(player.getServer());
        int reputation = ModList.get().isLoaded("cronicasrp") ? player.getData(ModAttachments.PROFILE.get()).progress().reputation() : 0;
        if (reputation < policy.minimumReputation()) throw new IllegalStateException("Not enough reputation for this contract");
        List<ItemStack> slots = player.getInventory().items;
        List<ItemStack> matching = slots.stream().filter(stack -> !stack.isEmpty() && contract.item().equals(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())))).toList();
        if (matching.stream().mapToInt(ItemStack::getCount).sum() < contract.quantity()) throw new IllegalStateException("Not enough items to deliver");
        List<ItemStack> handed = new ArrayList<>();
        int remaining = contract.quantity();
        for (ItemStack stack : matching) {
            int taken = Math.min(remaining, stack.getCount());
            ItemStack part = stack.copy();
            part.shrink(part.getCount() - taken);
            handed.add(part);
            stack.shrink(taken);
            remaining -= taken;
        }
        slots.replaceAll(stack -> stack.isEmpty() ? ItemStack.EMPTY : stack);
        kingdom.delivered.put(contract.id(), handed);
        kingdom.contracts.set(kingdom.contracts.indexOf(contract), contract.withStatus("DELIVERED"));
        if (!kingdom.day.equals(LocalDate.now())) {
            kingdom.day = LocalDate.now();
            kingdom.reputationToday.clear();
        }
        int earned = Math.max(0, Math.min(policy.reputationPerPublicContract(), policy.dailyReputationLimit() - kingdom.reputationToday.getOrDefault(player.getUUID(), 0)));
        kingdom.reputationToday.merge(player.getUUID(), earned, Integer::sum);
        return earned;
    }

    private static Contract open(Kingdom kingdom, UUID id) {
        Contract contract = kingdom.contracts.stream().filter(candidate -> candidate.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Contract does not exist"));
        if (!contract.status().equals("OPEN")) throw new IllegalStateException("Contract is no longer open");
        return contract;
    }

    private static void requireTreasury(TreasuryProvider provider) {
        if (provider == null || provider != treasury) throw new IllegalStateException("Not the registered kingdom treasury");
    }

    private static void requireManager(ServerPlayer player) {
        if (treasury == null || !treasury.mayManage(player)) throw new IllegalStateException("Only the kingdom's manager may do this");
    }

    private static Kingdom kingdom(MinecraftServer server) {
        return KINGDOMS.computeIfAbsent(server, ignored -> new Kingdom());
    }
}
