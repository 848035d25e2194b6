/* Stand-in for the Fabric class of this name, not Fabric's code: only what this project calls, written from its callers. */
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
