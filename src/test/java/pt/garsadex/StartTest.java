/*
 * Boots the whole mod in a temporary world and checks player-facing paths end to end. These cover
 * opening the Crown Chest board, its session ending on logout or distance, ledger persistence
 * across a restart, the salary notice at login, and tick-counted minutes feeding payroll and
 * wallet tax. Each test builds a Game over the @TempDir and changes treasury state inside
 * server.executeBlocking so it runs on the server thread. Results are read through Game helpers.
 * Every test ends with stop, which the restart test relies on to write data/crown_ledger.dat.
 */
package pt.garsadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import pt.garsadex.block.BlockRegistry;
import pt.garsadex.client.TreasuryScreen;
import pt.garsadex.compat.WalletBridge;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;
import pt.garsadex.service.CrownService;

class StartTest {
    @TempDir Path world;

    @Test
    void modStartsAndTheChestOpensTheBoardWhichClosesAfterLogoutAndOutOfRange() {
        Game game = new Game(world);
        // The chest item must wrap the very block instance that was registered, so assertSame is
        // used rather than an equality check.
        assertSame(BlockRegistry.CROWN_CHEST.get(), BlockRegistry.CROWN_CHEST_ITEM.get().getBlock());
        ServerPlayer alex = game.client("Alex");
        game.openBoard(alex);
        assertInstanceOf(TreasuryScreen.class, game.screen());
        assertTrue(game.shown().contains("Kingdom Treasury"));
        assertTrue(game.shown().contains("Governor: None"));

        // Logging out ends the board's session, so the player who comes back opens the chest again.
        game.server.executeBlocking(() -> game.server.getPlayerList().remove(alex));
        // A new client under the same name stands for the returning player; pressing Refresh on
        // the leftover screen must close it and tell them to reopen the chest.
        ServerPlayer back = game.client("Alex");
        game.press("Refresh");
        assertNull(game.screen());
        assertEquals("Open the Crown Chest again.", game.notice(back));

        game.openBoard(back);
        // Puts the player 9.6 blocks along X from the chest's corner, which the board must treat
        // as out of range on its next Refresh.
        back.teleportTo(Game.CHEST.getX() + 9.6, 64.5, 0.5);
        game.press("Refresh");
        assertNull(game.screen());
        assertEquals("You are too far from the Crown Chest.", game.notice(back));
        game.stop();
    }

    @Test
    void donationSurvivesARestart() {
        Game game = new Game(world);
        ServerPlayer alex = game.join("Alex");
        game.give(alex, 10);
        game.server.executeBlocking(() -> CrownService.donate(alex, 4, Treasury.Currency.EMERALD));
        // The ledger file is expected to exist only after stop, so the check comes after it.
        game.stop();
        assertTrue(Files.exists(world.resolve("data/crown_ledger.dat")));

        // A second Game over the same directory must rebuild the treasury from the saved file:
        // balance 4 and the donation as its newest history entry.
        Game restarted = new Game(world);
        Treasury treasury = restarted.treasury();
        assertEquals(4, treasury.balance(Treasury.Currency.EMERALD));
        assertEquals(Treasury.Kind.DEPOSIT, treasury.history().getFirst().kind());
        restarted.stop();
    }

    @Test
    void aPlayerWithSalaryWaitingIsToldAtLogin() {
        Game game = new Game(world);
        ServerPlayer alex = game.join("Alex");
        game.server.executeBlocking(() -> {
            Treasury treasury = pt.garsadex.data.TreasuryData.get(game.server).treasury;
            // Policy fields here mean no tax, a salary of 7, a 168-hour period and one active
            // minute needed to qualify.
            treasury.setPolicy(new Policy(0, Policy.TaxMode.PERCENTAGE, 0, 0, 7, 168, 1, Treasury.Currency.EMERALD, 1, 3), null, 1);
            // Funds exactly one salary, so the cycle below can pay Alex in full rather than
            // freezing a batch.
            treasury.addFunds(Treasury.Currency.EMERALD, 7, Treasury.Kind.DEPOSIT, null, "Donation", 1);
            treasury.recordActivity(alex.getUUID(), "Alex", 1, treasury.periodStartedAt());
            // Running the cycle at its own deadline turns Alex's minute into a 7-emerald claim;
            // Alex is removed in the same block so the claim waits for the next login.
            treasury.cycle(treasury.nextCycleAt());
            game.server.getPlayerList().remove(alex);
        });
        ServerPlayer back = game.join("Alex");
        assertEquals("You have 7 emeralds salary waiting at the Crown Chest.", game.notice(back));
        game.stop();
    }

    /** Waits past one wall-clock minute: the tick counts it only then. */
    @Test
    void onlineMinutesEarnTheSalaryAndAFixedTaxIsSettledFromTheWallet() throws InterruptedException {
        Game game = new Game(world);
        ServerPlayer alex = game.join("Alex"), bea = game.join("Bea"), cara = game.join("Cara");
        // A spectator must not accrue minutes; the snapshot check below expects no entry for Cara.
        cara.setGameMode(GameType.SPECTATOR);
        // Salary 5, a one-hour period and one active minute to qualify, with no tax.
        game.server.executeBlocking(() -> pt.garsadex.data.TreasuryData.get(game.server).treasury.setPolicy(
                new Policy(0, Policy.TaxMode.PERCENTAGE, 0, 0, 5, 1, 1, Treasury.Currency.EMERALD, 1, 3), null, 1));
        // Ticks every 250 ms for 61 s of real time, because minutes are measured by the wall clock
        // and the first whole minute needs a margin past 60 s.
        long end = System.nanoTime() + 61_000_000_000L;
        while (System.nanoTime() < end) {
            game.tick(1);
            Thread.sleep(250);
        }
        assertEquals(1, game.treasury().activitySnapshot().get(alex.getUUID()).minutes());
        assertFalse(game.treasury().activitySnapshot().containsKey(cara.getUUID()));

        // The treasury is empty, so the batch freezes; after Bea's donation the next cycle pays it.
        long deadline = game.treasury().nextCycleAt();
        game.server.executeBlocking(() -> CrownService.cycle(game.server, deadline));
        // With an empty treasury, the two salaries of 5 cannot be paid, so the cycle leaves a
        // pending batch instead of claims.
        assertNotNull(game.treasury().pendingBatch());
        game.give(bea, 20);
        // Bea's 10 emeralds cover exactly the two salaries of 5, for Alex and Bea.
        game.server.executeBlocking(() -> CrownService.donate(bea, 10, Treasury.Currency.EMERALD));
        game.server.executeBlocking(() -> CrownService.cycle(game.server, deadline + 1));
        assertEquals(5, game.treasury().claims(alex.getUUID(), Treasury.Currency.EMERALD));
        assertEquals(5, game.treasury().claims(bea.getUUID(), Treasury.Currency.EMERALD));
        assertTrue(alex.chat.stream().anyMatch(line -> line.getString().equals("New salary to claim: 5 emeralds")));

        // A fixed tax of 8 against a salary of 5 leaves 3 due, paid from the wallet.
        game.give(alex, 10);
        game.server.executeBlocking(() -> {
            Treasury treasury = pt.garsadex.data.TreasuryData.get(game.server).treasury;
            // A fixed tax of 8 against a salary of 5 gives no claim and 8 − 5 = 3 tax due.
            treasury.setPolicy(new Policy(0, Policy.TaxMode.FIXED, 0, 8, 5, 1, 1, Treasury.Currency.EMERALD, 1, 3), null, treasury.periodStartedAt());
            treasury.recordActivity(alex.getUUID(), "Alex", 1, treasury.periodStartedAt());
            CrownService.cycle(game.server, treasury.nextCycleAt());
            assertEquals(3, game.treasury().taxDue(alex.getUUID(), Treasury.Currency.EMERALD));
            // Settling takes the 3 due from Alex's wallet of 10, leaving 7.
            CrownService.settlePlayer(alex);
            assertEquals(7, WalletBridge.balance(alex, Treasury.Currency.EMERALD));
        });
        assertEquals(0, game.treasury().taxDue(alex.getUUID(), Treasury.Currency.EMERALD));
        // The balance works out as 10 donated − 5 − 5 in salaries + 3 in tax = 3.
        assertEquals(3, game.treasury().balance(Treasury.Currency.EMERALD));
        assertEquals("Tax paid: 3 emeralds", game.notice(alex));
        game.stop();
    }
}
