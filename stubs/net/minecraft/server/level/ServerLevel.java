// Stand-in for Minecraft's server level: its saved data, and chunks loaded within view distance
// of the players in it.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private static final int VIEW_DISTANCE = 10;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    /**
     * Treats a chunk as loaded only within ten chunks of a player in this level, leaving out
     * forced chunks and the configured view distance that Minecraft uses.
     */
    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return players().stream().anyMatch(player -> Math.abs((player.blockPosition().getX() >> 4) - (pos.getX() >> 4)) <= VIEW_DISTANCE
                && Math.abs((player.blockPosition().getZ() >> 4) - (pos.getZ() >> 4)) <= VIEW_DISTANCE);
    }
}
