/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final ServerLevel level;
    /** Set anew each time the player joins. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, String name) {
        super(name);
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }
}
