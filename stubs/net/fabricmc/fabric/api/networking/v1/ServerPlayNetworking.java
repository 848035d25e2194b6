/* Stand-in for the Fabric class of this name, not Fabric's code: only what this project calls, written from its callers. */
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** True only for a payload type registered with PayloadTypeRegistry.playS2C(). */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.playS2C().codec(type) != null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sendPacket(payload);
    }
}
