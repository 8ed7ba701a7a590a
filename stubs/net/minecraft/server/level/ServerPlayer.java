// Stand-in for Minecraft's server-side player: its server, game mode, connection state and the
// chat it receives.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** The chat lines this player has received, oldest first. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public void setGameMode(GameType mode) { gameMode = mode; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    @Override public void sendSystemMessage(Component message) { chat.add(message); }
    /**
     * Ignores actionBar and records the message as chat, where Minecraft shows it above the hotbar
     * when the flag is true.
     */
    public void displayClientMessage(Component message, boolean actionBar) { chat.add(message); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()));
    }
}
