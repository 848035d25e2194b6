/* Stand-in for the game class of this name, not the game's code: only what this project calls, written from its callers. */
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final double EYE_HEIGHT = 1.62D;

    private final String name;
    private final UUID uuid;
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
    private float yRot;
    private float xRot;
    private boolean spectator;

    protected Entity(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Moves to the position; the step taken is the movement until the next server tick ends. */
    public void setPos(double x, double y, double z) {
        Vec3 next = new Vec3(x, y, z);
        deltaMovement = next.subtract(position);
        position = next;
    }

    public void resetDeltaMovement() {
        deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
    }

    /** Yaw 0 looks toward +Z and yaw -90 toward +X; pitch 90 looks straight down. */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 getEyePosition() {
        return position.add(new Vec3(0.0D, EYE_HEIGHT, 0.0D));
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public boolean isSpectator() {
        return spectator;
    }
}
