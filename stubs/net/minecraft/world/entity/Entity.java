// Stand-in for Minecraft's entity: identity, level, position and attached data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder {
    private final UUID uuid;
    private final Level level;
    /**
     * Starts at 0.5, 64, 0.5 here; Minecraft's start at zero.
     */
    private Vec3 position = new Vec3(0.5, 64, 0.5);

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z())); }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
    public void teleportTo(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void sendSystemMessage(Component message) {}
}
