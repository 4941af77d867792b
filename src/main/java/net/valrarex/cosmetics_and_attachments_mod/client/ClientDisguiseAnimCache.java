/*
 * Holds at most one pending animation request per disguise entity UUID; a new request replaces the
 * old one. request works out a tick budget from ClientAnimDurationRegistry. peek reads without
 * removing, so a request stays until clear or clearAll is called.
 */
package net.valrarex.cosmetics_and_attachments_mod.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-shot animation requests for disguise entities.
 *
 * Stored by entity UUID so it can be resolved to the live entity during render.
 */
public final class ClientDisguiseAnimCache {
    private ClientDisguiseAnimCache() {}

    /**
     * ticksLeft is the only mutable field and starts at zero or more; loops is at least 1 and null
     * strings become "".
     */
    public static final class Req {
        public final UUID entityUuid;
        public final int entityId;
        public final String attachmentId;
        public final String anim;
        public int ticksLeft;
        public final int loops;
        public final boolean playToEnd;
        public final boolean restart;

        public Req(UUID entityUuid, int entityId, String attachmentId, String anim, int loops, boolean playToEnd, boolean restart, int ticksLeft) {
            this.entityUuid = entityUuid;
            this.entityId = entityId;
            this.attachmentId = attachmentId == null ? "" : attachmentId;
            this.anim = anim == null ? "" : anim;
            this.loops = loops <= 0 ? 1 : loops;
            this.playToEnd = playToEnd;
            this.restart = restart;
            this.ticksLeft = Math.max(0, ticksLeft);
        }
    }

    private static final Map<UUID, Req> BY_UUID = new ConcurrentHashMap<>();

    public static void request(UUID entityUuid,
                               int entityId,
                               String attachmentId,
                               String anim,
                               int loops,
                               boolean playToEnd,
                               boolean restart) {
        if (entityUuid == null) return;

        // A real budget applies only with playToEnd and a positive registered duration: for
        // example, 30 ticks with 2 loops gives 60. Every other case gets 1 tick.
        int l = loops <= 0 ? 1 : loops;
        int ticks = 1; // fallback
        if (playToEnd) {
            int dur = ClientAnimDurationRegistry.get(attachmentId, anim);
            if (dur > 0) ticks = dur * l;
        }

        BY_UUID.put(entityUuid, new Req(entityUuid, entityId, attachmentId, anim, l, playToEnd, restart, ticks));
    }

    /**
     * Does not remove or count down the request; callers that consume it must call clear
     * themselves.
     */
    public static Req peek(UUID entityUuid) {
        if (entityUuid == null) return null;
        return BY_UUID.get(entityUuid);
    }

    public static void clear(UUID entityUuid) {
        if (entityUuid == null) return;
        BY_UUID.remove(entityUuid);
    }

    public static void clearAll() {
        BY_UUID.clear();
    }
}
