/*
 * Answers animation questions for a player by passing its UUID, and its f_19797_ value as the
 * current tick, to ClientAttachmentAnimCache. A null player gives an empty string or false, as
 * does a missing cache entry.
 */
package net.valrarex.cosmetics_and_attachments_mod.client;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class ClientAnimQuery {
    private ClientAnimQuery() {}

    public static String getActiveAnim(Player player, String attachmentId) {
        if (player == null) return "";
        UUID u = player.m_20148_();
        int tickNow = player.f_19797_;
        ClientAttachmentAnimCache.Entry e = ClientAttachmentAnimCache.getActive(u, attachmentId, tickNow);
        // Callers get an empty string rather than null when nothing is active, so they can compare
        // the result without a null check.
        return (e == null) ? "" : e.anim;
    }

    public static String getAnyActiveAnim(Player player) {
        if (player == null) return "";
        UUID u = player.m_20148_();
        int tickNow = player.f_19797_;
        ClientAttachmentAnimCache.Entry e = ClientAttachmentAnimCache.getAnyActive(u, tickNow);
        return (e == null) ? "" : e.anim;
    }

    public static boolean isAnyAnimPlaying(Player player) {
        if (player == null) return false;
        return ClientAttachmentAnimCache.isAnyActive(player.m_20148_(), player.f_19797_);
    }
}
