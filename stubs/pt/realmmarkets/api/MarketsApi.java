// Stand-in for Realm Markets' treasury API, version 1: one registered treasury provider sets the
// sales tax, the tax of each sale is held per server and currency, and the treasury takes it out.
package pt.realmmarkets.api;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class MarketsApi {
    public static final int API_VERSION = 1;
    private static final Map<MinecraftServer, Map<String, Long>> TAXES = new WeakHashMap<>();
    private static TreasuryProvider treasury;

    private MarketsApi() {}

    public interface TreasuryProvider {
        int salesTaxBasisPoints(MinecraftServer server);
    }

    public static synchronized void registerTreasury(TreasuryProvider provider) {
        if (treasury != null && treasury != provider) throw new IllegalStateException("A market treasury is already registered");
        treasury = provider;
    }

    public static synchronized void unregisterTreasury(TreasuryProvider provider) {
        if (treasury == provider) treasury = null;
    }

    public static synchronized boolean treasuryAvailable() { return treasury != null; }

    public static synchronized long taxBalance(MinecraftServer server, String currency) {
        return taxes(server).getOrDefault(currency, 0L);
    }

    /** Takes up to the amount from the held tax and returns what it took. */
    public static synchronized long treasuryDebit(MinecraftServer server, TreasuryProvider provider, String currency, long amount) {
        if (provider == null || provider != treasury) throw new IllegalStateException("Not the registered market treasury");
        long taken = Math.min(Math.max(0, amount), taxBalance(server, currency));
        taxes(server).put(currency, taxBalance(server, currency) - taken);
        return taken;
    }

    /** Plays a market sale at the price: the treasury's sales tax on it is held, and returned. */
    public static synchronized long sell(MinecraftServer server, String currency, long price) {
        if (treasury == null) return 0;
        long tax = Math.multiplyExact(price, (long) treasury.salesTaxBasisPoints(server)) / 10_000;
        taxes(server).merge(currency, tax, Math::addExact);
        return tax;
    }

    private static Map<String, Long> taxes(MinecraftServer server) {
        return TAXES.computeIfAbsent(server, ignored -> new HashMap<>());
    }
}
