/*
 * Declares the three payloads the server sends to the client on the play connection, each a record
 * with a fixed id in the "firststeps" namespace and a stream codec that writes and reads its
 * fields in the order they are listed. register has to run before any of these payloads is sent,
 * because the networking API looks up a payload's codec by its type. The structure packet carries
 * detection results, while the hello and style-sync packets are what a joining player receives
 * before those.
 */
package com.example.firststeps.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payloads the server sends to the client.
 */
public final class NetworkPackets {
    private NetworkPackets() {
    }

    /**
     * Registers all three for the server-to-client direction only; the client sends none of them.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(StructureDataPacket.TYPE, StructureDataPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(HelloPacket.TYPE, HelloPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(StyleSyncPacket.TYPE, StyleSyncPacket.CODEC);
    }

    /**
     * The structure the player is in or near, "" for none, and whether the player can see it.
     */
    public record StructureDataPacket(String structureId, boolean visible) implements CustomPacketPayload {
        public static final Type<StructureDataPacket> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("firststeps", "structure_data"));
        /**
         * The wire format is the UTF-8 id followed by one boolean, read back in the same order
         * into the constructor; reordering the pairs changes the format that both ends must share.
         */
        public static final StreamCodec<FriendlyByteBuf, StructureDataPacket> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, StructureDataPacket::structureId,
                ByteBufCodecs.BOOL, StructureDataPacket::visible,
                StructureDataPacket::new);

        @Override
        public Type<StructureDataPacket> type() {
            return TYPE;
        }
    }

    /**
     * Sent on join with the mod's version.
     */
    public record HelloPacket(String version) implements CustomPacketPayload {
        public static final Type<HelloPacket> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("firststeps", "hello"));
        /**
         * One string field, so the codec is a single pair plus the constructor.
         */
        public static final StreamCodec<FriendlyByteBuf, HelloPacket> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, HelloPacket::version,
                HelloPacket::new);

        @Override
        public Type<HelloPacket> type() {
            return TYPE;
        }
    }

    /**
     * One style setting of the server, as a key and its value.
     */
    public record StyleSyncPacket(String key, String value) implements CustomPacketPayload {
        public static final Type<StyleSyncPacket> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("firststeps", "style_sync"));
        /**
         * Carries one key and one value, both strings, so a full style sync is a run of these
         * packets; the join test expects 19 distinct keys.
         */
        public static final StreamCodec<FriendlyByteBuf, StyleSyncPacket> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, StyleSyncPacket::key,
                ByteBufCodecs.STRING_UTF8, StyleSyncPacket::value,
                StyleSyncPacket::new);

        @Override
        public Type<StyleSyncPacket> type() {
            return TYPE;
        }
    }
}
