/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

/**
 * The server: players join and leave, and each tick ends with the END_SERVER_TICK handlers. It
 * fires the Fabric events itself, as the loader's hooks do in the game.
 */
public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void tick() {
        tickCount++;
        for (ServerTickEvents.EndTick handler : ServerTickEvents.END_SERVER_TICK.listeners()) {
            handler.onEndTick(this);
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.resetDeltaMovement();
        }
    }

    /** Gives the player a new connection, then fires JOIN. */
    public void join(ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(player);
        playerList.getPlayers().add(player);
        for (ServerPlayConnectionEvents.Join handler : ServerPlayConnectionEvents.JOIN.listeners()) {
            handler.onPlayReady(player.connection, player.connection, this);
        }
    }

    public void disconnect(ServerPlayer player) {
        playerList.getPlayers().remove(player);
        for (ServerPlayConnectionEvents.Disconnect handler : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
            handler.onPlayDisconnect(player.connection, this);
        }
    }
}
