/*
 * Sends a base-skin id to the client or server API call, based on the running distribution and
 * whether the entity is a ServerPlayer.
 */
package net.valrarex.cosmetics_and_attachments_mod.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;

/** Safe helpers for client/shared code. */
public final class PlayerVisualsUtil {
    private PlayerVisualsUtil() {}

    /**
     * A null target or a non-player entity is ignored on either side.
     */
    public static void setBaseSkin(Entity target, String id) {
        if (target == null) return;

        // Client: only apply on non-server players
        if (FMLEnvironment.dist.isClient() && !(target instanceof ServerPlayer)) {
            if (target instanceof Player player) {
                CAAMApi.setBaseSkinClient(player, id);
            }
            return;
        }

        // Server: apply to ServerPlayer
        if (target instanceof ServerPlayer sp) {
            // Reached on a dedicated server, and on a client dist for ServerPlayer instances such
            // as those of an integrated server.
            CAAMApi.setBaseSkinServer(sp, id);
        }
        // Else: ignore
    }
}
