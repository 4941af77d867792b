// Stand-in for Minecraft's PlayerRenderer with Forge's render events (part of the stand-in host,
// see README): RenderPlayerEvent.Pre may cancel the drawing; setModelProperties shows every part;
// its layers draw the armour worn and the items held; the hands are drawn through renderHand in
// first person.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) {
        super(ctx, new PlayerModel<>(ctx.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
        // Only armour and held-item layers are added; Minecraft's player renderer also adds arrow,
        // cape, elytra, custom-head, parrot and bee-stinger layers, among others.
        m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_))));
        m_115326_(new ItemInHandLayer<>(this));
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        m_117818_(player);
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, poseStack, buffers, light))) return;
        super.m_7392_(player, yaw, partialTick, poseStack, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, poseStack, buffers, light));
    }

    /** setModelProperties: every part shown, crouching from the player. */
    private void m_117818_(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> m = m_7200_();
        // Every part, hat and outer layers included, is shown whatever the skin settings;
        // Minecraft follows the player's chosen model parts, shows spectators only their head, and
        // sets arm poses.
        for (ModelPart p : new ModelPart[] { m.f_102808_, m.f_102809_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_,
                m.f_102814_, m.f_103374_, m.f_103375_, m.f_103376_, m.f_103377_, m.f_103378_ }) {
            p.f_104207_ = true;
        }
        m.f_102817_ = player.m_6047_();
    }

    @Override
    protected void m_7546_(AbstractClientPlayer player, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }

    /** renderRightHand. */
    public void m_117770_(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        m_117775_(poseStack, buffers, light, player, m_7200_().f_102811_, m_7200_().f_103375_);
    }

    /** renderLeftHand. */
    public void m_117813_(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        m_117775_(poseStack, buffers, light, player, m_7200_().f_102812_, m_7200_().f_103374_);
    }

    /** renderHand: the arm and its sleeve at rest, with the player's skin. */
    private void m_117775_(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> m = m_7200_();
        m_117818_(player);
        m.f_102608_ = 0.0F;
        m.f_102817_ = false;
        m.f_102818_ = 0.0F;
        m.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.f_104203_ = 0.0F;
        arm.m_104301_(poseStack, buffers.m_6299_(RenderType.m_110446_(player.m_108560_())), light, OverlayTexture.f_118083_);
        sleeve.f_104203_ = 0.0F;
        sleeve.m_104301_(poseStack, buffers.m_6299_(RenderType.m_110473_(player.m_108560_())), light, OverlayTexture.f_118083_);
    }
}
