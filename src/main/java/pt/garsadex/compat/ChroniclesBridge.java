/*
 * Reads and changes a player's character profile, which an optional mod stores as a player data
 * attachment, and reaches that mod's classes only through reflection. The public calls check that
 * they run on the server thread, resolve and cache the reflected handles on first use, and load
 * the profile. They then build a replacement through the profile's own with-methods. Each
 * replacement is checked for its class, its balance or progress limits and, for progress, its
 * unrelated components before setData stores it and a sync packet is sent. If the send fails, the
 * old profile is restored and resent. Every mismatch or reflective failure surfaces as an
 * IllegalStateException.
 */
package pt.garsadex.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

/** Reflective bridge to Chronicles RP 0.5.2 without a compile-time dependency. */
public final class ChroniclesBridge {
  private static final String MOD_ID = "cronicasrp";
  /** Maximum Chronicles RP balance in cents. */
  public static final long MAX_CENTS = 900_000_000_000_000_000L;
  /**
   * Both handle sets are built lazily and published through volatile fields. If resolution throws,
   * they stay null, so the next call retries it.
   */
  private static volatile Api resolved;
  private static volatile ProgressApi resolvedProgress;
  /**
   * Upper bounds for checkedProgress. MAX_MISSIONS must also equal the target's MAX_COUNTER field.
   */
  private static final int MAX_REPUTATION = 100;
  private static final int MAX_MISSIONS = 1_000_000;

  private ChroniclesBridge() {}

  /** Whether the optional integration target is present. */
  public static boolean loaded() {
    return ModList.get().isLoaded(MOD_ID);
  }

  /** Whether the player has created a Chronicles RP character. */
  public static boolean available(ServerPlayer player) {
    // Answers false when the mod is absent, whereas balance, reputation and the change calls throw
    // in that case through api().
    if (!loaded()) {
      return false;
    }
    requireServerThread(player);
    var api = api();
    // created() throws, rather than answering false, when the attachment holds an object of
    // another class.
    return created(api, player.getData(api.attachment()));
  }

  /** The character's public name, or the account name when it is unavailable. */
  public static String publicName(ServerPlayer player) {
    // Falls back to the account name when there is no character, when the name is blank or not a
    // String, or when the reflective name lookup fails.
    if (!available(player)) {
      return player.getGameProfile().getName();
    }
    try {
      var api = api();
      var profile = profile(api, player);
      var value = api.profileClass().getMethod("name").invoke(profile);
      return value instanceof String name && !name.isBlank()
          ? name
          : player.getGameProfile().getName();
    } catch (ReflectiveOperationException ignored) {
      return player.getGameProfile().getName();
    }
  }

  /** The character's digital balance in cents. */
  public static long balance(ServerPlayer player) {
    requireServerThread(player);
    var api = api();
    return readBalance(api, profile(api, player));
  }

  /** Remove cents only when the entire amount fits the digital balance. */
  public static void debit(ServerPlayer player, long cents) {
    change(player, cents, false);
  }

  /** Add cents only when the resulting balance stays within the limit. */
  public static void credit(ServerPlayer player, long cents) {
    change(player, cents, true);
  }

  /** Public RP reputation of the created character. */
  public static int reputation(ServerPlayer player) {
    requireServerThread(player);
    var api = api();
    var profile = profile(api, player);
    var progress = progressApi(api);
    // checkedProgress rejects a progress object of the wrong class, or one with out-of-range
    // counters, before its reputation is read.
    var rpProgress = checkedProgress(progress, invoke(progress.progress(), profile));
    return (int) invoke(progress.reputation(), rpProgress);
  }

  /** Grant reputation and completed-mission credit only after the complete profile fits. */
  public static void applyProgress(ServerPlayer player, int reputationPoints, int missions) {
    requireServerThread(player);
    // Negative grants are refused outright; positive grants are clamped rather than rejected.
    if (reputationPoints < 0 || missions < 0) {
      throw new IllegalStateException(
          "A reputa\u00e7\u00e3o e as miss\u00f5es atribu\u00eddas n\u00e3o podem ser negativas.");
    }
    var api = api();
    var profile = profile(api, player);
    var progressApi = progressApi(api);
    var progress = checkedProgress(progressApi, invoke(progressApi.progress(), profile));
    // This read only validates the stored balance, so an out-of-range balance aborts before
    // anything changes.
    readBalance(api, profile);
    int currentReputation = (int) invoke(progressApi.reputation(), progress);
    int currentMissions = (int) invoke(progressApi.missions(), progress);
    // Widened to long so that a grant near Integer.MAX_VALUE cannot overflow before the clamp. For
    // example, 95 current plus 10 points gives min(100, 105) = 100.
    int nextReputation = (int) Math.min(MAX_REPUTATION, (long) currentReputation + reputationPoints);
    // Clamped to the remaining headroom: with 999_990 missions done and 20 granted, only 10 are
    // added. checkedProgress already guarantees currentMissions <= MAX_MISSIONS, so the headroom
    // is never negative.
    int nextMissions = Math.min(MAX_MISSIONS - currentMissions, missions);
    // If both clamps leave everything as it was, for example reputation already at 100 with no
    // missions granted, nothing is stored and no sync is sent.
    if (nextReputation == currentReputation && nextMissions == 0) {
      return;
    }
    var nextProgress = progress;
    // Each with-method is called only when its value actually moves.
    if (nextReputation != currentReputation) {
      nextProgress = invoke(progressApi.withReputation(), nextProgress, nextReputation);
    }
    if (nextMissions > 0) {
      nextProgress = invoke(progressApi.completeMissions(), nextProgress, nextMissions);
    }
    // The result is checked against the bounds and then against the exact values computed above,
    // so any extra adjustment made by the target cancels the operation.
    checkedProgress(progressApi, nextProgress);
    if ((int) invoke(progressApi.reputation(), nextProgress) != nextReputation
        || (int) invoke(progressApi.missions(), nextProgress) != currentMissions + nextMissions) {
      throw new IllegalStateException(
          "O Chronicles RP devolveu progresso inv\u00e1lido; opera\u00e7\u00e3o cancelada.");
    }
    // Every progress component other than reputation and missions must come out equal to the
    // original.
    unchanged(progressApi.progressFields(), progress, nextProgress);
    var nextProfile = invoke(progressApi.withProgress(), profile, nextProgress);
    // The rebuilt profile must still be a created profile of the resolved class and must carry
    // exactly the new progress.
    if (!api.profileClass().isInstance(nextProfile)
        || !created(api, nextProfile)
        || !Objects.equals(invoke(progressApi.progress(), nextProfile), nextProgress)) {
      throw new IllegalStateException(
          "O Chronicles RP devolveu um perfil inv\u00e1lido; opera\u00e7\u00e3o cancelada.");
    }
    // Every profile component except progress must match the original, and the new profile's
    // balance is then range-checked.
    unchanged(progressApi.profileFields(), profile, nextProfile);
    readBalance(api, nextProfile);
    // This is the first write to the player's data; every failure above leaves the profile
    // untouched.
    player.setData(api.attachment(), nextProfile);
    try {
      // send is a static method, hence the null target. Its other arguments are the sync packet id
      // and an empty string.
      invoke(api.send(), null, player, api.sync(), "");
    } catch (RuntimeException | LinkageError error) {
      // Puts the original profile back and resends it. A failure during this recovery is attached
      // to the first error as suppressed, and the first error is rethrown wrapped.
      try {
        player.setData(api.attachment(), profile);
        invoke(api.send(), null, player, api.sync(), "");
      } catch (RuntimeException | LinkageError recovery) {
        error.addSuppressed(recovery);
      }
      throw new IllegalStateException(
          "N\u00e3o foi poss\u00edvel sincronizar o Chronicles RP; progresso reposto.",
          error);
    }
  }

  /**
   * Validates the class and both counters, then returns the same object so callers can wrap a
   * fetch in it.
   */
  private static Object checkedProgress(ProgressApi api, Object progress) {
    if (!api.progressClass().isInstance(progress)) {
      throw new IllegalStateException(
          "O progresso do Chronicles RP n\u00e3o \u00e9 compat\u00edvel.");
    }
    int reputation = (int) invoke(api.reputation(), progress);
    int missions = (int) invoke(api.missions(), progress);
    if (reputation < 0 || reputation > MAX_REPUTATION || missions < 0 || missions > MAX_MISSIONS) {
      throw new IllegalStateException(
          "O progresso do Chronicles RP est\u00e1 fora dos limites permitidos.");
    }
    return progress;
  }

  /**
   * Invokes each accessor on both records and compares the results with Objects.equals. An empty
   * accessor list always passes.
   */
  private static void unchanged(List<Method> accessors, Object before, Object after) {
    for (var accessor : accessors) {
      if (!Objects.equals(invoke(accessor, before), invoke(accessor, after))) {
        throw new IllegalStateException(
            "O Chronicles RP alteraria outros dados da personagem; opera\u00e7\u00e3o cancelada.");
      }
    }
  }

  /**
   * Shared body of debit and credit. The amount must be 1..MAX_CENTS cents, so zero, negative and
   * oversized amounts throw before the profile is read.
   */
  private static void change(ServerPlayer player, long cents, boolean credit) {
    requireServerThread(player);
    if (cents <= 0L || cents > MAX_CENTS) {
      throw new IllegalStateException(
          "O valor deve estar entre 0,01 \u20ac e o limite do Chronicles RP.");
    }
    var api = api();
    var before = profile(api, player);
    long current = readBalance(api, before);
    // A debit never goes below zero: with 500 cents held, debiting 501 throws.
    if (!credit && current < cents) {
      throw new IllegalStateException(
          "N\u00e3o tens saldo digital suficiente no Chronicles RP.");
    }
    // Written as a subtraction so the check itself cannot overflow; because current is already in
    // range, MAX_CENTS - current is never negative.
    if (credit && cents > MAX_CENTS - current) {
      throw new IllegalStateException(
          "O saldo digital ultrapassaria o limite do Chronicles RP.");
    }
    long next = credit ? current + cents : current - cents;
    var after = invoke(api.withBalance(), before, next);
    // withBalance must return a profile whose balance is exactly the computed value.
    if (!api.profileClass().isInstance(after) || readBalance(api, after) != next) {
      throw new IllegalStateException(
          "O Chronicles RP devolveu um saldo inv\u00e1lido; opera\u00e7\u00e3o cancelada.");
    }
    player.setData(api.attachment(), after);
    try {
      invoke(api.send(), null, player, api.sync(), "");
    } catch (RuntimeException | LinkageError error) {
      // The old profile is restored before the resend, and only a failure of that resend is
      // suppressed onto the original error.
      player.setData(api.attachment(), before);
      try {
        invoke(api.send(), null, player, api.sync(), "");
      } catch (RuntimeException | LinkageError recovery) {
        error.addSuppressed(recovery);
      }
      throw new IllegalStateException(
          "N\u00e3o foi poss\u00edvel sincronizar o Chronicles RP; saldo reposto.", error);
    }
  }

  /**
   * Every balance and progress call loads the profile here and requires a created character.
   */
  private static Object profile(Api api, ServerPlayer player) {
    var profile = player.getData(api.attachment());
    if (!created(api, profile)) {
      throw new IllegalStateException(
          "Cria primeiro a tua personagem no Chronicles RP.");
    }
    return profile;
  }

  /**
   * Throws when the stored object is not the resolved profile class; otherwise returns the
   * target's own created() flag.
   */
  private static boolean created(Api api, Object profile) {
    if (!api.profileClass().isInstance(profile)) {
      throw new IllegalStateException(
          "O perfil do Chronicles RP n\u00e3o \u00e9 compat\u00edvel.");
    }
    return (boolean) invoke(api.created(), profile);
  }

  private static long readBalance(Api api, Object profile) {
    long cents = (long) invoke(api.balance(), profile);
    if (cents < 0L || cents > MAX_CENTS) {
      throw new IllegalStateException(
          "O saldo do Chronicles RP est\u00e1 fora do limite permitido.");
    }
    return cents;
  }

  private static void requireServerThread(ServerPlayer player) {
    // Rejects a null player, a player with no server, and any thread other than the server's main
    // thread.
    if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
      throw new IllegalStateException(
          "A economia s\u00f3 pode ser usada na thread principal do servidor.");
    }
  }

  /**
   * Double-checked lazy initialisation: the volatile read avoids locking once the handles are
   * resolved, and the second null check inside the lock keeps two threads from both resolving.
   */
  private static Api api() {
    if (!loaded()) {
      throw new IllegalStateException(
          "O Chronicles RP n\u00e3o est\u00e1 instalado.");
    }
    var cached = resolved;
    if (cached != null) {
      return cached;
    }
    synchronized (ChroniclesBridge.class) {
      if (resolved == null) {
        resolved = resolve();
      }
      return resolved;
    }
  }

  private static Api resolve() {
    try {
      var loader = ChroniclesBridge.class.getClassLoader();
      // The classes are loaded and initialised through this class's loader; a missing class aborts
      // with a wrapped error.
      var profileClass = Class.forName("pt.cronicasrp.domain.CharacterProfile", true, loader);
      var modAttachments = Class.forName("pt.cronicasrp.ModAttachments", true, loader);
      var moneyClass = Class.forName("pt.cronicasrp.domain.Money", true, loader);
      var networkClass = Class.forName("pt.cronicasrp.network.ProfileNetwork", true, loader);
      var packetsClass = Class.forName("pt.cronicasrp.network.ProfilePackets", true, loader);

      // PROFILE must be a static Supplier that yields an AttachmentType; anything else counts as
      // an incompatible target.
      var attachmentSupplier = modAttachments.getField("PROFILE").get(null);
      if (!(attachmentSupplier instanceof Supplier<?> supplier)
          || !(supplier.get() instanceof AttachmentType<?> rawAttachment)) {
        throw new IllegalStateException(
            "A economia do Chronicles RP n\u00e3o \u00e9 compat\u00edvel com esta vers\u00e3o.");
      }
      if (moneyClass.getField("MAX_CENTS").getLong(null) != MAX_CENTS) {
        throw new IllegalStateException(
            "A economia do Chronicles RP n\u00e3o \u00e9 compat\u00edvel com esta vers\u00e3o.");
      }

      var created = profileClass.getMethod("created");
      var balance = profileClass.getMethod("balance");
      var withBalance = profileClass.getMethod("withBalance", long.class);
      var send = networkClass.getMethod("send", ServerPlayer.class, int.class, String.class);
      // Return types are checked up front, so later casts of invoke results to boolean, long or
      // the profile class match them.
      if (created.getReturnType() != boolean.class
          || balance.getReturnType() != long.class
          || withBalance.getReturnType() != profileClass
          || send.getReturnType() != void.class) {
        throw new IllegalStateException(
            "A API do Chronicles RP n\u00e3o \u00e9 compat\u00edvel com esta vers\u00e3o.");
      }
      int sync = packetsClass.getField("SYNC").getInt(null);
      // The unchecked cast lets getData and setData handle profiles as plain Object.
      @SuppressWarnings("unchecked")
      var attachment = (AttachmentType<Object>) rawAttachment;
      return new Api(attachment, profileClass, created, balance, withBalance, send, sync);
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException(
          "N\u00e3o foi poss\u00edvel preparar a integra\u00e7\u00e3o com o Chronicles RP 0.5.2.",
          error);
    }
  }

  /**
   * Cached the same way as api(). The Api argument is used only by the call that actually resolves
   * the handles.
   */
  private static ProgressApi progressApi(Api api) {
    var cached = resolvedProgress;
    if (cached != null) {
      return cached;
    }
    synchronized (ChroniclesBridge.class) {
      if (resolvedProgress == null) {
        resolvedProgress = resolveProgress(api);
      }
      return resolvedProgress;
    }
  }

  private static ProgressApi resolveProgress(Api api) {
    try {
      var progressClass =
          Class.forName(
              "pt.cronicasrp.domain.RpProgress", true, ChroniclesBridge.class.getClassLoader());
      var progress = api.profileClass().getMethod("progress");
      var withProgress = api.profileClass().getMethod("withProgress", progressClass);
      var reputation = progressClass.getMethod("reputation");
      var missions = progressClass.getMethod("missions");
      var withReputation = progressClass.getMethod("withReputation", int.class);
      var completeMissions = progressClass.getMethod("completeMissions", int.class);
      // MAX_COUNTER is also pinned to MAX_MISSIONS, so the mission clamp matches the target's own
      // cap.
      if (progress.getReturnType() != progressClass
          || withProgress.getReturnType() != api.profileClass()
          || reputation.getReturnType() != int.class
          || missions.getReturnType() != int.class
          || withReputation.getReturnType() != progressClass
          || completeMissions.getReturnType() != progressClass
          || progressClass.getField("MAX_COUNTER").getInt(null) != MAX_MISSIONS) {
        throw new IllegalStateException(
            "A API de progresso do Chronicles RP n\u00e3o \u00e9 compat\u00edvel com esta vers\u00e3o.");
      }
      // The last two lists are the accessors applyProgress compares: every profile component
      // except progress, and every progress component except reputation and missions.
      return new ProgressApi(
          progressClass,
          progress,
          withProgress,
          reputation,
          missions,
          withReputation,
          completeMissions,
          stableRecordFields(api.profileClass(), "progress"),
          stableRecordFields(progressClass, "reputation", "missions"));
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException(
          "N\u00e3o foi poss\u00edvel preparar o progresso do Chronicles RP 0.5.2.",
          error);
    }
  }

  /**
   * Requires a record class and returns the accessors of the components not named, in declaration
   * order, as an unmodifiable list.
   */
  private static List<Method> stableRecordFields(
      Class<?> recordClass, String... changedComponents) {
    if (!recordClass.isRecord()) {
      throw new IllegalStateException(
          "Os dados do Chronicles RP n\u00e3o s\u00e3o compat\u00edveis com esta vers\u00e3o.");
    }
    var fields = new ArrayList<Method>();
    var changed = List.of(changedComponents);
    for (var component : recordClass.getRecordComponents()) {
      if (!changed.contains(component.getName())) {
        fields.add(component.getAccessor());
      }
    }
    return List.copyOf(fields);
  }

  private static Object invoke(Method method, Object target, Object... args) {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException error) {
      // Makes the target's own exception the cause and keeps the method name in the message; other
      // reflective failures get a generic message.
      var cause = error.getCause() == null ? error : error.getCause();
      throw new IllegalStateException(
          "Falhou a opera\u00e7\u00e3o no Chronicles RP: " + method.getName(),
          cause);
    } catch (ReflectiveOperationException | LinkageError error) {
      throw new IllegalStateException(
          "A integra\u00e7\u00e3o com o Chronicles RP est\u00e1 indispon\u00edvel.",
          error);
    }
  }

  private record Api(
      AttachmentType<Object> attachment,
      Class<?> profileClass,
      Method created,
      Method balance,
      Method withBalance,
      Method send,
      int sync) {}

  private record ProgressApi(
      Class<?> progressClass,
      Method progress,
      Method withProgress,
      Method reputation,
      Method missions,
      Method withReputation,
      Method completeMissions,
      List<Method> profileFields,
      List<Method> progressFields) {}
}
