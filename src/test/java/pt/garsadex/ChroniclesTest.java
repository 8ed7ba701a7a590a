/*
 * Runs the board with the optional Chronicles mod loaded, where money is counted in cents held in
 * a character profile attached to the player. Donations and salary claims move cents between that
 * profile and the treasury, capped by ChroniclesBridge.MAX_CENTS. A player whose profile is not
 * created can neither donate nor claim. Reputation and mission grants through ChroniclesBridge add
 * to the profile up to fixed caps, refuse negative amounts, and must run on the server thread. The
 * history names a player by the character's name, and by the account name when that is blank or
 * missing.
 */
package pt.garsadex;

import static org.junit.jupiter.api.Assertions.*;
import static pt.garsadex.domain.Treasury.Currency.CHRONICLES;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.cronicasrp.domain.RpProgress;
import pt.garsadex.compat.ChroniclesBridge;
import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;

/** The board's jobs in Chronicles RP cents, held by the player's character. */
class ChroniclesTest {
    @TempDir Path world;
    Game game;
    ServerPlayer alex;

    @BeforeEach
    void start() {
        // Naming the optional mod at load makes the CHRONICLES currency available.
        game = new Game(world, "cronicasrp");
        alex = game.client("Alex");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * The profile is set on the server thread, and the same instance is returned so that tests can
     * check with assertSame that it was never replaced.
     */
    private CharacterProfile character(ServerPlayer player, boolean created, String name, long cents, int rep, int missions) {
        CharacterProfile profile = new CharacterProfile(created, name, cents, new RpProgress(rep, missions));
        game.server.executeBlocking(() -> player.setData(ModAttachments.PROFILE.get(), profile));
        return profile;
    }

    private CharacterProfile profile(ServerPlayer player) {
        return game.call(() -> player.getData(ModAttachments.PROFILE.get()));
    }

    private void grant(ServerPlayer player, int rep, int missions) {
        game.server.executeBlocking(() -> ChroniclesBridge.applyProgress(player, rep, missions));
    }

    /** Gives Alex 250 cents of salary to claim. */
    private void salary() {
        game.server.executeBlocking(() -> {
            Treasury treasury = TreasuryData.get(game.server).treasury;
            // A salary of 250 cents, funded by exactly 250, is owed after the cycle.
            treasury.setPolicy(new Policy(0, Policy.TaxMode.PERCENTAGE, 0, 0, 250, 168, 1, CHRONICLES, 1, 3), null, 1);
            treasury.addFunds(CHRONICLES, 250, Treasury.Kind.DEPOSIT, null, "Donation", 1);
            treasury.recordActivity(alex.getUUID(), "Alex", 1, treasury.periodStartedAt());
            treasury.cycle(treasury.nextCycleAt());
        });
    }

    @Test
    void donatesCentsFromTheCharacterWallet() {
        character(alex, true, "Sir Alex", 5000, 0, 0);
        game.openBoard(alex);
        game.press("Contribute");
        // "12,5" reads as 12.50, which is 1250 cents, so 5000 becomes 3750.
        game.type("Amount", "12,5");
        game.press("Donate");
        assertTrue(game.shown().contains("Donation received."));
        assertEquals(3750, profile(alex).balance());
        assertEquals(1250, game.treasury().balance(CHRONICLES));
        assertEquals("You donated 12.50 € to the treasury.", game.notice(alex));
        // 40 is 4000 cents, more than the 3750 left.
        game.type("Amount", "40");
        game.press("Donate");
        assertTrue(game.shown().contains("Not enough money in your wallet."));
        assertEquals(3750, profile(alex).balance());
    }

    @Test
    void claimsSalaryInCentsAsFarAsTheCharacterWalletHasRoom() {
        // With 100 cents below the cap, the claim pays 100 of the 250 and leaves 150 owed.
        character(alex, true, "Sir Alex", ChroniclesBridge.MAX_CENTS - 100, 0, 0);
        salary();
        game.openBoard(alex);
        game.press("Contribute");
        game.press("Claim coins");
        assertEquals(ChroniclesBridge.MAX_CENTS, profile(alex).balance());
        assertEquals(150, game.treasury().claims(alex.getUUID(), CHRONICLES));
        assertTrue(game.shown().contains("Salary claimed."));
        game.press("Claim coins");
        assertTrue(game.shown().contains("Your wallet is full."));
    }

    @Test
    void aPlayerWithoutACharacterNeitherDonatesNorClaims() {
        CharacterProfile uncreated = character(alex, false, "", 5000, 0, 0);
        salary();
        game.openBoard(alex);
        // The board states the requirement as soon as it opens, before any action.
        assertTrue(game.shown().contains("A Chronicles profile is required."));
        JsonObject request = new JsonObject();
        request.addProperty("amount", 100);
        request.addProperty("currency", "CHRONICLES");
        // Both requests are refused with the same message, and the assertSame below shows the
        // profile object was never replaced.
        for (String action : new String[] {"donate", "claim"}) {
            game.send(action, request);
            assertTrue(game.shown().contains("A Chronicles profile is required."), action);
        }
        assertSame(uncreated, profile(alex));
    }

    @Test
    void grantsReputationAndMissionsToTheCharacter() {
        character(alex, true, "Sir Alex", 700, 10, 2);
        grant(alex, 5, 3);
        assertEquals(15, game.call(() -> ChroniclesBridge.reputation(alex)));
        // Grants add up: 10 + 5 = 15 reputation and 2 + 3 = 5 missions, with the name and balance
        // untouched.
        assertEquals(new CharacterProfile(true, "Sir Alex", 700, new RpProgress(15, 5)), profile(alex));
    }

    @Test
    void progressIsCappedNeverTakenAndNeedsACharacterOnTheServerThread() {
        ServerPlayer bea = game.join("Bea");
        character(alex, true, "Sir Alex", 700, 95, 999_990);
        grant(alex, 20, 50);
        CharacterProfile full = profile(alex);
        // 95 + 20 is capped at 100, and 999_990 + 50 at 1_000_000.
        assertEquals(new RpProgress(100, 1_000_000), full.progress());
        // A grant at the caps changes nothing; the assertSame below shows the profile was kept.
        grant(alex, 1, 1);
        assertThrows(IllegalStateException.class, () -> grant(alex, -5, 0));
        // Called here from the test thread, not through the server, so the call throws.
        assertThrows(IllegalStateException.class, () -> ChroniclesBridge.reputation(alex));
        assertSame(full, profile(alex));
        // The second player never had a profile set, so the grant is refused with this message.
        assertEquals("Cria primeiro a tua personagem no Chronicles RP.",
                assertThrows(IllegalStateException.class, () -> grant(bea, 1, 1)).getMessage());
    }

    @Test
    void theHistoryNamesTheCharacterElseTheAccount() {
        ServerPlayer bea = game.join("Bea"), cara = game.join("Cara");
        character(alex, true, "Sir Alex", 0, 0, 0);
        // The third player's character name is a single space, so the history falls back to the
        // account name, as it does for the second player, who has no profile.
        character(cara, true, " ", 0, 0, 0);
        game.server.executeBlocking(() -> {
            Treasury treasury = TreasuryData.get(game.server).treasury;
            for (ServerPlayer player : new ServerPlayer[] {alex, bea, cara}) treasury.recordVillagerPolicy(player.getUUID(), 1250, 1);
        });
        game.openBoard(alex);
        game.press("History");
        for (String name : new String[] {"Sir Alex", "Bea", "Cara"})
            assertTrue(game.shown().contains("Villager tax set to 12.5% · " + name), name);
    }
}
