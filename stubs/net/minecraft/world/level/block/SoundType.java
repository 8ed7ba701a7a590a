// Stand-in for Minecraft's block sounds; the stand-in plays none.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType WOOD = new SoundType();

    private SoundType() {}
}
