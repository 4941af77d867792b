/*
 * Keeps one render-only dummy entity per player and attachment id so it can be reused across
 * frames. getOrCreate picks one of two maps by whether the profile's bone is DETACHED, then
 * returns the cached entity or builds and caches a new one. clearPlayer and clearAll only drop
 * entries from these maps. Both maps are ConcurrentHashMaps, and keys are normalized through
 * ClientPlayerVisualsCache.normId.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;

/**
 * Owns and caches dummy entities for mounted attachments.
 *
 * <p>Mounted dummies and detached dummies are kept in separate maps.</p>
 */
public final class BoneMountedDummyManager {
    private BoneMountedDummyManager() {}

    // player uuid -> attachment id -> dummy entity
    private static final Map<UUID, Map<String, Entity>> DUMMIES_MOUNTED = new ConcurrentHashMap<>();

    // separate cache for detached-world dummies
    private static final Map<UUID, Map<String, Entity>> DUMMIES_DETACHED = new ConcurrentHashMap<>();

    /** Returns a cached dummy for the (player, attachment) pair, creating/recreating if needed. */
    public static Entity getOrCreate(Player player, BoneMountedProfile prof, Level level) {
        if (player == null || prof == null || level == null) return null;

        // DETACHED profiles use their own map, so a detached dummy and a mounted dummy for the
        // same player and id never replace each other.
        Map<UUID, Map<String, Entity>> root = (prof.bone == PlayerBone.DETACHED) ? DUMMIES_DETACHED : DUMMIES_MOUNTED;
        final UUID uuid = player.m_20148_();
        Map<String, Entity> per = root.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>());

        final String key = ClientPlayerVisualsCache.normId(prof.attachmentId);
        if (key.isEmpty()) return null;

        Entity ent = per.get(key);
        // The cached entity is rebuilt when it is missing, removed, from a level other than the
        // one passed in, or of a type other than the profile's current dummyType. The old instance
        // is simply overwritten in the map.
        if (ent == null || ent.m_213877_() || ent.m_9236_() != level || ent.m_6095_() != prof.dummyType) {
            ent = prof.dummyType.m_20615_(level);
            if (ent == null) return null;

            // The third flag, and the Mob-only one, are set inside try blocks, so a throw there
            // still leaves the dummy cached and returned.
            ent.m_20331_(true);
            ent.m_20242_(true);
            try { ent.m_20225_(true); } catch (Throwable ignored) {}

            if (ent instanceof Mob m) {
                try { m.m_21557_(true); } catch (Throwable ignored) {}
            }

            per.put(key, ent);
        }
        return ent;
    }

    /**
     * Clears the player's entries in both maps, detached and mounted.
     */
    public static void clearPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        DUMMIES_MOUNTED.remove(playerUuid);
        DUMMIES_DETACHED.remove(playerUuid);
    }

    public static void clearAll() {
        DUMMIES_MOUNTED.clear();
        DUMMIES_DETACHED.clear();
    }
}
