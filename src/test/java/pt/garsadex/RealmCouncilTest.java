/*
 * Loads the realmcouncil module and checks that treasury control follows the council. The board
 * shows the Policy controls and the governor's name only while the stored mandate is live. The
 * appoint command is refused and leaves no standalone manager. The mandate helper changes
 * CouncilData on the server thread, so the board needs a Refresh to show a change.
 */
package pt.garsadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pt.realmcouncil.CouncilData;

/** With Realm Council loaded, its live governor manages the treasury. */
class RealmCouncilTest {
    @TempDir Path world;

    @Test
    void onlyALiveMandateManagesAndItsGovernorIsNamed() {
        Game game = new Game(world, "realmcouncil");
        ServerPlayer alex = game.client("Alex");
        long now = System.currentTimeMillis();
        // The last timestamp lies ten minutes after now, so this mandate counts as live and the
        // board names Alex as governor.
        mandate(game, new CouncilData.Mandate(alex.getUUID(), "Alex the Just", now - 10, now - 10, now + 600_000));
        game.openBoard(alex);
        assertTrue(game.shown().contains("Policy"));
        assertTrue(game.shown().contains("Governor: Alex the Just"));

        // Same player and name, but every timestamp is now in the past, so the board must drop
        // both the controls and the name.
        mandate(game, new CouncilData.Mandate(alex.getUUID(), "Alex the Just", now - 20, now - 20, now - 10));
        game.press("Refresh");
        assertFalse(game.shown().contains("Policy"));
        assertFalse(game.shown().contains("Alex the Just"));
        assertTrue(game.shown().contains("Governor: None"));
        game.stop();
    }

    @Test
    void appointIsRefusedWhileTheCouncilGoverns() {
        Game game = new Game(world, "realmcouncil");
        ServerPlayer alex = game.join("Alex");
        game.server.getPlayerList().op(alex.getGameProfile());
        game.appoint("Alex", alex.createCommandSourceStack());
        assertEquals("The Realm governor manages the treasury.", game.notice(alex));
        assertNull(game.treasury().standaloneManager());
        game.stop();
    }

    private static void mandate(Game game, CouncilData.Mandate mandate) {
        // executeBlocking runs the swap on the server thread and waits for it, so the board reads
        // the new mandate on its next Refresh.
        game.server.executeBlocking(() -> CouncilData.get(game.server).state.mandate = mandate);
    }
}
