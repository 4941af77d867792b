// Stand-in for Minecraft's HumanoidArmorLayer (part of the stand-in host, see README): each worn
// armour piece is drawn through renderArmorPiece, leggings with the inner armour model and the
// rest with the outer one, posed as the wearer's model and showing only the slot's parts, with the
// texture <namespace>:textures/models/armor/<material>_layer_<1|2>.png.
package net.minecraft.client.renderer.entity.layers;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;

/**
 * Leather colour, armour trims and the enchantment glint are never drawn in this stub; Minecraft
 * tints dyeable armour, adds its overlay layer, and draws trims and the glint where the item has
 * them.
 */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel, outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A innerModel, A outerModel) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        m_117118_(poseStack, buffers, entity, EquipmentSlot.CHEST, light, outerModel);
        m_117118_(poseStack, buffers, entity, EquipmentSlot.LEGS, light, innerModel);
        m_117118_(poseStack, buffers, entity, EquipmentSlot.FEET, light, outerModel);
        m_117118_(poseStack, buffers, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    /** renderArmorPiece. */
    private void m_117118_(PoseStack poseStack, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) {
        if (!(entity.m_6844_(slot).m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) return;
        m_117386_().m_102872_(model);
        for (ModelPart p : List.of(model.f_102808_, model.f_102809_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_)) {
            p.f_104207_ = switch (slot) {
                case HEAD -> p == model.f_102808_ || p == model.f_102809_;
                case CHEST -> p == model.f_102810_ || p == model.f_102811_ || p == model.f_102812_;
                case LEGS -> p == model.f_102810_ || p == model.f_102813_ || p == model.f_102814_;
                default -> p == model.f_102813_ || p == model.f_102814_;
            };
        }
        ResourceLocation material = ResourceLocation.m_135820_(armor.m_40401_().m_6082_());
        ResourceLocation texture = new ResourceLocation(material.m_135827_(),
                "textures/models/armor/" + material.m_135815_() + "_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1) + ".png");
        model.m_7695_(poseStack, buffers.m_6299_(RenderType.m_110431_(texture)), light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
