/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * One player's connection. A payload sent on it goes through the codec registered for its type and
 * is kept, as the client would have decoded it, so it can be read back.
 */
public class ServerGamePacketListenerImpl implements PacketSender {
    public final ServerPlayer player;
    private final List<CustomPacketPayload> received = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sendPacket(CustomPacketPayload payload) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = Objects.requireNonNull(
                (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.playS2C().codec(payload.type()),
                () -> "no codec registered for " + payload.type());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        received.add(codec.decode(buf));
    }

    /** What the client received on this connection, in order. */
    public List<CustomPacketPayload> receivedPayloads() {
        return received;
    }
}
