/*
 * Checks that three payload types each come back unchanged after their own CODEC encodes and then
 * decodes them. roundTrip writes a payload into a fresh buffer and reads it back from that same
 * buffer, so a codec that writes and reads fields in different orders fails the equality check.
 */
package com.example.firststeps.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class NetworkPacketsTest {
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @Test
    void eachPayloadDecodesToAnEqualPayload() {
        NetworkPackets.StructureDataPacket structure = new NetworkPackets.StructureDataPacket("minecraft:igloo", true);
        NetworkPackets.HelloPacket hello = new NetworkPackets.HelloPacket("1.0.0");
        NetworkPackets.StyleSyncPacket style = new NetworkPackets.StyleSyncPacket("server_config.color", "#FFFFFF");
        // assertEquals compares with equals, so these checks pass only if the payload types
        // compare by field values rather than by identity.
        assertEquals(structure, roundTrip(NetworkPackets.StructureDataPacket.CODEC, structure));
        assertEquals(hello, roundTrip(NetworkPackets.HelloPacket.CODEC, hello));
        assertEquals(style, roundTrip(NetworkPackets.StyleSyncPacket.CODEC, style));
    }
}
