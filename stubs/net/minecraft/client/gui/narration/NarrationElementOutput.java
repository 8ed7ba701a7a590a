// Stand-in for Minecraft's narration output; the stand-in client has no narrator.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
