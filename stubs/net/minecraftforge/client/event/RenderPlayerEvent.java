// Stand-in for Forge's RenderPlayerEvent (part of the stand-in host, see README).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/**
 * This class extends Event directly; Forge's extends PlayerEvent, so a PlayerEvent listener gets
 * it there but not here.
 */
public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final PlayerRenderer renderer;
    private final float partialTick;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int light;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
                                MultiBufferSource buffers, int light) {
        this.player = player;
        this.renderer = renderer;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.light = light;
    }

    public Player getEntity() { return player; }

    public PlayerRenderer getRenderer() { return renderer; }

    public float getPartialTick() { return partialTick; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return buffers; }

    public int getPackedLight() { return light; }

    public static class Pre extends RenderPlayerEvent {
        public Pre(Player p, PlayerRenderer r, float pt, PoseStack ps, MultiBufferSource b, int light) { super(p, r, pt, ps, b, light); }
    }

    /**
     * Post can be cancelled here because this stub's Event accepts setCanceled on any event; in
     * Forge, Post is not cancelable and setCanceled throws.
     */
    public static class Post extends RenderPlayerEvent {
        public Post(Player p, PlayerRenderer r, float pt, PoseStack ps, MultiBufferSource b, int light) { super(p, r, pt, ps, b, light); }
    }
}
