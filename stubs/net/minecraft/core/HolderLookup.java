// Stand-in for Minecraft's registry lookup that saved data receives; nothing here reads it.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
