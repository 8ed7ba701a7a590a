/*
 * Routes the mod's two custom payloads through NeoForge networking. Action packets from a client
 * go to CrownService together with the sending player, and Snapshot packets from the server open
 * the client view through ClientHooks. register must run during the payload registration event;
 * send pushes one JSON snapshot to one player.
 */
package pt.garsadex.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.garsadex.client.ClientHooks;
import pt.garsadex.service.CrownService;

public final class CrownNetwork {
	private CrownNetwork() {}

	public static void register(RegisterPayloadHandlersEvent event) {
		// The string passed here is the version label for this set of payloads.
		PayloadRegistrar registrar = event.registrar("3");
		registrar.playToServer(CrownPackets.Action.TYPE, CrownPackets.Action.CODEC, (packet, context) -> {
			// An action is dropped when the context's player is not a ServerPlayer.
			if (context.player() instanceof ServerPlayer player) CrownService.action(player, packet.operation(), packet.json());
		});
		// Opening the view is queued as work on the game thread rather than run inside the handler
		// itself.
		registrar.playToClient(CrownPackets.Snapshot.TYPE, CrownPackets.Snapshot.CODEC, (packet, context) -> context.enqueueWork(() -> ClientHooks.open(packet.json())));
	}

	public static void send(ServerPlayer player, String json) {
		PacketDistributor.sendToPlayer(player, new CrownPackets.Snapshot(json));
	}
}
