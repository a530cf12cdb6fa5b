/* Stand-in for FML's ModConfig (stubs/): a registered config spec with its type and file name; registering loads it
   from (or writes it to) that file in the config folder, and reloadChanged() plays NeoForge's file watcher. */
package net.neoforged.fml.config;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
        LOADED.add(this);
    }

    private static final List<ModConfig> LOADED = new CopyOnWriteArrayList<>();

    /** Host side: every registered config whose file changed since it was last read or written is read again. */
    public static void reloadChanged() {
        for (ModConfig c : LOADED) {
            c.spec.reloadIfChanged();
        }
    }

    @Override
    public String toString() {
        return modId + ":" + fileName + " (" + type + ", " + spec.getClass().getSimpleName() + ")";
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
