// Stand-in for Minecraft's (integrated) MinecraftServer (part of the stand-in host, see README):
// its levels and its players.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static MinecraftServer current;
    /**
     * Levels are made on demand here, while Minecraft's getLevel gives null for an unknown
     * dimension.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer() { current = this; }

    public static MinecraftServer current() { return current; }

    /** getLevel: the level of a dimension, made on first use. */
    public ServerLevel m_129880_(ResourceKey<Level> dim) { return levels.computeIfAbsent(dim, ServerLevel::new); }

    public List<ServerPlayer> allPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerLevel l : levels.values()) out.addAll(l.m_6907_());
        return out;
    }

    public List<ServerLevel> allLevels() { return new ArrayList<>(levels.values()); }
}
