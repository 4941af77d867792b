/*
 * Starts or stops a named animation on the local player only. Each request first takes effect on
 * the client through ClientPlayerAnimationManager, including its client tags. It then sends a
 * PlayerAnimationControlPacket to the server. Calls for any other entity return without doing
 * anything.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;
import net.valrarex.cosmetics_and_attachments_mod.core.network.PlayerAnimationControlPacket;

public final class ClientPlayerAnimationRequests {
    private ClientPlayerAnimationRequests() {}

    public static void requestStart(Entity entity, String animationName, int fadeInTicks, int fadeOutTicks, float speed) {
        if (!isLocalPlayer(entity)) {
            return;
        }
        // An animation that is already playing is left alone. Repeated start requests neither
        // restart it nor send another packet.
        if (ClientPlayerAnimationManager.isPlaying(entity.m_19879_(), animationName)) {
            return;
        }

        ClientPlayerAnimationManager.startLocal(entity.m_19879_(), animationName, fadeInTicks, fadeOutTicks, speed);
        // The tag state comes from a second isPlaying check after startLocal. If the start did not
        // take, the tags record it as not playing.
        ClientPlayerAnimationManager.setClientTags(
                entity,
                ClientPlayerAnimationManager.isPlaying(entity.m_19879_(), animationName),
                animationName
        );
        ModMessages.sendToServer(new PlayerAnimationControlPacket(true, animationName, fadeInTicks, fadeOutTicks, speed));
    }

    public static void requestEnd(Entity entity, String animationName, int fadeOutTicks) {
        if (!isLocalPlayer(entity)) {
            return;
        }

        ClientPlayerAnimationManager.setClientTags(entity, false, "");
        ClientPlayerAnimationManager.endLocal(entity.m_19879_(), animationName, fadeOutTicks);
        // Only the name and fade-out come from the caller. The end packet always carries a fade-in
        // of 0 and a speed of 1.0.
        ModMessages.sendToServer(new PlayerAnimationControlPacket(false, animationName, 0, fadeOutTicks, 1.0F));
    }

    private static boolean isLocalPlayer(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns false while that field is null, so any request made before it is set is ignored.
        return minecraft.f_91074_ != null && entity == minecraft.f_91074_;
    }
}
