/*
 * Registers a dynamic-proxy treasury provider with an optional contracts mod and forwards treasury
 * and contract operations to that mod's static API through reflection. start binds once, on the
 * server thread. stop unregisters the provider and clears the binding even when unregistering
 * fails. The forwarding calls throw while nothing is bound. The proxy answers the target's policy
 * queries from the saved treasury data and leaves management rights to CrownService. Runtime
 * exceptions from the target pass through unchanged, and other failures are wrapped under one
 * fixed message key.
 */
package pt.garsadex.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.Treasury;
import pt.garsadex.service.CrownService;

/** Reflective bridge to Contracts versions that expose treasury API v2. */
public final class ContractsBridge {
  /**
   * Set together by start and cleared together by stop; available() requires both to be set.
   */
  private static Api api;
  private static Object provider;

  private ContractsBridge() {}

  /** Whether the optional Contracts target is present. */
  public static boolean loaded() {
    return ModList.get().isLoaded("contracts");
  }

  /** Whether the treasury provider is registered with Contracts. */
  public static boolean available() {
    return api != null && provider != null;
  }

  /** Vincula a tesouraria do servidor ao Contracts. */
  public static void start(MinecraftServer server) {
    if (!loaded()) {
      return;
    }
    // Binding off the server thread is refused, and a second start on a bound bridge returns
    // early.
    if (!server.isSameThread()) {
      throw new IllegalStateException("gui.kingdomtreasury.invalid_request");
    }
    if (available()) {
      return;
    }
    try {
      var loader = ContractsBridge.class.getClassLoader();
      var contractsApi = Class.forName("pt.contracts.api.ContractsApi", true, loader);
      var providerType =
          Class.forName("pt.contracts.api.ContractsApi$TreasuryProvider", true, loader);
      var policyType = Class.forName("pt.contracts.api.ContractsApi$Policy", true, loader);
      // Targets that report an API version below 2 are refused before any proxy is built.
      if (contractsApi.getField("API_VERSION").getInt(null) < 2) {
        throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable");
      }
      var policyConstructor =
          policyType.getConstructor(int.class, int.class, int.class, int.class);
      // The proxy implements only the provider interface and dispatches by method name; any method
      // not listed throws UnsupportedOperationException.
      var instance =
          Proxy.newProxyInstance(
              loader,
              new Class<?>[] {providerType},
              (target, method, arguments) ->
                  switch (method.getName()) {
                    case "policy" ->
                        {
                          // The policy is read from the server's treasury data on every query, so
                          // policy edits apply without registering again.
                          var policy =
                              TreasuryData.get((MinecraftServer) arguments[0])
                                  .treasury.policy();
                          yield policyConstructor.newInstance(
                              policy.minimumReputation(),
                              policy.contractTaxBasisPoints(),
                              policy.reputationPerPublicContract(),
                              policy.dailyReputationLimit());
                        }
                    case "mayManage" ->
                        CrownService.mayManage((ServerPlayer) arguments[0]);
                    // The Object methods use identity, so a proxy equals only itself.
                    case "equals" -> target == arguments[0];
                    case "hashCode" -> System.identityHashCode(target);
                    case "toString" -> "Crown Ledger TreasuryProvider";
                    default -> throw new UnsupportedOperationException(method.getName());
                  });
      var resolvedApi = new Api(contractsApi, providerType);
      var register = contractsApi.getMethod("registerTreasury", providerType);
      invoke(register, null, instance);
      // The fields are set only after registerTreasury returns, so a failed registration leaves
      // the bridge unbound and a later start can try again.
      api = resolvedApi;
      provider = instance;
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException(
          "gui.kingdomtreasury.contracts_unavailable", error);
    }
  }

  /** Desvincula a tesouraria do servidor. */
  public static void stop() {
    if (!available()) {
      return;
    }
    try {
      call("unregisterTreasury", new Class<?>[] {api.providerType}, provider);
    } finally {
      provider = null;
      api = null;
    }
  }

  /** Devolve o saldo de uma moeda. */
  public static long balance(MinecraftServer server, Treasury.Currency currency) {
    // The currency is passed by its enum name; call() throws when the bridge is not bound.
    return (long) call("kingdomBalance", new Class<?>[] {MinecraftServer.class, String.class}, server, currency.name());
  }

  /** Credita recursos na tesouraria através do Contracts. */
  public static void credit(MinecraftServer server, Treasury.Currency currency, long amount) {
    var bound = requireApi();
    // The provider proxy itself is passed along with the amount.
    call("treasuryCredit", new Class<?>[] {MinecraftServer.class, bound.providerType, String.class, long.class}, server, provider, currency.name(), amount);
  }

  /** Retira recursos da tesouraria através do Contracts. */
  public static long debit(MinecraftServer server, Treasury.Currency currency, long amount) {
    var bound = requireApi();
    return (long) call("treasuryDebit", new Class<?>[] {MinecraftServer.class, bound.providerType, String.class, long.class}, server, provider, currency.name(), amount);
  }

  /** Publica um contrato público em nome do reino. */
  public static UUID publish(
      ServerPlayer manager, String title, String item, int quantity, long reward) {
    var contract =
        call(
            "publishPublic",
            new Class<?>[] {ServerPlayer.class, String.class, String.class, int.class, long.class},
            manager,
            title,
            item,
            quantity,
            reward);
    // The contract that comes back is read only through its id accessor.
    return (UUID) accessor(contract, "id");
  }

  /** Cancela um pedido público criado em nome do reino. */
  public static void cancel(ServerPlayer manager, UUID contract) {
    call("cancelPublic", new Class<?>[] {ServerPlayer.class, UUID.class}, manager, contract);
  }

  /** Collect rewards due to Kingdom Treasury public contracts. */
  public static int collect(ServerPlayer manager) {
    return (int) call("collectKingdom", new Class<?>[] {ServerPlayer.class}, manager);
  }

  /** Up to 16 open kingdom contracts, in reverse of the order Contracts returns them. */
  public static List<Map<String, Object>> contracts(MinecraftServer server) {
    // Only OPEN contracts are kept, each copied into an insertion-ordered map of nine accessor
    // values. The list is then reversed and cut to 16, so from open contracts c1..c20 the result
    // runs from c20 down to c5.
    var values = (List<?>) call("kingdomContracts", new Class<?>[] {MinecraftServer.class}, server);
    var result = new ArrayList<Map<String, Object>>();
    for (var value : values) {
      if (!"OPEN".equals(accessor(value, "status").toString())) {
        continue;
      }
      var data = new LinkedHashMap<String, Object>();
      for (var key : List.of("id", "title", "item", "quantity", "reward", "currency", "tax", "netReward", "status")) {
        data.put(key, accessor(value, key));
      }
      result.add(data);
    }
    Collections.reverse(result);
    // toList returns an unmodifiable list.
    return result.stream().limit(16).toList();
  }

  /**
   * Looks the accessor up on the value's runtime class, so it works with any object that has a
   * public method of that name.
   */
  private static Object accessor(Object value, String name) {
    try {
      return invoke(value.getClass().getMethod(name), value);
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable", error);
    }
  }

  private static Api requireApi() {
    if (!available()) {
      throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable");
    }
    return api;
  }

  /**
   * Looks up the named static method on the bound API class on every call, using the exact
   * parameter types given.
   */
  private static Object call(String name, Class<?>[] parameterTypes, Object... arguments) {
    var bound = requireApi();
    try {
      return invoke(
          bound.type.getMethod(name, parameterTypes), null, arguments);
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable", error);
    }
  }

  /**
   * Runtime exceptions thrown by the target are rethrown as they are, keeping their own messages.
   * Checked causes and reflective failures become an IllegalStateException with the generic key.
   */
  private static Object invoke(Method method, Object target, Object... arguments) {
    try {
      return method.invoke(target, arguments);
    } catch (InvocationTargetException error) {
      var cause = error.getCause();
      if (cause instanceof RuntimeException runtime) {
        throw runtime;
      }
      throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable", cause);
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable", error);
    }
  }

  private record Api(Class<?> type, Class<?> providerType) {}
}
