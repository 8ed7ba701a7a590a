// Stand-in for Minecraft's server: one server thread that runs every task and tick, a tick
// counter, the player list, the commands and an overworld whose saved data lives in the world
// folder. Starting loads the overworld and posts the command and start events; stopping posts
// the stopping event, disconnects everyone and saves the dirty data.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ExecutorService executor;
    private volatile Thread serverThread;
    private ServerLevel overworld;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        executor = Executors.newSingleThreadExecutor(task -> serverThread = new Thread(task, "Server thread"));
    }

    public void start() {
        executeBlocking(() -> {
            overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(getWorldPath(LevelResource.ROOT).resolve("data"), null));
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        });
    }

    /**
     * Ignores hasTimeLeft, counts the tick and posts only ServerTickEvent.Post, while NeoForge's
     * server also posts ServerTickEvent.Pre and ticks the levels.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        if (!isSameThread()) throw new IllegalStateException("Ticking off the server thread");
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stopServer() {
        try {
            executeBlocking(() -> {
                NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
                for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
                // Saves only the overworld's saved data, while Minecraft's server also saves
                // chunks, player data and every other dimension.
                overworld.getDataStorage().save();
            });
        } finally {
            executor.shutdown();
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, executor);
    }

    /** Runs the task on the server thread and waits for it, rethrowing what it threw. */
    public void executeBlocking(Runnable task) {
        if (isSameThread()) {
            task.run();
            return;
        }
        try {
            submit(() -> { task.run(); return null; }).join();
        } catch (CompletionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw failure;
        }
    }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }
    public Commands getCommands() { return commands; }

    /** The console's command source, at the highest permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /**
     * Gives operators level 4 and everyone else 0, where Minecraft takes each operator's own level
     * from the ops list.
     */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }
}
