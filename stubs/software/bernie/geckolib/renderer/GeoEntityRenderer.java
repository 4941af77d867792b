// Stand-in for GeckoLib 4's GeoEntityRenderer (part of the stand-in host, see README): draws an
// entity's baked model bone by bone. The entity is turned to its body yaw (GeckoLib models are
// drawn Y-up, without the vanilla flip), then each top-level bone goes through renderRecursively,
// which poses the bone (position with X negated, pivot, rotation Z-Y-X, scale, back from the
// pivot), emits its cubes' quads, each turned about its own pivot, through the pose stack into the
// vertex consumer, labelled with the bone's name as a ModelPart labels its vertices, and recurses
// into its children the same way.
package software.bernie.geckolib.renderer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    private final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model) {
        super(ctx);
        this.model = model;
    }

    /** getTextureLocation. */
    @Override
    public ResourceLocation m_5478_(T animatable) { return model.getTextureResource(animatable); }

    /** render. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Bones are drawn as they stand; GeckoLib first runs the animatable's animations to pose
        // them.
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity));
        RenderType type = RenderType.m_110458_(m_5478_(entity));
        VertexConsumer buffer = buffers.m_6299_(type);
        float bodyYaw = entity instanceof LivingEntity le
                ? Mth.m_14189_(partialTick, le.f_20884_, le.f_20883_)
                : Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        for (GeoBone bone : baked.topLevelBones()) {
            renderRecursively(poseStack, entity, bone, type, buffers, buffer, false, partialTick, light,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, light);
    }

    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        prepMatrixForBone(poseStack, bone);
        renderCubesOfBone(poseStack, bone, buffer, red, green, blue, alpha);
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                        packedLight, packedOverlay, red, green, blue, alpha);
            }
        }
        poseStack.m_85849_();
    }

    /** The bone's transform: its position (X negated), then its rotation and scale about its pivot (pixels / 16). */
    static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.m_252880_(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
        poseStack.m_252880_(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.m_252880_(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }

    /** Emits the bone's cubes unless it is hidden, labelled with its name. */
    static void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, float r, float g, float b, float a) {
        if (bone.isHidden()) return;
        String outer = buffer instanceof BufferBuilder bb ? bb.part() : null;
        if (buffer instanceof BufferBuilder bb) bb.setPart(bone.getName());
        for (GeoCube cube : bone.getCubes()) {
            Vec3 pivot = cube.pivot(), rot = cube.rotation();
            Matrix4f m = new Matrix4f(poseStack.m_85850_().m_252922_())
                    .translate((float) pivot.f_82479_ / 16.0F, (float) pivot.f_82480_ / 16.0F, (float) pivot.f_82481_ / 16.0F)
                    .rotate(new Quaternionf().rotationZYX((float) rot.f_82481_, (float) rot.f_82480_, (float) rot.f_82479_))
                    .translate((float) -pivot.f_82479_ / 16.0F, (float) -pivot.f_82480_ / 16.0F, (float) -pivot.f_82481_ / 16.0F);
            for (GeoQuad quad : cube.quads()) {
                for (GeoVertex v : quad.vertices()) {
                    Vector3f p = v.position();
                    // Position and colour only; GeckoLib also writes UV, overlay, light and normal
                    // for each vertex.
                    buffer.vertex(m.transform(new Vector4f(p.x(), p.y(), p.z(), 1.0F)), r, g, b, a);
                }
            }
        }
        if (outer != null) ((BufferBuilder) buffer).setPart(outer);
    }
}
