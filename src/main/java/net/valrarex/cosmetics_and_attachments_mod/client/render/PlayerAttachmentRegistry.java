/*
 * Maps normalized attachment ids to renderer factories and lazily builds one renderer per player
 * UUID and id on the first lookup. Each renderer is cached in INSTANCES until clearPlayer or
 * clearAll drops it. Ids pass through normId at both registration and lookup, so differences in
 * case or surrounding spaces resolve to the same key.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PlayerAttachmentRegistry {
    private PlayerAttachmentRegistry() {}

    private static final Logger LOGGER = LogManager.getLogger("CAAM/PlayerAttachmentRegistry");

    private static final Map<String, Supplier<? extends IPlayerAttachmentRenderer>> FACTORIES = new ConcurrentHashMap<>();
    // One renderer instance per player and attachment id
    private static final Map<UUID, Map<String, IPlayerAttachmentRenderer>> INSTANCES = new ConcurrentHashMap<>();

    public static void registerFactory(String id, Supplier<? extends IPlayerAttachmentRenderer> factory) {
        String key = normId(id);
        if (key.isEmpty() || factory == null) return;
        // A later registration replaces the factory, but renderers already cached for players keep
        // being returned until they are cleared.
        FACTORIES.put(key, factory);
    }

    /**
     * UNSAFE in multiplayer.
     */
    @Deprecated(forRemoval = true)
    public static void register(String id, IPlayerAttachmentRenderer renderer) {
        String key = normId(id);
        if (key.isEmpty() || renderer == null) return;

        LOGGER.error(
                "CAAM: register(id, rendererInstance) is UNSAFE in multiplayer because it shares state across players. " +
                        "Use registerFactory(id, MyRenderer::new). " +
                        "id={}", key);

        // The passed instance is never handed out; each factory call builds a new one through the
        // class's no-argument constructor and returns null if that fails.
        FACTORIES.put(key, () -> {
            try {
                Constructor<? extends IPlayerAttachmentRenderer> ctor =
                        renderer.getClass().getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (Throwable t) {
                LOGGER.error("CAAM: Could not create fresh renderer instance for id={} class={}. " +
                        "Attachment will not render.", key, renderer.getClass().getName(), t);
                return null;
            }
        });
    }

    /**
     * Convenience overload: resolve UUID from entity id (client).
     */
    public static IPlayerAttachmentRenderer getForPlayer(int playerId, String attachmentId) {
        UUID u = resolveUuid(playerId);
        // Ids that are not positive or that do not resolve to a Player yield null.
        if (u == null) return null;
        return getForPlayer(u, attachmentId);
    }

    public static IPlayerAttachmentRenderer getForPlayer(UUID playerUuid, String attachmentId) {
        if (playerUuid == null) return null;
        String key = normId(attachmentId);
        if (key.isEmpty()) return null;

        Supplier<? extends IPlayerAttachmentRenderer> f = FACTORIES.get(key);
        if (f == null) return null;

        // The per-player map is only created once a factory exists for the id.
        Map<String, IPlayerAttachmentRenderer> per =
                INSTANCES.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>());

        IPlayerAttachmentRenderer r = per.get(key);
        if (r != null) return r;

        try {
            r = f.get();
        } catch (Throwable t) {
            LOGGER.error("CAAM: Factory threw for attachmentId={}", key, t);
            r = null;
        }

        // A null result is not cached, so a failing factory is called again, and logs again, on
        // every lookup.
        if (r != null) per.put(key, r);
        return r;
    }

    public static void clearPlayer(int playerId) {
        UUID u = resolveUuid(playerId);
        if (u == null) return;
        clearPlayer(u);
    }

    public static void clearPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        // Factories stay registered, and the next lookup for this player builds fresh renderers.
        INSTANCES.remove(playerUuid);
    }

    public static void clearAll() {
        INSTANCES.clear();
    }

    private static UUID resolveUuid(int playerId) {
        if (playerId <= 0) return null;
        // Any exception during the lookup is swallowed and reported as null.
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91073_ == null) return null;
            Entity e = mc.f_91073_.m_6815_(playerId);
            if (!(e instanceof Player p)) return null;
            return p.m_20148_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String normId(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) return "";
        // Store canonical RL string if valid
        ResourceLocation rl = ResourceLocation.m_135820_(t.toLowerCase(Locale.ROOT));
        return rl != null ? rl.toString() : t.toLowerCase(Locale.ROOT);
    }
}
