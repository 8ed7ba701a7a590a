/*
 * Runs a fresh game for each test with the client Alex holding 10 emeralds and the board open, and
 * checks the server's answers to raw action requests, the emerald wallet's counting, spending and
 * filling of inventory slots, and the size limits of the action and snapshot packet codecs. Most
 * checks go through reply, which reads the screen one tick after sending. Wallet checks read the
 * balance through game.call, and stop runs after every test.
 */
package pt.garsadex.service;

import static org.junit.jupiter.api.Assertions.*;
import static pt.garsadex.domain.Treasury.Currency.EMERALD;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import pt.garsadex.Game;
import pt.garsadex.compat.WalletBridge;
import pt.garsadex.domain.Policy;
import pt.garsadex.network.CrownPackets.Action;
import pt.garsadex.network.CrownPackets.Snapshot;

/** The rules under the board's jobs: request handling, the emerald wallet and the packet limits. */
class ServiceRulesTest {
    /**
     * JUnit gives each test its own temporary folder, which is passed to Game as the world
     * location.
     */
    @TempDir Path world;
    Game game;
    ServerPlayer alex;

    @BeforeEach
    void start() {
        game = new Game(world);
        alex = game.client("Alex");
        // Every wallet number below starts from these 10 emeralds.
        game.give(alex, 10);
        game.openBoard(alex);
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private long wallet(ServerPlayer player) {
        return game.call(() -> WalletBridge.balance(player, EMERALD));
    }

    /** Clears the screen's notice by switching tab, which also outwaits the repeat guard. */
    private void clear() {
        game.press(game.widget(AbstractButton.class, "Overview").active ? "Overview" : "History");
    }

    /** Sends the raw request text as the client's connection does and returns what the screen shows. */
    private String reply(String operation, String json) {
        clear();
        PacketDistributor.sendToServer(new Action(operation, json));
        game.tick(1);
        return game.shown();
    }

    @Test
    void malformedRequestsAndFractionsAreRefusedAndRunNothing() {
        // In order: cut-off JSON, an array instead of an object, an unknown operation, a
        // fractional amount, an amount above the largest long (about 9.22e18), and an unknown
        // currency.
        String[][] requests = {{"donate", "{\"amount\":"}, {"donate", "[4]"}, {"steal", "{\"amount\":4}"},
                {"donate", "{\"amount\":1.5}"}, {"donate", "{\"amount\":1e19}"}, {"donate", "{\"amount\":4,\"currency\":\"GOLD\"}"}};
        for (String[] request : requests)
            assertTrue(reply(request[0], request[1]).contains("Invalid request."), request[1]);
        // None of the six refusals took an emerald.
        assertEquals(10, wallet(alex));
        // A quoted whole number is accepted as an amount: 10 - 4 leaves 6.
        assertTrue(reply("donate", "{\"amount\":\"4\"}").contains("Donation received."));
        assertEquals(6, wallet(alex));
    }

    @Test
    void textsAndPayloadsPastTheirLimitsAreRefused() {
        // A 64-character title passes validation and fails only on rights, while 65 is invalid, so
        // the title limit is 64.
        assertTrue(reply("publish", "{\"title\":\"" + "t".repeat(64) + "\"}").contains("You do not manage the treasury."));
        assertTrue(reply("publish", "{\"title\":\"" + "t".repeat(65) + "\"}").contains("Invalid request."));
        assertTrue(reply("publish", "{\"title\":\"Tax\u00a7\"}").contains("Invalid request."));

        String start = "{\"amount\":1,\"pad\":\"";
        // The prefix is 19 characters, so 8192 - 19 - 2 = 8171 x's plus the closing quote and
        // brace make exactly 8192.
        String fits = start + "x".repeat(8192 - start.length() - 2) + "\"}";
        assertTrue(reply("donate", fits).contains("Donation received."));
        clear();
        // One more space gives 8193 characters, which the Action codec refuses to encode, so the
        // server-side check is reached by calling CrownService.action directly.
        game.server.executeBlocking(() -> CrownService.action(alex, "donate", fits + " "));
        game.tick(1);
        assertTrue(game.shown().contains("Invalid request."));
        // Only the first donation of 1 went through: 10 - 1 = 9.
        assertEquals(9, wallet(alex));
    }

    @Test
    void theRepeatGuardHoldsEachPlayersNextRequestOfAnyKindForFiftyMilliseconds() {
        ServerPlayer bea = game.join("Bea");
        game.give(bea, 10);
        game.openBoard(bea);
        // The three calls run back to back in one server task, so Alex's snapshot holds his
        // donation back while Bea's first request goes through.
        game.server.executeBlocking(() -> {
            CrownService.action(alex, "snapshot", "{}");
            CrownService.action(alex, "donate", "{\"amount\":1}");
            CrownService.action(bea, "donate", "{\"amount\":1}");
        });
        assertEquals(10, wallet(alex));
        assertEquals(9, wallet(bea));
    }

    @Test
    void theReplyCarriesTheRefusalsKeyAndNeverRawText() {
        game.appoint("Alex");
        assertTrue(reply("donate", "{\"amount\":0}").contains("Invalid amount."));
        assertTrue(reply("policy", "{\"currency\":\"CHRONICLES\"}").contains("A Chronicles profile is required."));
        // Unlike a donation amount, a quoted number is refused here.
        assertTrue(reply("policy", "{\"marketTaxBasisPoints\":\"200\"}").contains("Invalid request."));
        String refused = reply("policy", "{\"taxMode\":\"BOGUS\"}");
        assertTrue(refused.contains("Invalid request."));
        // The refusal must not echo the client's value.
        assertFalse(refused.contains("BOGUS"));
        // No refused request changed the stored policy.
        assertEquals(Policy.DEFAULT, game.treasury().policy());

        assertTrue(reply("policy", "{\"marketTaxBasisPoints\":200}").contains("Policy saved."));
        // 200 basis points is a 2% market tax.
        assertEquals(new Policy(0, Policy.TaxMode.PERCENTAGE, 0, 0, 0, 168, 10, EMERALD, 1, 3, 200), game.treasury().policy());
    }

    @Test
    void theWalletSpendsAndFillsOnlyPlainEmeraldsAcrossStacks() {
        // Every slot first gets a renamed stack of 10 emeralds, which the wallet must not touch;
        // slots 0 to 2 then hold 5, nothing and 60.
        ItemStack renamed = new ItemStack(Items.EMERALD, 10);
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Heirloom"));
        game.server.executeBlocking(() -> {
            List<ItemStack> items = alex.getInventory().items;
            items.replaceAll(slot -> renamed.copy());
            items.set(0, new ItemStack(Items.EMERALD, 5));
            items.set(1, ItemStack.EMPTY);
            items.set(2, new ItemStack(Items.EMERALD, 60));
        });
        // Only plain stacks count: 5 + 60 = 65.
        assertEquals(65, wallet(alex));
        // Room is 64 - 5 = 59 in slot 0, 64 in the empty slot 1 and 64 - 60 = 4 in slot 2.
        assertEquals(59 + 64 + 4, game.call(() -> WalletBridge.capacity(alex, EMERALD)));

        game.server.executeBlocking(() -> WalletBridge.debit(alex, EMERALD, 7));
        // The debit of 7 empties slot 0 (5) and takes the other 2 from slot 2.
        assertEquals(List.of(0, 0, 58, 10), counts());
        assertEquals("gui.kingdomtreasury.insufficient_money", assertThrows(IllegalStateException.class,
                () -> game.server.executeBlocking(() -> WalletBridge.debit(alex, EMERALD, 59))).getMessage());
        game.server.executeBlocking(() -> WalletBridge.credit(alex, EMERALD, 10));
        // Credit tops up slot 2 with 6 first, then puts 4 in the first empty slot, slot 0.
        assertEquals(List.of(4, 0, 64, 10), counts());
        assertEquals("gui.kingdomtreasury.wallet_full", assertThrows(IllegalStateException.class,
                () -> game.server.executeBlocking(() -> WalletBridge.credit(alex, EMERALD, 60 + 64 + 1))).getMessage());
        // The refused credit left every slot as it was.
        assertEquals(List.of(4, 0, 64, 10), counts());
        // The 33 renamed stacks from slot 3 on still hold 10 each.
        assertEquals(33 * 10, game.call(() -> alex.getInventory().items.stream().skip(3).mapToInt(ItemStack::getCount).sum()));
    }

    private List<Integer> counts() {
        return game.call(() -> alex.getInventory().items.stream().limit(4).map(ItemStack::getCount).toList());
    }

    @Test
    void packetCodecsRefuseTextsPastTheirLimits() {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        // 24 characters of operation and 8192 of JSON are the largest an Action may carry.
        Action longest = new Action("o".repeat(24), "j".repeat(8192));
        Action.CODEC.encode(buffer, longest);
        assertEquals(longest, Action.CODEC.decode(buffer));
        // The snapshot limit is 196,608 = 3 × 65,536 characters.
        Snapshot.CODEC.encode(buffer, new Snapshot("s".repeat(196_608)));
        assertEquals(196_608, Snapshot.CODEC.decode(buffer).json().length());

        assertThrows(IllegalArgumentException.class, () -> Action.CODEC.encode(new RegistryFriendlyByteBuf(), new Action("o".repeat(25), "{}")));
        assertThrows(IllegalArgumentException.class, () -> Action.CODEC.encode(new RegistryFriendlyByteBuf(), new Action("donate", "j".repeat(8193))));
        assertThrows(IllegalArgumentException.class, () -> Snapshot.CODEC.encode(new RegistryFriendlyByteBuf(), new Snapshot("s".repeat(196_609))));
        // The oversize operation is written with a 25-character limit, to show that decode checks
        // the 24 limit too, not only encode.
        RegistryFriendlyByteBuf forged = new RegistryFriendlyByteBuf().writeUtf("o".repeat(25), 25).writeUtf("{}", 2);
        assertThrows(IllegalStateException.class, () -> Action.CODEC.decode(forged));
    }
}
