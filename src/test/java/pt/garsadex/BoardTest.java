/*
 * Drives each board job through the client screen, with an optional wallet mod absent, so the
 * currency is emeralds held in the inventory. Each test starts a fresh server on a temporary world
 * with one client player and stops it afterwards. Setup that the screen cannot do is run on the
 * server thread through executeBlocking or call, and the tests then check the rendered text, the
 * treasury history and the chat notices.
 */
package pt.garsadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.garsadex.compat.WalletBridge;
import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;
import pt.garsadex.service.CrownService;

/** Each job of the board, through the screen's own buttons and fields. */
class BoardTest {
    @TempDir Path world;
    Game game;
    ServerPlayer alex;

    @BeforeEach
    void start() {
        game = new Game(world);
        alex = game.client("Alex");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * The balance is read on the server thread so that it does not race a tick.
     */
    private long wallet(ServerPlayer player) {
        return game.call(() -> WalletBridge.balance(player, Treasury.Currency.EMERALD));
    }

    @Test
    void refreshesByButtonAndByItselfAndGivesUpAfterFiveSeconds() throws InterruptedException {
        ServerPlayer bea = game.join("Bea");
        game.openBoard(alex);
        assertTrue(game.shown().contains("0 emeralds"));
        game.give(bea, 10);
        game.server.executeBlocking(() -> CrownService.donate(bea, 3, Treasury.Currency.EMERALD));
        game.press("Refresh");
        assertTrue(game.shown().contains("3 emeralds"));

        game.server.executeBlocking(() -> CrownService.donate(bea, 2, Treasury.Currency.EMERALD));
        // No button is pressed here: the board's own periodic refresh brings the total from 3 to 5
        // within 100 ticks.
        game.tick(100);
        assertTrue(game.shown().contains("5 emeralds"));

        // With the client player removed from the player list, the server sends no reply, so the
        // refresh stays pending.
        game.server.executeBlocking(() -> game.server.getPlayerList().remove(alex));
        game.press("Refresh");
        assertTrue(game.shown().contains("Waiting for the server..."));
        // The five-second timeout is measured in wall time, not ticks, so the test sleeps and then
        // ticks once to let the client notice.
        Thread.sleep(5_000);
        game.tick(1);
        assertTrue(game.shown().contains("The server did not respond."));
    }

    @Test
    void donatesFromTheWalletAndRefusesBadAmounts() {
        ServerPlayer bea = game.join("Bea");
        // The second player is made manager so that the donation notice to the manager can be
        // checked at the end of the test.
        game.appoint("Bea");
        game.give(alex, 10);
        game.openBoard(alex);
        game.press("Contribute");
        // An empty amount is refused before any money moves, and the wallet stays at 10.
        game.type("Amount", "");
        game.press("Donate");
        assertTrue(game.shown().contains("Invalid amount."));
        assertEquals(10, wallet(alex));

        game.type("Amount", "4");
        game.press("Donate");
        assertTrue(game.shown().contains("Donation received."));
        assertEquals(6, wallet(alex));
        assertEquals(4, game.treasury().balance(Treasury.Currency.EMERALD));
        assertEquals(Treasury.Kind.DEPOSIT, game.treasury().history().getFirst().kind());
        assertEquals("You donated 4 emeralds to the treasury.", game.notice(alex));
        assertEquals("The treasury received a donation of 4 emeralds.", game.notice(bea));

        // 7 is more than the 6 emeralds left, so the donation is refused and the wallet is
        // unchanged.
        game.type("Amount", "7");
        game.press("Donate");
        assertTrue(game.shown().contains("Not enough money in your wallet."));
        assertEquals(6, wallet(alex));
    }

    @Test
    void claimsSalaryAsFarAsTheWalletHasRoom() {
        game.server.executeBlocking(() -> {
            Treasury treasury = TreasuryData.get(game.server).treasury;
            // The salary is 5 emeralds per 168-hour period, and one active minute qualifies a
            // player for it.
            treasury.setPolicy(new Policy(0, Policy.TaxMode.PERCENTAGE, 0, 0, 5, 168, 1, Treasury.Currency.EMERALD, 1, 3), null, 1);
            treasury.addFunds(Treasury.Currency.EMERALD, 5, Treasury.Kind.DEPOSIT, null, "Donation", 1);
            // One minute at the start of the period meets the one-minute requirement, so the cycle
            // below owes the player 5 emeralds.
            treasury.recordActivity(alex.getUUID(), "Alex", 1, treasury.periodStartedAt());
            treasury.cycle(treasury.nextCycleAt());
            // 36 slots are filled, slot 0 with 62 and the rest with 64, which leaves room for only
            // 2 emeralds. The claim then pays 2 (62 to 64) and leaves 3 of the 5 owed.
            for (int slot = 0; slot < 36; slot++) alex.getInventory().items.set(slot, new ItemStack(Items.EMERALD, slot == 0 ? 62 : 64));
        });
        game.openBoard(alex);
        game.press("Contribute");
        game.press("Claim emeralds");
        assertEquals(35 * 64 + 64, wallet(alex));
        assertEquals(3, game.treasury().claims(alex.getUUID(), Treasury.Currency.EMERALD));
        assertTrue(game.shown().contains("Salary claimed."));
        game.press("Claim emeralds");
        assertTrue(game.shown().contains("Your wallet is full."));
        // Clearing slot 1 frees 64 places, so the next claim pays the remaining 3 and brings the
        // claims to 0.
        game.server.executeBlocking(() -> alex.getInventory().items.set(1, ItemStack.EMPTY));
        game.press("Claim emeralds");
        assertEquals(0, game.treasury().claims(alex.getUUID(), Treasury.Currency.EMERALD));
        JsonObject request = new JsonObject();
        request.addProperty("currency", "EMERALD");
        // The request is sent directly, which lets the test check the reply to a claim with
        // nothing owed.
        game.send("claim", request);
        assertTrue(game.shown().contains("Nothing to claim."));
    }

    @Test
    void pagesTheTranslatedHistory() {
        game.server.executeBlocking(() -> {
            Treasury treasury = TreasuryData.get(game.server).treasury;
            // Eight donations at 1000 to 8000 ms, then five more entries from 9000 ms. The history
            // lists the newest first, so the oldest donation falls on page 2.
            for (int i = 1; i <= 8; i++) treasury.addFunds(Treasury.Currency.EMERALD, i, Treasury.Kind.DEPOSIT, alex.getUUID(), "Donation: Alex " + i, 1000L * i);
            // The description is a key that the board translates, here shown as "Economy tax ·
            // Anvil repair".
            treasury.addFunds(Treasury.Currency.EMERALD, 2, Treasury.Kind.ECONOMY_TAX, null, "realmeconomy.service-tax:ANVIL_REPAIR", 9000);
            treasury.addFunds(Treasury.Currency.EMERALD, 3, Treasury.Kind.JUSTICE_INCOME, null, "realmmarriage.wedding-fee", 9100);
            treasury.addFunds(Treasury.Currency.EMERALD, 4, Treasury.Kind.JUSTICE_INCOME, null, "contracts.daily-tax", 9200);
            // 1250 is shown as 12.5%, so the rate is stored in hundredths of a percent.
            treasury.recordVillagerPolicy(alex.getUUID(), 1250, 9300);
            // The prices 100 and 200 show as 1.00 and 2.00, and the taxes 500 and 750 show as 5%
            // and 7.5%.
            treasury.recordEconomyPolicy(alex.getUUID(), "ENCHANT:100,0,1000,500,1000,0>200,0,1000,750,1000,0", 9400);
        });
        game.openBoard(alex);
        game.press("History");
        String first = game.shown();
        assertTrue(first.contains("Enchanting: price 1.00 → 2.00, tax 5% → 7.5% · Alex"));
        assertTrue(first.contains("Villager tax set to 12.5% · Alex"));
        assertTrue(first.contains("Daily quest tax"));
        assertTrue(first.contains("Wedding fee"));
        assertTrue(first.contains("Economy tax · Anvil repair"));
        assertTrue(first.contains("Page 1 of 2"));
        assertFalse(first.contains("Donation: Alex 1"));

        game.press("Next");
        assertTrue(game.shown().contains("Donation: Alex 1"));
        assertTrue(game.shown().contains("Page 2 of 2"));
        // A positive scroll goes back a page, from 2 to 1.
        game.screen().mouseScrolled(0, 0, 0, 1);
        assertTrue(game.shown().contains("Page 1 of 2"));
    }

    @Test
    void theManagerSavesBothPolicyPagesAndBadInputIsRefused() {
        game.openBoard(alex);
        assertFalse(game.shown().contains("Policy"));
        // A policy request sent by a player who is not the manager is refused on the server, not
        // only hidden on the screen.
        game.send("policy", new JsonObject());
        assertTrue(game.shown().contains("You do not manage the treasury."));

        game.appoint("Alex");
        // The board is reopened so that it is rebuilt with the manager's Policy button.
        game.openBoard(alex);
        game.press("Policy");
        game.type("Tax (percent)", "12.5");
        game.press("Percentage tax");
        game.type("Fixed tax", "8");
        game.type("Salary", "5");
        game.type("Market tax (percent)", "2");
        game.type("Casino tax (percent)", "1,5");
        game.press("Participation");
        game.type("Period (hours)", "24");
        game.type("Active minutes", "30");
        game.type("Minimum reputation", "5");
        game.type("Reputation reward", "2");
        game.type("Daily reputation limit", "4");
        game.press("Save policy");
        // Reading the typed values back: 12.5% is stored as 1250, the market tax of 2 as 200, and
        // "1,5" as 150, so a comma is accepted as the decimal mark. Pressing the button labelled
        // "Percentage tax" left the mode FIXED.
        Policy saved = new Policy(5, Policy.TaxMode.FIXED, 1250, 8, 5, 24, 30, Treasury.Currency.EMERALD, 2, 4, 200, 150);
        assertEquals(saved, game.treasury().policy());
        assertTrue(game.shown().contains("Policy saved."));

        // A period of 0 hours is invalid, and the saved policy stays unchanged.
        game.type("Period (hours)", "0");
        game.press("Save policy");
        assertTrue(game.shown().contains("Invalid policy values."));
        assertEquals(saved, game.treasury().policy());
    }

    @Test
    void theManagerCancelsAFrozenPayroll() {
        // The real clock is used because the pending payroll is judged against the current time.
        long now = System.currentTimeMillis();
        game.server.executeBlocking(() -> {
            // A new Treasury replaces the stored one, so none of the server's earlier state
            // carries over.
            Treasury treasury = new Treasury();
            treasury.setPolicy(new Policy(0, Policy.TaxMode.PERCENTAGE, 0, 0, 5, 1, 1, Treasury.Currency.EMERALD, 1, 3), null, now);
            // With one-hour periods, the first cycle two hours ago opens a period. Activity at
            // 7,000,000 ms ago falls inside it, and the cycle one hour ago closes it with a
            // 5-emerald payroll left pending.
            treasury.cycle(now - 7_200_000);
            treasury.recordActivity(alex.getUUID(), "Alex", 1, now - 7_000_000);
            treasury.cycle(now - 3_600_000);
            treasury.setStandaloneManager(alex.getUUID(), null, now);
            TreasuryData.get(game.server).treasury = treasury;
        });
        game.openBoard(alex);
        assertTrue(game.shown().contains("Pending payroll: 5 emeralds"));
        game.tick(50);
        game.press("Cancel payroll");
        assertNull(game.treasury().pendingBatch());
        assertEquals(Treasury.Kind.PAYROLL_CANCELLED, game.treasury().history().getFirst().kind());
        assertTrue(game.shown().contains("Payroll cancelled."));
        game.tick(97);
        assertTrue(game.shown().contains("Payroll cancelled."), "the periodic refresh waits 100 ticks after a reply");

        // A second cancel, sent directly, finds nothing pending.
        game.send("cancelPayroll", new JsonObject());
        assertTrue(game.shown().contains("No payroll is pending."));
    }
}
