// Stand-in for Realm Notifications' API, version 1: keeps each notice it accepts for its player,
// and accepts only while the host has loaded realmnotifications.
package pt.realmnotifications.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class NotificationsApi {
    public static final int VERSION = 1;
    private static final Map<UUID, List<Notification>> INBOX = new ConcurrentHashMap<>();

    private NotificationsApi() {}

    public record Notification(String kind, Component message) {}

    public static boolean send(ServerPlayer player, String kind, Component message) {
        if (!ModList.get().isLoaded("realmnotifications")) return false;
        INBOX.computeIfAbsent(player.getUUID(), ignored -> new CopyOnWriteArrayList<>()).add(new Notification(kind, message));
        return true;
    }

    /** The notices delivered to the player, oldest first. */
    public static List<Notification> inbox(UUID player) {
        return List.copyOf(INBOX.getOrDefault(player, List.of()));
    }
}
