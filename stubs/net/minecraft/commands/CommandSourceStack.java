// Stand-in for Minecraft's command source: who runs a command, at which permission level, and
// where its feedback goes (the player's chat, or the server log for the console).
package net.minecraft.commands;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public void sendFailure(Component message) {
        // The message is sent unstyled here, whereas Minecraft colours failures red.
        if (entity != null) entity.sendSystemMessage(message);
        else LOGGER.warn(message.getString());
    }
}
