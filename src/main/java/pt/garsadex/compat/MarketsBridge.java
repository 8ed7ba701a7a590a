/*
 * Connects to the markets mod with id "realmmarkets" through reflection. It resolves that mod's
 * API class and provider interface by name and refuses any API whose API_VERSION is not 1. It then
 * registers a dynamic proxy whose salesTaxBasisPoints answers from this mod's treasury policy. The
 * three static fields are set together and cleared together, and available() needs all of them.
 * start must bind a server before balance or debit will work, and stop unregisters and resets.
 * Every entry point demands the server thread.
 */
package pt.garsadex.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.IncomeLedger;
import pt.garsadex.domain.Treasury;

/** Reflective Realm Markets Treasury Provider v1 adapter; all reads and writes run on the server thread. */
public final class MarketsBridge {
    /**
     * Holds the resolved reflective method handles, or null while not started.
     */
    private static Api api;
    private static Object provider;
    /**
     * The server that start bound to; calls naming any other server instance are refused.
     */
    private static MinecraftServer boundServer;

    private MarketsBridge() {}

    public static boolean loaded() {
        return ModList.get().isLoaded("realmmarkets");
    }

    public static boolean available() {
        return api != null && provider != null && boundServer != null;
    }

    public static void start(MinecraftServer server) {
        requireThread(server);
        if (!loaded()) return;
        // Calling start again with the same server does nothing; a different server while already
        // bound throws instead of rebinding.
        if (available()) {
            if (boundServer != server) throw unavailable();
            return;
        }
        try {
            ClassLoader loader = MarketsBridge.class.getClassLoader();
            Class<?> type = Class.forName("pt.realmmarkets.api.MarketsApi", true, loader);
            Class<?> providerType = Class.forName("pt.realmmarkets.api.MarketsApi$TreasuryProvider", true, loader);
            // The int return check matters because the proxy yields an int from the treasury
            // policy for this method.
            if (type.getField("API_VERSION").getInt(null) != 1
                    || providerType.getMethod("salesTaxBasisPoints", MinecraftServer.class).getReturnType() != int.class) {
                throw unavailable();
            }
            Api resolved = new Api(type, providerType, type.getMethod("unregisterTreasury", providerType),
                    type.getMethod("treasuryAvailable"),
                    type.getMethod("taxBalance", MinecraftServer.class, String.class),
                    type.getMethod("treasuryDebit", MinecraftServer.class, providerType, String.class, long.class));
            Method register = type.getMethod("registerTreasury", providerType);
            // salesTaxBasisPoints is answered from TreasuryData, and any method not handled here
            // throws UnsupportedOperationException. equals and hashCode use identity, so the proxy
            // equals only itself.
            Object instance = Proxy.newProxyInstance(loader, new Class<?>[]{providerType}, (proxy, method, args) -> switch (method.getName()) {
                case "salesTaxBasisPoints" -> {
                    MinecraftServer requested = (MinecraftServer) args[0];
                    requireThread(requested);
                    // After stop clears the fields, or after a later start installs a new proxy,
                    // boundServer or provider no longer match, so a stale proxy refuses to answer.
                    if (requested != server || requested != boundServer || proxy != provider) throw unavailable();
                    yield TreasuryData.get(requested).treasury.policy().marketTaxBasisPoints();
                }
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "Crown Ledger Markets TreasuryProvider";
                default -> throw new UnsupportedOperationException(method.getName());
            });
            // Fields are published before registering so that a callback made during
            // registerTreasury already passes the checks at the proxy's identity test.
            api = resolved;
            provider = instance;
            boundServer = server;
            try {
                invoke(register, instance);
            } catch (RuntimeException | LinkageError ex) {
                // Rollback leaves available() false. A rethrown LinkageError is wrapped by the
                // outer catch, while a RuntimeException passes out unchanged.
                api = null;
                provider = null;
                boundServer = null;
                throw ex;
            }
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IllegalStateException("gui.kingdomtreasury.markets_unavailable", ex);
        }
    }

    public static void stop() {
        // The thread is checked only while bound, so stop on a never-started bridge just clears
        // nulls.
        if (boundServer != null) requireThread(boundServer);
        Api current = api;
        Object capability = provider;
        try {
            // Unregisters only when the API reports treasuryAvailable as true; the finally block
            // clears all three fields even when unregistering throws.
            if (current != null && capability != null && (Boolean) invoke(current.available())) {
                invoke(current.unregister(), capability);
            }
        } finally {
            provider = null;
            api = null;
            boundServer = null;
        }
    }

    public static long balance(MinecraftServer server, Treasury.Currency currency) {
        Api current = requireApi(server);
        if (currency == null) throw unavailable();
        long amount = (Long) invoke(current.balance(), server, currency.name());
        // A reported balance outside 0 to IncomeLedger.MAX_AMOUNT is treated as a broken provider
        // rather than passed on.
        if (amount < 0 || amount > IncomeLedger.MAX_AMOUNT) throw unavailable();
        return amount;
    }

    public static long debit(MinecraftServer server, Treasury.Currency currency, long amount) {
        Api current = requireApi(server);
        // The amount must lie between 1 and IncomeLedger.MAX_AMOUNT; the proxy itself is passed as
        // the debiting provider.
        if (currency == null || amount < 1 || amount > IncomeLedger.MAX_AMOUNT) throw unavailable();
        return (Long) invoke(current.debit(), server, provider, currency.name(), amount);
    }
    private static Api requireApi(MinecraftServer server) {
        requireThread(server);
        if (!available() || boundServer != server) throw unavailable();
        return api;
    }

    private static void requireThread(MinecraftServer server) {
        if (server == null || !server.isSameThread()) throw unavailable();
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("gui.kingdomtreasury.markets_unavailable");
    }

    /**
     * Calls only static methods, since the target is null. A RuntimeException thrown by the target
     * is rethrown as is, while any other cause, including an Error, is wrapped with the
     * markets_unavailable key.
     */
    private static Object invoke(Method method, Object... arguments) {
        try {
            return method.invoke(null, arguments);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("gui.kingdomtreasury.markets_unavailable", cause);
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IllegalStateException("gui.kingdomtreasury.markets_unavailable", ex);
        }
    }

    /**
     * Resolved handles for unregisterTreasury, treasuryAvailable, taxBalance and treasuryDebit,
     * looked up once per start.
     */
    private record Api(Class<?> type, Class<?> providerType, Method unregister, Method available, Method balance, Method debit) {}
}
