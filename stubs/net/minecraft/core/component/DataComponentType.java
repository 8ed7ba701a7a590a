// Stand-in for Minecraft's item data component type, such as a custom name.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
