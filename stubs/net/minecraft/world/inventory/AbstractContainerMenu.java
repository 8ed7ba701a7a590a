// Stand-in for Minecraft's open container menu. broadcastChanges sends slot changes to the
// player's client, and this stand-in has no client inventory to update.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {}
}
