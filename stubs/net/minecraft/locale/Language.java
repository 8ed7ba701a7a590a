// Stand-in for Minecraft's language table: the en_us.json of every loaded mod's assets on the
// class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

public final class Language {
    private static Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() { return instance; }

    /** Reads the language files of the loaded mods; called by the host once mods are loaded. */
    public static void load(List<String> mods) {
        Map<String, String> entries = new HashMap<>();
        try {
            for (String mod : mods) {
                for (URL file : Collections.list(Language.class.getClassLoader().getResources("assets/" + mod + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        instance = new Language(Map.copyOf(entries));
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
