// Stand-in for NeoForge's payload sending between the one client of this process and the server:
// each payload is encoded through its codec into a buffer and decoded from it, then handed to the
// other side's handler. A server-bound payload is handled on the server thread as the client's
// player; a payload for another player is encoded and dropped, as that player has no client here.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static volatile ServerPlayer client;

    private PacketDistributor() {}

    /** The host joins this process's client to the server as the given player. */
    public static void connect(ServerPlayer player) {
        client = player;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = client;
        if (player == null || player.hasDisconnected()) return;
        CustomPacketPayload received = transfer(payload, true);
        // Handling finishes before this call returns, unlike NeoForge, where sending returns at
        // once and the server handles the payload later.
        player.getServer().executeBlocking(() -> handle(received, true, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public void enqueueWork(Runnable task) { player.getServer().executeBlocking(task); }
        }));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(payload, false);
        if (player != client || player.hasDisconnected()) return;
        handle(received, false, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public void enqueueWork(Runnable task) { Minecraft.getInstance().execute(task); }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transfer(T payload, boolean toServer) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type(), toServer);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        return registration.codec().decode(buffer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(T payload, boolean toServer, IPayloadContext context) {
        ((PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type(), toServer)).handler().handle(payload, context);
    }
}
