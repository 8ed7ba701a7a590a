/*
 * Reads the current governor from the council mod with id "realmcouncil" by reflection. It walks
 * CouncilData.get(server).state.mandate and reads the mandate's playerId, claimedAt, beginsAt,
 * endsAt and name fields. It returns null when the mod is absent, there is no mandate, or the
 * mandate is not active at the given time. A malformed data shape throws realm_unavailable.
 */
package pt.garsadex.compat;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/** Reflective read adapter for Realm Council's live mandate; it only reads council state. */
public final class RealmBridge {
    public record Governor(UUID id, String name) {}

    private RealmBridge() {}

    public static boolean loaded() {
        return ModList.get().isLoaded("realmcouncil");
    }

    /**
     * The window is half-open, and claimedAt must be positive and not after now. With beginsAt 100
     * and endsAt 200, now 199 yields a governor and now 200 yields null.
     */
    public static Governor governor(MinecraftServer server, long now) {
        if (server == null || !server.isSameThread()) throw new IllegalStateException("gui.kingdomtreasury.invalid_request");
        if (!loaded()) return null;
        try {
            Class<?> dataType = Class.forName("pt.realmcouncil.CouncilData", true, RealmBridge.class.getClassLoader());
            Object data = dataType.getMethod("get", MinecraftServer.class).invoke(null, server);
            Object state = dataType.getField("state").get(data);
            // A missing state counts as broken data, unlike a missing mandate, which means no
            // governor.
            if (state == null) throw new IllegalStateException("gui.kingdomtreasury.realm_unavailable");
            Object mandate = state.getClass().getField("mandate").get(state);
            if (mandate == null) return null;
            Class<?> type = mandate.getClass();
            Object rawId = type.getField("playerId").get(mandate);
            long claimedAt = type.getField("claimedAt").getLong(mandate);
            long beginsAt = type.getField("beginsAt").getLong(mandate);
            long endsAt = type.getField("endsAt").getLong(mandate);
            if (!(rawId instanceof UUID id)) throw new IllegalStateException("gui.kingdomtreasury.realm_unavailable");
            if (claimedAt <= 0 || claimedAt > now || beginsAt > now || now >= endsAt || beginsAt >= endsAt) return null;
            Object name = type.getField("name").get(mandate);
            // Any name that is not a String, including null, falls back to the UUID text.
            return new Governor(id, name instanceof String text ? text : id.toString());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            Throwable cause = ex instanceof InvocationTargetException invocation ? invocation.getCause() : ex;
            throw new IllegalStateException("gui.kingdomtreasury.realm_unavailable", cause);
        }
    }
}
