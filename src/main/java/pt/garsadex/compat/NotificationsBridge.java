package pt.garsadex.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Reflectively offers player alerts to Realm Notifications without depending on its classes. */
public final class NotificationsBridge {
    private NotificationsBridge() {}

    /** Returns whether Realm Notifications accepted a personal delivery. */
    public static boolean send(ServerPlayer player, String kind, Component message) {
        // Returns false without trying when off the server thread, so callers can fall back.
        if (player == null || player.getServer() == null || !player.getServer().isSameThread() || message == null) return false;
        try {
            Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
            // Any version other than 1 is treated as not installed.
            if (api.getField("VERSION").getInt(null) != 1) return false;
            return Boolean.TRUE.equals(api.getMethod("send", ServerPlayer.class, String.class, Component.class)
                    .invoke(null, player, kind, message));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** Falls back to a system chat message when Realm Notifications does not accept the delivery. */
    public static void notify(ServerPlayer player, String kind, Component message) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread() || message == null) return;
        // The chat message is sent only when the notification mod did not accept the delivery, so
        // the player never gets both.
        if (send(player, kind, message)) return;
        try {
            player.sendSystemMessage(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Notifications are best-effort.
        }
    }
}
