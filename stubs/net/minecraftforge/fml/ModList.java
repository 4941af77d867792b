// Stand-in for Forge's ModList (part of the stand-in host, see README): the ids the host loaded.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new CopyOnWriteArraySet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Host side: marks a mod id as loaded. */
    public void add(String modId) { loaded.add(modId); }
}
