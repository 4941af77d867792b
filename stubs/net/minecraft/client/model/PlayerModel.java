// Stand-in for Minecraft's PlayerModel (part of the stand-in host, see README): the humanoid parts
// plus sleeves, pants and jacket, which follow their arm, leg and body.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;

    /**
     * The slim flag is ignored here and no ear or cloak parts are looked up, unlike Minecraft's
     * PlayerModel, which keeps slim and fetches both.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    /** bodyParts. */
    @Override
    protected Iterable<ModelPart> m_5608_() {
        List<ModelPart> all = new ArrayList<>();
        super.m_5608_().forEach(all::add);
        all.addAll(List.of(f_103376_, f_103377_, f_103374_, f_103375_, f_103378_));
        return all;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }

}
