// Stand-in for Minecraft's chat component: literal text or a translation key with arguments.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(key, arguments, true);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    /** The text as the player reads it, with translation keys resolved from the language files. */
    String getString();
}
