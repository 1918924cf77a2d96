// Stand-in for Forge's mod loading (host part): scans each class root that holds META-INF/mods.toml,
// registers every @Mod.EventBusSubscriber class (nested ones too) on the bus it names and constructs
// the @Mod class, then loads the configs it registered. Not Forge's code.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public class ModLoader {
    public static void load(EventBus forgeBus, EventBus modBus) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            for (String name : classNames(url)) {
                Class<?> type;
                try {
                    type = Class.forName(name, false, loader);
                } catch (LinkageError e) {
                    continue;
                }
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // The modid is ignored here, while Forge registers a subscriber only with the mod
                // whose id it names, and only on the sides listed in its value.
                if (subscriber != null) (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : forgeBus).register(type);
                if (type.isAnnotationPresent(Mod.class)) mods.add(type);
            }
        }
        // Forge constructs each mod before registering that mod's subscribers, while here the
        // subscribers come first.
        for (Class<?> mod : mods) mod.getDeclaredConstructor().newInstance();
        ModLoadingContext.get().loadConfigs();
    }

    private static List<String> classNames(URL modsToml) throws Exception {
        List<String> entries = new ArrayList<>();
        String spec = modsToml.toString();
        if (spec.startsWith("jar:")) {
            try (JarFile jar = new JarFile(new File(new URI(spec.substring(4, spec.indexOf("!/")))))) {
                jar.stream().map(ZipEntry::getName).forEach(entries::add);
            }
        } else {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(entries::add);
            }
        }
        List<String> names = new ArrayList<>();
        for (String entry : entries) {
            if (entry.endsWith(".class") && !entry.endsWith("module-info.class")) {
                names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
            }
        }
        return names;
    }
}
