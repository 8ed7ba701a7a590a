// Stand-in for Minecraft's namespaced id, such as "kingdomtreasury:crown_chest".
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * Checks no characters, where Minecraft rejects a namespace or path with invalid characters.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    @Override public String toString() { return namespace + ":" + path; }
}
