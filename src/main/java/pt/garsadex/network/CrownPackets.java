/*
 * Defines the two payload records and their stream codecs. Action carries an operation name plus
 * JSON text, and Snapshot carries a single JSON document. Each codec reads its strings in the same
 * order and with the same length caps it writes them.
 */
package pt.garsadex.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class CrownPackets {
	private CrownPackets() {}

	public record Action(String operation, String json) implements CustomPacketPayload {
		public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kingdomtreasury", "action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
				(buffer, packet) -> { buffer.writeUtf(packet.operation, 24); buffer.writeUtf(packet.json, 8192); },
				buffer -> new Action(buffer.readUtf(24), buffer.readUtf(8192))
		);

		@Override public Type<Action> type() { return TYPE; }
	}

	public record Snapshot(String json) implements CustomPacketPayload {
		public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kingdomtreasury", "snapshot"));
		/**
		 * Snapshots may be far larger than actions, up to 196608 characters, in both directions of
		 * the codec.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of((buffer, packet) -> buffer.writeUtf(packet.json, 196608), buffer -> new Snapshot(buffer.readUtf(196608)));

		@Override public Type<Snapshot> type() { return TYPE; }
	}
}
