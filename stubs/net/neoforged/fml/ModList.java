// Stand-in for FML's list of the mods that the host loaded.
package net.neoforged.fml;

import java.util.List;

public final class ModList {
    private static ModList instance = new ModList(List.of());
    private final List<String> mods;

    ModList(List<String> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() { return instance; }

    static void set(ModList loaded) { instance = loaded; }

    public boolean isLoaded(String modId) { return mods.contains(modId); }
}
