package pt.garsadex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;

import pt.garsadex.block.BlockRegistry;
import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.Treasury;
import pt.garsadex.network.Net;

/**
 * The stand-in host as the tests drive it: the mods load once per test class (surefire gives each
 * class a JVM of its own), each test starts a server on its own world folder, and one client plays
 * as the player who joined through {@link #client(String)}.
 */
public final class Game {
    public static final BlockPos CHEST = new BlockPos(2, 64, 0);
    /**
     * Mods load once per JVM, so the optional mods passed to later Games in the same class are
     * ignored.
     */
    private static boolean loaded;
    public final MinecraftServer server;
    public final Minecraft minecraft = Minecraft.getInstance();

    public Game(Path world, String... optionalMods) {
        if (!loaded) ModLoader.load(optionalMods);
        loaded = true;
        server = new MinecraftServer(world);
        server.start();
    }

    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        server.executeBlocking(() -> server.getPlayerList().placeNewPlayer(player));
        return player;
    }

    /** Joins the player whose client runs here. */
    public ServerPlayer client(String name) {
        ServerPlayer player = join(name);
        // Only this player gets the client connection, so only this player's board becomes the
        // open screen.
        PacketDistributor.connect(player);
        return player;
    }

    public <T> T call(Supplier<T> task) {
        // A one-element array carries the result out of the lambda; executeBlocking returns only
        // after the task has run, so the value is ready.
        Object[] result = new Object[1];
        server.executeBlocking(() -> result[0] = task.get());
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Runs /kingdomtreasury appoint as the source would, the server console when none is given. */
    public void appoint(String name, CommandSourceStack... source) {
        // The console source is used when none is given, so the command runs with full rights.
        server.executeBlocking(() -> server.getCommands().performPrefixedCommand(source.length > 0 ? source[0] : server.createCommandSourceStack(), "/kingdomtreasury appoint " + name));
    }

    public Treasury treasury() {
        return call(() -> TreasuryData.get(server).treasury);
    }

    public void give(ServerPlayer player, int emeralds) {
        // This replaces slot 0 rather than adding to it, so earlier emeralds there are lost.
        server.executeBlocking(() -> player.getInventory().items.set(0, new ItemStack(Items.EMERALD, emeralds)));
    }

    /** Places a Crown Chest beside the spawn and has the player use it. */
    public void openBoard(ServerPlayer player) {
        server.executeBlocking(() -> {
            // Flag 3 updates neighbours and sends the change to clients.
            server.overworld().setBlock(CHEST, BlockRegistry.CROWN_CHEST.get().defaultBlockState(), 3);
            server.overworld().getBlockState(CHEST).useWithoutItem(server.overworld(), player, new BlockHitResult(CHEST));
        });
        // One tick lets the server's reply open the screen.
        tick(1);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.executeBlocking(() -> server.tickServer(() -> true));
            minecraft.tick();
        }
    }

    public Screen screen() { return minecraft.screen; }

    public <T extends AbstractWidget> T widget(Class<T> type, String label) {
        return screen().children().stream().filter(type::isInstance).map(type::cast)
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + type.getSimpleName() + " labelled " + label));
    }

    /** Clicks the button as a player would, after the server's 50 ms repeat guard, and takes the reply. */
    public void press(String label) {
        // The 60 ms pause exceeds the server's 50 ms repeat guard, so back-to-back presses are not
        // dropped.
        pause();
        AbstractButton button = widget(AbstractButton.class, label);
        // One pixel inside the corner lands on the button itself.
        screen().mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        tick(1);
    }

    /** Sends an action from the client as the screen would, after the repeat guard, and takes the reply. */
    public void send(String action, JsonObject request) {
        pause();
        Net.send(action, request);
        tick(1);
    }

    private static void pause() {
        try {
            Thread.sleep(60);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
    }

    /** Clicks the field, clears it and types the text. */
    public void type(String label, String text) {
        EditBox field = widget(EditBox.class, label);
        screen().mouseClicked(field.getX() + 1, field.getY() + 1, 0);
        // A field that the click does not focus cannot be typed into, so the test fails here
        // rather than typing into nothing.
        if (!field.isFocused()) throw new AssertionError(label + " cannot be edited");
        field.setValue("");
        // Characters go through the screen one at a time, so the field's own input filter applies.
        for (char character : text.toCharArray()) screen().charTyped(character, 0);
    }

    /** The strings the open screen draws, one per line. */
    public String shown() {
        GuiGraphics graphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        screen().render(graphics, 0, 0, 0);
        // Strings appear in draw order.
        return String.join("\n", graphics.texts());
    }

    public String notice(ServerPlayer player) {
        // Only the latest chat line is returned, or "" if none has arrived.
        return player.chat.isEmpty() ? "" : player.chat.getLast().getString();
    }

    public void stop() {
        // The screen is closed before the server stops, so no board outlives its server.
        minecraft.setScreen(null);
        server.stopServer();
    }
}
