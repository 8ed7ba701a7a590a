package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;

import pt.garsadex.block.BlockRegistry;
import pt.garsadex.data.TreasuryData;

/**
 * Starts the mod in the stand-in host on a world folder (run/world unless one is given): loads
 * the mod, starts the server, connects a player who uses a Crown Chest beside them, ticks, saves
 * the open board as board.png in the world folder and stops the server, which saves the treasury.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        // The world folder defaults to run/world; board.png and the treasury file are written
        // under it.
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        // The mod must load before the server is built, so its block, payloads and server
        // listeners are in place when the server starts.
        ModLoader.load();
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)), "Steve"));
        // Connects this player to the local client, so board replies reach a screen.
        PacketDistributor.connect(player);
        BlockPos chest = new BlockPos(2, 64, 0);
        server.executeBlocking(() -> {
            // The player must be placed in the world before the chest is used on their behalf.
            server.getPlayerList().placeNewPlayer(player);
            System.out.println("Treasury loaded; next payroll at " + TreasuryData.get(server).treasury.nextCycleAt());
            // Flag 3 updates neighbours and sends the change to clients.
            server.overworld().setBlock(chest, BlockRegistry.CROWN_CHEST.get().defaultBlockState(), 3);
            server.overworld().getBlockState(chest).useWithoutItem(server.overworld(), player, new BlockHitResult(chest));
        });
        Minecraft client = Minecraft.getInstance();
        // Twenty rounds give the server time to answer the use and the client time to open the
        // board from that reply.
        for (int tick = 0; tick < 20; tick++) {
            server.executeBlocking(() -> server.tickServer(() -> true));
            client.tick();
        }
        GuiGraphics graphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        client.screen.render(graphics, 0, 0, 0);
        Files.createDirectories(world);
        graphics.save(world.resolve("board.png"));
        System.out.println("Board open: " + client.screen.getTitle().getString() + "; saved " + world.resolve("board.png"));
        // Stopping fires the server-stopping event, which saves the treasury.
        server.stopServer();
        System.out.println("Server stopped; treasury saved in " + world.resolve("data/crown_ledger.dat"));
    }
}
