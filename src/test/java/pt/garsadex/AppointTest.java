/*
 * Checks the appoint command end to end. An appointment from the console records MANAGER_CHANGED
 * with no actor, and after a refresh the new manager's board shows Policy, Contracts and the
 * governor's name. A player without operator rights is refused and the manager stays the same.
 * Once that player is made an operator, the appointment goes through with that player as the
 * actor, and the former manager loses the Policy button.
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

import pt.garsadex.domain.Treasury;

/** The operator command that names the standalone manager, without Realm Council. */
class AppointTest {
    @TempDir Path world;

    @Test
    void theConsoleAppointsAManagerAndAPlayerNeedsOperatorRights() {
        Game game = new Game(world);
        ServerPlayer alex = game.client("Alex"), bea = game.join("Bea");
        game.openBoard(alex);
        // Before any appointment, the client player's board has no Policy button.
        assertFalse(game.shown().contains("Policy"));

        game.appoint("Alex");
        Treasury.History appointed = game.treasury().history().getFirst();
        assertEquals(Treasury.Kind.MANAGER_CHANGED, appointed.kind());
        // The actor is null because the console, not a player, issued the command.
        assertNull(appointed.actor());
        // The open board does not change when a manager is appointed; it changes only after a
        // refresh.
        game.press("Refresh");
        assertTrue(game.shown().contains("Policy"));
        assertTrue(game.shown().contains("Contracts"));
        assertTrue(game.shown().contains("Governor: Alex"));

        game.appoint("Bea", bea.createCommandSourceStack());
        // The refusal reaches the issuing player as the last chat line, rendered from the
        // translation key that appoint threw.
        assertEquals("You do not manage the treasury.", game.notice(bea));
        assertEquals(alex.getUUID(), game.treasury().standaloneManager());

        game.server.getPlayerList().op(bea.getGameProfile());
        game.appoint("Bea", bea.createCommandSourceStack());
        assertEquals(bea.getUUID(), game.treasury().standaloneManager());
        assertEquals(bea.getUUID(), game.treasury().history().getFirst().actor());
        game.press("Refresh");
        assertFalse(game.shown().contains("Policy"));
        game.stop();
    }
}
