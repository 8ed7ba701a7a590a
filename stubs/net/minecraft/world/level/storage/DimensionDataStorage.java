// Stand-in for Minecraft's saved data storage of one dimension: <folder>/<key>.dat, read through
// the factory's loader when the file exists, created by the factory's constructor when there is
// no file or loading it failed, and written back when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String key) {
        T data = (T) cache.get(key);
        if (data != null) return data;
        Path file = folder.resolve(key + ".dat");
        if (Files.exists(file)) {
            try {
                data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), registries);
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Error loading saved data: {}", key, failure);
            }
        }
        if (data == null) data = factory.constructor().get();
        cache.put(key, data);
        return data;
    }

    /**
     * A write failure throws and stops the remaining saves, where Minecraft logs it; no data
     * version is written, and none is fixed on load.
     */
    public void save() {
        cache.forEach((key, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(root, folder.resolve(key + ".dat"));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            data.setDirty(false);
        });
    }
}
