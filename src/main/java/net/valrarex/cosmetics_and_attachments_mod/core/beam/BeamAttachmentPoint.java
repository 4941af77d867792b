/*
 * Works out where on an entity a beam should attach, in world coordinates, for the current render
 * frame. resolve starts from the entity's interpolated position and picks a point for the
 * requested body part, scaled by the bounding-box height and width. It then rotates the caller's
 * local offset into world space through a forward/right/up basis built from the entity's rotation.
 * fromName turns loose text such as "Right Hand" into one of the part ids.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BeamAttachmentPoint {
    public static final int PART_BODY_CENTER = 0;
    public static final int PART_HEAD = 1;
    public static final int PART_CHEST = 2;
    public static final int PART_RIGHT_HAND = 3;
    public static final int PART_LEFT_HAND = 4;
    public static final int PART_RIGHT_FOOT = 5;
    public static final int PART_LEFT_FOOT = 6;

    private BeamAttachmentPoint() {
    }

    /**
     * Returns null only for a null entity. localOffset is x to the right, y up and z forward
     * relative to the part, and a null offset counts as none. Height and width are floored at 0.1
     * so tiny hitboxes still keep the parts apart.
     */
    public static Vec3 resolve(Entity entity, int bodyPartId, Vec3 localOffset, float partialTick) {
        if (entity == null) return null;
        Vec3 offset = localOffset == null ? Vec3.f_82478_ : localOffset;
        Vec3 base = entity.m_20318_(partialTick);
        double height = Math.max(0.1D, entity.m_20206_());
        double width = Math.max(0.1D, entity.m_20205_());

        // Only the head uses pitch and, for living entities, the head yaw instead of body yaw, so
        // a head beam follows where the entity looks while the other parts turn only with the
        // body.
        float yaw = entity.m_146908_();
        float pitch = 0.0F;
        if (bodyPartId == PART_HEAD) {
            pitch = entity.m_146909_();
            if (entity instanceof LivingEntity living) {
                yaw = living.m_6080_();
            }
        }

        Basis basis = basisFromRotation(pitch, yaw, bodyPartId == PART_HEAD);
        // Example for an entity 1.8 tall and 0.6 wide: the chest sits 1.116 up and 0.048 forward,
        // and the right hand 0.936 up, 0.348 right and 0.096 forward. The feet sit 0.18 up and
        // 0.132 to each side. Unknown ids fall back to mid-height.
        Vec3 vanillaBase = switch (bodyPartId) {
            case PART_HEAD -> base.m_82520_(0.0D, entity.m_20192_(), 0.0D);
            case PART_CHEST -> base.m_82520_(0.0D, height * 0.62D, 0.0D)
                    .m_82549_(basis.forward.m_82490_(width * 0.08D));
            case PART_RIGHT_HAND -> base.m_82520_(0.0D, height * 0.52D, 0.0D)
                    .m_82549_(basis.right.m_82490_(width * 0.58D))
                    .m_82549_(basis.forward.m_82490_(width * 0.16D));
            case PART_LEFT_HAND -> base.m_82520_(0.0D, height * 0.52D, 0.0D)
                    .m_82549_(basis.right.m_82490_(-width * 0.58D))
                    .m_82549_(basis.forward.m_82490_(width * 0.16D));
            case PART_RIGHT_FOOT -> base.m_82520_(0.0D, height * 0.10D, 0.0D)
                    .m_82549_(basis.right.m_82490_(width * 0.22D));
            case PART_LEFT_FOOT -> base.m_82520_(0.0D, height * 0.10D, 0.0D)
                    .m_82549_(basis.right.m_82490_(-width * 0.22D));
            case PART_BODY_CENTER -> base.m_82520_(0.0D, height * 0.50D, 0.0D);
            default -> base.m_82520_(0.0D, height * 0.50D, 0.0D);
        };

        return vanillaBase
                .m_82549_(basis.right.m_82490_(offset.f_82479_))
                .m_82549_(basis.up.m_82490_(offset.f_82480_))
                .m_82549_(basis.forward.m_82490_(offset.f_82481_));
    }

    /**
     * Trims, lowercases and turns hyphens and spaces into underscores, so "Left-Hand" and "left
     * hand" both match left_hand. Null and unrecognised names give PART_BODY_CENTER.
     */
    public static int fromName(String raw) {
        if (raw == null) return PART_BODY_CENTER;
        String key = raw.trim().toLowerCase().replace('-', '_').replace(' ', '_');
        return switch (key) {
            case "head", "face", "eye", "eyes", "laser_eye", "laser_eyes" -> PART_HEAD;
            case "chest", "torso", "body", "body_center", "center" -> PART_CHEST;
            case "right_hand", "righthand", "right_arm", "rightarm", "r_hand", "rh" -> PART_RIGHT_HAND;
            case "left_hand", "lefthand", "left_arm", "leftarm", "l_hand", "lh" -> PART_LEFT_HAND;
            case "right_foot", "rightfoot", "right_leg", "rightleg", "r_foot", "rf" -> PART_RIGHT_FOOT;
            case "left_foot", "leftfoot", "left_leg", "leftleg", "l_foot", "lf" -> PART_LEFT_FOOT;
            default -> PART_BODY_CENTER;
        };
    }

    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    /**
     * Builds an orthonormal frame. Without pitch, forward stays horizontal and up is forced to
     * world up. If forward points straight up or down, its cross product with world up is zero, so
     * right falls back to the horizontal direction at yaw plus 90. Each check for a squared length
     * under 0.0001 keeps the normalisations from working on a zero vector.
     */
    private static Basis basisFromRotation(float xRot, float yRot, boolean includePitch) {
        Vec3 forward = Vec3.m_82498_(includePitch ? xRot : 0.0F, yRot);
        if (forward.m_82556_() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();

        Vec3 right = forward.m_82537_(WORLD_UP);
        if (right.m_82556_() < 0.0001D) {
            right = Vec3.m_82498_(0.0F, yRot + 90.0F);
        }
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();

        Vec3 up = right.m_82537_(forward);
        if (up.m_82556_() < 0.0001D) {
            up = WORLD_UP;
        }
        up = up.m_82541_();
        if (!includePitch) {
            up = WORLD_UP;
        }
        return new Basis(forward, right, up);
    }

    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }
}
