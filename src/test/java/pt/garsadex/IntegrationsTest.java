/*
 * Runs the treasury with the contracts, markets and notifications mods loaded. The manager
 * publishes, cancels and collects public contracts paid from the treasury. The contract tax, held
 * in escrow, returns to the treasury on refresh or cancel, and the treasury's income is reported
 * once through the notifications inbox, not in chat. Market sales are taxed at the policy's market
 * rate and swept into the treasury every 20 ticks. The contracts side asks the treasury who
 * manages it and which policy's reputation limits apply.
 */
package pt.garsadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pt.contracts.api.ContractsApi;
import pt.garsadex.compat.WalletBridge;
import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;
import pt.garsadex.service.CrownService;
import pt.realmmarkets.api.MarketsApi;
import pt.realmnotifications.api.NotificationsApi;

/** The treasury as Contracts, Realm Markets and Realm Notifications see it. */
class IntegrationsTest {
    @TempDir Path world;
    Game game;
    ServerPlayer alex;

    @BeforeEach
    void start() {
        game = new Game(world, "contracts", "realmmarkets", "realmnotifications");
        alex = game.client("Alex");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Sets the policy and puts 100 emeralds in the treasury. */
    private void fund(Policy policy) {
        game.server.executeBlocking(() -> {
            Treasury treasury = TreasuryData.get(game.server).treasury;
            treasury.setPolicy(policy, null, 1);
            treasury.addFunds(Treasury.Currency.EMERALD, 100, Treasury.Kind.DEPOSIT, null, "Donation", 1);
        });
    }

    /**
     * The salary is 0 and the period is 168 hours. The contract and market taxes are in hundredths
     * of a percent, so 1000 means 10% and 500 means 5%.
     */
    private static Policy policy(int minimumReputation, int contractTax, int reputationReward, int dailyLimit, int marketTax) {
        return new Policy(minimumReputation, Policy.TaxMode.PERCENTAGE, contractTax, 0, 0, 168, 10, Treasury.Currency.EMERALD, reputationReward, dailyLimit, marketTax);
    }

    private void assertLastIncome(Treasury.Kind kind, long amount) {
        // The history lists the newest entry first, so getFirst is the latest income.
        Treasury.History last = game.treasury().history().getFirst();
        assertEquals(kind, last.kind());
        assertEquals(amount, last.amount());
    }

    @Test
    void theManagerPublishesCancelsAndCollectsAndHearsOfTheIncomeOnce() {
        ServerPlayer bea = game.join("Bea");
        game.appoint("Alex");
        fund(policy(0, 1000, 1, 3, 0));
        int before = NotificationsApi.inbox(alex.getUUID()).size();
        game.openBoard(alex);
        game.press("Contracts");
        game.press("New public contract");
        game.type("Title", "Walls");
        game.type("Item id", "minecraft:emerald");
        game.type("Quantity", "8");
        game.type("Reward", "20");
        game.press("Publish");
        assertTrue(game.shown().contains("Contract published."));
        // Publishing a reward of 20 takes it from the 100 funded, leaving 80.
        assertEquals(80, game.treasury().balance(Treasury.Currency.EMERALD));
        assertEquals(Treasury.Kind.CONTRACT_FUNDING, game.treasury().history().getFirst().kind());
        game.press("Back");
        assertTrue(game.shown().contains("Walls"));
        assertTrue(game.shown().contains("Reward: 20 emeralds"));

        // The 10% contract tax stays in escrow until a refresh sweeps it; the refund follows on cancel.
        game.send("snapshot", new JsonObject());
        // The snapshot sweep returns the 10% tax on the 20-emerald reward, which is 2.
        assertLastIncome(Treasury.Kind.CONTRACT_RETURN, 2);
        game.tick(50);
        game.press("Cancel");
        assertTrue(game.shown().contains("Contract cancelled."));
        assertTrue(game.shown().contains("No public contracts."));
        // Cancelling refunds the remaining 18, so 80 + 2 + 18 brings the balance back to 100.
        assertLastIncome(Treasury.Kind.CONTRACT_RETURN, 18);
        assertEquals(100, game.treasury().balance(Treasury.Currency.EMERALD));

        // Both sweeps are told in one notice, 200 ticks after the first, through Realm Notifications.
        game.tick(140);
        // Nothing has arrived in the inbox yet, because the combined notice is sent only after the
        // 200-tick window.
        assertEquals(before, NotificationsApi.inbox(alex.getUUID()).size());
        game.tick(10);
        List<String> notices = NotificationsApi.inbox(alex.getUUID()).stream().skip(before)
                .map(notice -> notice.kind() + ": " + notice.message().getString()).toList();
        // The two sweeps, 2 and 18, arrive as a single notice of 20.
        assertEquals(List.of("treasury: Contract income: 20 emeralds"), notices);
        assertTrue(alex.chat.stream().noneMatch(line -> line.getString().startsWith("Contract income")));

        // Publishing directly through the service asks for 8 emeralds for a reward of 10.
        UUID id = game.call(() -> CrownService.publishPublic(alex, "Stock", "minecraft:emerald", 8, 10));
        game.give(bea, 8);
        game.call(() -> ContractsApi.deliver(bea, id));
        game.press("Collect materials");
        assertTrue(game.shown().contains("Materials collected."));
        // Collecting moves the 8 delivered emeralds into the manager's wallet.
        assertEquals(8, game.call(() -> WalletBridge.balance(alex, Treasury.Currency.EMERALD)));
    }

    @Test
    void marketSalesAreTaxedAtThePolicyRateAndSweptEveryTwentyTicks() {
        fund(policy(0, 0, 1, 3, 500));
        // A 5% tax on a sale of 200 is 10, held by the markets mod until the sweep.
        assertEquals(10, game.call(() -> MarketsApi.sell(game.server, "EMERALD", 200)));
        // The first sweep runs 20 ticks after the server started.
        game.tick(19);
        assertEquals(10, game.call(() -> MarketsApi.taxBalance(game.server, "EMERALD")));
        assertEquals(100, game.treasury().balance(Treasury.Currency.EMERALD));
        // The 20th tick sweeps the 10 into the treasury, from 100 to 110.
        game.tick(1);
        assertEquals(0, game.call(() -> MarketsApi.taxBalance(game.server, "EMERALD")));
        assertEquals(110, game.treasury().balance(Treasury.Currency.EMERALD));
        assertLastIncome(Treasury.Kind.MARKET_TAX, 10);

        // A new rate applies to the next sale at once.
        game.server.executeBlocking(() -> TreasuryData.get(game.server).treasury.setPolicy(policy(0, 0, 1, 3, 250), null, 2));
        // The new rate of 250 is 2.5%, which is 5 on a sale of 200, swept 20 ticks later to make
        // 115.
        assertEquals(5, game.call(() -> MarketsApi.sell(game.server, "EMERALD", 200)));
        game.tick(19);
        assertEquals(110, game.treasury().balance(Treasury.Currency.EMERALD));
        game.tick(1);
        assertEquals(115, game.treasury().balance(Treasury.Currency.EMERALD));
        assertLastIncome(Treasury.Kind.MARKET_TAX, 5);
    }

    @Test
    void contractsAskTheTreasuryWhoManagesAndWhichPolicyApplies() {
        ServerPlayer bea = game.join("Bea");
        game.appoint("Alex");
        // The minimum reputation is 1, the contract tax is 2500 (25%), the reputation reward is 2
        // and the daily limit is 3.
        fund(policy(1, 2500, 2, 3, 0));
        // A player who is not the manager is refused by the contracts side, which asks the
        // treasury who manages it.
        assertEquals("Only the kingdom's manager may do this", assertThrows(IllegalStateException.class,
                () -> game.call(() -> ContractsApi.publishPublic(bea, "Walls", "minecraft:emerald", 1, 20))).getMessage());

        UUID first = game.call(() -> CrownService.publishPublic(alex, "Walls", "minecraft:emerald", 1, 20));
        UUID second = game.call(() -> CrownService.publishPublic(alex, "Roofs", "minecraft:emerald", 1, 20));
        // 25% of a reward of 20 is 5.
        assertEquals(5, game.call(() -> ContractsApi.kingdomContracts(game.server)).getFirst().tax());
        game.give(bea, 2);
        // Bea has no reputation without Chronicles RP, below the policy's minimum of 1.
        assertEquals("Not enough reputation for this contract", assertThrows(IllegalStateException.class,
                () -> game.call(() -> ContractsApi.deliver(bea, first))).getMessage());

        // Lowering the minimum reputation to 0 lets the same delivery go through.
        game.server.executeBlocking(() -> TreasuryData.get(game.server).treasury.setPolicy(policy(0, 2500, 2, 3, 0), null, 2));
        // The returned values, 2 and then 1, fit a reward of 2 capped by the daily limit of 3.
        assertEquals(2, game.call(() -> ContractsApi.deliver(bea, first)));
        assertEquals(1, game.call(() -> ContractsApi.deliver(bea, second)));
    }
}
