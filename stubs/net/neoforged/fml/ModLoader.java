// Stand-in for FML's mod loading, once per game: the mods that a META-INF/neoforge.mods.toml on
// the class path declares are constructed from their @Mod classes with a new mod event bus, the
// optional mods named by the host are marked loaded beside them, the language files are read,
// and registration runs on the mod bus.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static IEventBus modBus;

    private ModLoader() {}

    public static synchronized IEventBus load(String... optionalMods) {
        if (modBus != null) throw new IllegalStateException("Mods are loaded once per game");
        try {
            ClassLoader loader = ModLoader.class.getClassLoader();
            List<String> declared = new ArrayList<>();
            for (URL file : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream input = file.openStream()) {
                    boolean mods = false;
                    // Reads modId lines with a pattern inside [[mods]] tables instead of parsing
                    // TOML, so ids written in other TOML forms are missed.
                    for (String line : new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (line.trim().startsWith("[")) mods = line.trim().equals("[[mods]]");
                        Matcher id = MOD_ID.matcher(line);
                        if (mods && id.find()) declared.add(id.group(1));
                    }
                }
            }
            Map<String, Class<?>> entries = entryClasses(loader);
            List<String> loaded = new ArrayList<>(declared);
            loaded.addAll(List.of(optionalMods));
            ModList.set(new ModList(loaded));
            Language.load(loaded);
            IEventBus bus = new EventBus();
            for (String id : declared) {
                Class<?> entry = entries.get(id);
                if (entry == null) throw new IllegalStateException("Mod " + id + " has no @Mod entry class");
                // Only a constructor taking just the mod bus is tried; NeoForge also accepts ones
                // taking the mod container or dist.
                entry.getConstructor(IEventBus.class).newInstance(bus);
            }
            // Only these two registration events are posted; the setup and lifecycle events
            // NeoForge fires are not.
            bus.post(new RegisterEvent());
            bus.post(new RegisterPayloadHandlersEvent());
            return modBus = bus;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (ReflectiveOperationException | URISyntaxException failure) {
            throw new IllegalStateException("Mod loading failed", failure);
        }
    }

    private static Map<String, Class<?>> entryClasses(ClassLoader loader) throws IOException, URISyntaxException, ClassNotFoundException {
        Map<String, Class<?>> entries = new HashMap<>();
        for (URL root : Collections.list(loader.getResources(""))) {
            // Only class-path folders are scanned, so @Mod classes inside jars are not found,
            // unlike FML.
            if (!root.getProtocol().equals("file")) continue;
            Path base = Path.of(root.toURI());
            List<Path> classes;
            try (Stream<Path> files = Files.walk(base)) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                Mod mod = Class.forName(name, false, loader).getAnnotation(Mod.class);
                if (mod != null) entries.put(mod.value(), Class.forName(name, true, loader));
            }
        }
        return entries;
    }
}
