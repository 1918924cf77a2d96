// Stand-in for Forge's ModLoadingContext: registerConfig keeps the spec, and the mod loader loads it
// from config/<fileName> once every mod is constructed, writing the file with its defaults when it is
// missing.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /** Host part: the config folder of the running server. */
    public static Path configDir = Path.of("config");
    private final Map<ForgeConfigSpec, String> configs = new LinkedHashMap<>();

    public static ModLoadingContext get() { return INSTANCE; }

    /**
     * The type is ignored here, while Forge loads SERVER configs per world from its serverconfig
     * folder, not from config.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        spec.unload();
        configs.put(spec, fileName);
    }

    /** Host part: loads the registered configs. */
    void loadConfigs() {
        configs.forEach((spec, fileName) -> spec.load(configDir.resolve(fileName)));
    }
}
