// Stand-in for Fabric Loader (it can't be had here): config/ under a game folder, and the ids of the
// mods the host has loaded. The host sets both.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");
    private Set<String> loadedMods = Set.of();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void setLoadedMods(Collection<String> ids) {
        this.loadedMods = Set.copyOf(ids);
    }
}
