// Stand-in for Minecraft's game modes.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, SPECTATOR }
