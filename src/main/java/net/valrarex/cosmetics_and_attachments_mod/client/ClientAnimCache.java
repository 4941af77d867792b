package net.valrarex.cosmetics_and_attachments_mod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Tiny client-side store for animation requests, keyed by (entityId, attachmentId).
 */
public final class ClientAnimCache {
  private ClientAnimCache() {}

  public record AnimReq(String anim, int holdTicks, boolean forceRestart, int tick) {}

  /**
   * One pending request per entity/attachment pair; a newer request overwrites an unpolled older
   * one. Concurrent map because requests and polls may come from different threads.
   */
  private static final Map<String, AnimReq> REQS = new ConcurrentHashMap<>();

  /** Negative holdTicks are clamped to 0; a null anim is stored as "". */
  public static void request(int entityId, String attachmentId, String anim, int holdTicks, boolean forceRestart) {
    if (attachmentId == null || attachmentId.isEmpty()) return;
    String key = key(entityId, attachmentId);
    REQS.put(key, new AnimReq(anim == null ? "" : anim, Math.max(0, holdTicks), forceRestart, clientTick()));
  }

  /** Poll and remove the pending request, if any. */
  public static AnimReq poll(int entityId, String attachmentId) {
    if (attachmentId == null || attachmentId.isEmpty()) return null;
    // Remove makes each request consumed once; a second poll returns null until another request
    // arrives.
    return REQS.remove(key(entityId, attachmentId));
  }

  private static String key(int entityId, String attachmentId) {
    // The separator keeps entity 1 with "2x" distinct from entity 12 with "x".
    return entityId + "|" + attachmentId;
  }

  private static int clientTick() {
    try {
      Minecraft mc = Minecraft.m_91087_();
      // Stamps 0 when no local player exists, or when the lookup throws.
      return mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_;
    } catch (Throwable t) {
      return 0;
    }
  }
}
