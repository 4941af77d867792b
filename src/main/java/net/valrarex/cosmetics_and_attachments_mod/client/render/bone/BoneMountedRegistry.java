package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Registry of bone-mounted profiles and the entities mounted for each player.
 *
 * <p>Profiles are keyed by normalized attachment id. Mounted entities are stored per player UUID.</p>
 */
public final class BoneMountedRegistry {
    private BoneMountedRegistry() {}

    private static final Map<String, BoneMountedProfile> BY_ID = new ConcurrentHashMap<>();

    // player uuid -> attachment id -> mounted entity
    private static final Map<UUID, Map<String, Entity>> MOUNTED_BY_UUID = new ConcurrentHashMap<>();
    // lookup for callers that only have the entity id
    private static final Map<Integer, UUID> ID_TO_UUID = new ConcurrentHashMap<>();

    public static void register(BoneMountedProfile prof) {
        if (prof == null) return;
        String key = normId(prof.attachmentId);
        if (key.isEmpty()) return;
        BY_ID.put(key, prof);
    }

    public static BoneMountedProfile get(String attachmentId) {
        String key = normId(attachmentId);
        if (key.isEmpty()) return null;
        return BY_ID.get(key);
    }

    public static void setMountedEntity(int playerId, UUID playerUuid, String attachmentId, Entity mount) {
        String key = normId(attachmentId);
        if (key.isEmpty()) return;

        // Ids of zero or below and a null uuid are rejected before the id-to-uuid lookup is
        // recorded.
        if (playerId <= 0 || playerUuid == null) return;
        // The id mapping is recorded even when the mount is null, so the int-id overloads can
        // later find this player.
        ID_TO_UUID.put(playerId, playerUuid);

        // A null mount means removal rather than storing null, which ConcurrentHashMap would
        // reject.
        if (mount == null) {
            removeMountedEntity(playerUuid, key);
            return;
        }

        MOUNTED_BY_UUID.computeIfAbsent(playerUuid, u -> new ConcurrentHashMap<>()).put(key, mount);
    }

    /**
     * Does nothing until the uuid overload has recorded this player's id at least once.
     */
    public static void setMountedEntity(int playerId, String attachmentId, Entity mount) {
        UUID uuid = ID_TO_UUID.get(playerId);
        if (uuid == null) return;
        setMountedEntity(playerId, uuid, attachmentId, mount);
    }

    public static Entity getMountedEntity(UUID playerUuid, String attachmentId) {
        String key = normId(attachmentId);
        if (key.isEmpty() || playerUuid == null) return null;
        Map<String, Entity> map = MOUNTED_BY_UUID.get(playerUuid);
        if (map == null) return null;
        return map.get(key);
    }

    /** Mounted entity for a player's attachment, looked up by the player's entity id. */
    public static Entity getMountedEntity(int playerId, String attachmentId) {
        UUID uuid = ID_TO_UUID.get(playerId);
        if (uuid == null) return null;
        return getMountedEntity(uuid, attachmentId);
    }

    public static void removeMountedEntity(UUID playerUuid, String attachmentId) {
        String key = normId(attachmentId);
        if (key.isEmpty() || playerUuid == null) return;
        Map<String, Entity> map = MOUNTED_BY_UUID.get(playerUuid);
        if (map == null) return;
        map.remove(key);
        // Empty per-player maps are dropped so the outer map does not keep entries for players
        // with no mounts.
        if (map.isEmpty()) MOUNTED_BY_UUID.remove(playerUuid);
    }

    public static void removeMountedEntity(int playerId, String attachmentId) {
        UUID uuid = ID_TO_UUID.get(playerId);
        if (uuid == null) return;
        removeMountedEntity(uuid, attachmentId);
    }

    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        // Leaves the entity id to uuid mapping in place; only the int overload removes it.
        MOUNTED_BY_UUID.remove(playerUuid);
    }

    public static void clearForPlayer(int playerId) {
        UUID uuid = ID_TO_UUID.remove(playerId);
        if (uuid != null) MOUNTED_BY_UUID.remove(uuid);
    }

    public static void clearAllMounted() {
        MOUNTED_BY_UUID.clear();
        ID_TO_UUID.clear();
    }

    /**
     * Both forms of the same id map to one key, e.g. " Foo:Bar " becomes "foo:bar": the text is
     * lowercased before it is parsed, and the parsed resource location string is used.
     */
    private static String normId(String id) {
        // null, blank and "null" ids normalize to ""
        if (id == null) return "";
        String s = id.trim();
        // A literal "null", in any case, is treated as absent.
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";

        // The parse returns null instead of throwing on invalid input, which leads to the
        // lowercase fallback.
        ResourceLocation rl = ResourceLocation.m_135820_(s.toLowerCase(Locale.ROOT));
        if (rl != null) return rl.toString();

        // fallback for ids that aren't valid resource locations
        return s.toLowerCase(Locale.ROOT);
    }
}
