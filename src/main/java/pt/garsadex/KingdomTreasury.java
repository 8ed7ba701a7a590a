/*
 * Wires the mod into the loader and hands each server-side event to CrownService. The Crown Chest
 * block and the network payload handlers are registered on the mod bus given to the constructor.
 * Server start and stop, player login and logout, the end of every server tick and command
 * registration are heard on the game bus. The one command, /kingdomtreasury appoint, passes its
 * source and target to CrownService.appoint and turns a refusal into a failure message.
 */
package pt.garsadex;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import pt.garsadex.block.BlockRegistry;
import pt.garsadex.network.CrownNetwork;
import pt.garsadex.service.CrownService;

/** Entry point of the Kingdom Treasury mod: joins its registers, payloads and server events. */
@Mod("kingdomtreasury")
public final class KingdomTreasury {
    /**
     * The bus passed in is the mod's own bus, used for registration only; game events go to
     * NeoForge.EVENT_BUS instead.
     */
    public KingdomTreasury(IEventBus bus) {
        BlockRegistry.register(bus);
        bus.addListener(RegisterPayloadHandlersEvent.class, CrownNetwork::register);
        // start runs once the server has fully started, and stop runs while it is stopping, before
        // the world closes.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> CrownService.start(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> CrownService.stop(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // Only ServerPlayer entities reach login; any other player entity is ignored.
            if (event.getEntity() instanceof ServerPlayer player) CrownService.login(player);
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> CrownService.logout(event.getEntity().getUUID()));
        // Post fires after each tick's work is done; the treasury's timed sweeps and refreshes
        // count these calls.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> CrownService.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(Commands.literal("kingdomtreasury")
                .then(Commands.literal("appoint").then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                    // A refusal carries the translation key that appoint threw.
                    try {
                        // EntityArgument.player() resolves to exactly one online player, so
                        // appoint never receives a list.
                        CrownService.appoint(context.getSource(), EntityArgument.getPlayer(context, "player"));
                    } catch (IllegalStateException refused) {
                        context.getSource().sendFailure(Component.translatable(refused.getMessage()));
                        // Returning 0 reports the command as failed to the dispatcher, and 1 as
                        // succeeded.
                        return 0;
                    }
                    return 1;
                })))));
    }
}
