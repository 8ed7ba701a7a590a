/*
 * Turns a Gson object into text and sends it to the server as an Action packet with the given
 * operation name.
 */
package pt.garsadex.network;

import com.google.gson.JsonObject;

import net.neoforged.neoforge.network.PacketDistributor;

public final class Net {
	private Net() {}

	public static void send(String action, JsonObject payload) {
		PacketDistributor.sendToServer(new CrownPackets.Action(action, payload.toString()));
	}
}
