/* Stand-in for the Fabric class of this name, not Fabric's code: only what this project calls, written from its callers. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The codec for each payload type that may be sent in play, server to client. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> playS2C() {
        return PLAY_S2C;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super B, T> codec) {
        codecs.put(type, codec);
    }

    /** Null for a type never registered. */
    public StreamCodec<? super B, ?> codec(CustomPacketPayload.Type<?> type) {
        return codecs.get(type);
    }
}
