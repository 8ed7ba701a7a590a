// Stand-in for Chronicles RP's network: send passes a profile packet to the player's Chronicles
// client, which this stand-in host does not have, so only the packet id is checked.
package pt.cronicasrp.network;

import net.minecraft.server.level.ServerPlayer;

public final class ProfileNetwork {
    private ProfileNetwork() {}

    public static void send(ServerPlayer player, int packet, String payload) {
        if (player == null || packet != ProfilePackets.SYNC) throw new IllegalArgumentException("Unknown Chronicles RP packet " + packet);
    }
}
