// Stand-in for Minecraft's formatted text run: one line of plain text here.
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
