/*
 * Works out world-space points where beams attach to a body part of an entity, for a body part id
 * plus a local offset. The player render path calls captureRenderedPlayerParts, which stores
 * per-part matrices keyed by entity id and stamped with the level's game time. resolve then tries,
 * in order, a camera-space anchor for the local first-person player, those captured matrices, a
 * freshly posed copy of the renderer's player model, and finally BeamAttachmentPoint.resolve.
 * Results outside the first-person branch are then rotated by the flight pose from
 * ClientFlightVisuals when one exists.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.core.beam.BeamAttachmentPoint;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightVisuals;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-only beam origin resolver.
 *
 * Third-person players use the vanilla player model hierarchy captured during the player's
 * render pass, falling back to an evaluated model pose and then to the shared attachment point.
 *
 * Local first-person beams use the camera basis instead of the vanilla arm matrix.
 */
public final class ClientBeamAttachmentTransforms {
    private ClientBeamAttachmentTransforms() {
    }

    /**
     * Reference up axis for building the camera basis and its fallback when the derived up vector
     * degenerates.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    /**
     * Small vertical lift applied to first-person resolved origins.
     */
    private static final double FIRST_PERSON_Y_LIFT = 0.10D;

    /**
     * Latest captured matrices per entity id; each capture replaces the previous entry for that
     * player.
     */
    private static final Map<Integer, RenderedPlayerParts> RENDERED_PLAYER_PARTS =
            new HashMap<>();

    /**
     * Capture the player model part matrices for the current render frame.
     */
    public static void captureRenderedPlayerParts(
            AbstractClientPlayer player,
            PlayerRenderer renderer,
            float partialTick
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        // A loaded level is required because every capture is stamped with its game time for the
        // staleness check.
        if (minecraft.f_91073_ == null || player == null || renderer == null) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();

        if (model == null) {
            return;
        }

        // The root matrix is built once and shared by every part, since all parts hang from the
        // same entity transform.
        Matrix4f root = buildVanillaPlayerRootMatrix(player, partialTick);
        RenderedPlayerParts parts =
                new RenderedPlayerParts(minecraft.f_91073_.m_46467_());

        capturePart(parts, BeamAttachmentPoint.PART_HEAD, root, model.f_102808_); // head
        capturePart(parts, BeamAttachmentPoint.PART_CHEST, root, model.f_102810_); // body
        capturePart(parts, BeamAttachmentPoint.PART_BODY_CENTER, root, model.f_102810_); // id 0 shares the body part
        capturePart(parts, BeamAttachmentPoint.PART_RIGHT_HAND, root, model.f_102811_); // right arm
        capturePart(parts, BeamAttachmentPoint.PART_LEFT_HAND, root, model.f_102812_); // left arm
        capturePart(parts, BeamAttachmentPoint.PART_RIGHT_FOOT, root, model.f_102813_); // right leg
        capturePart(parts, BeamAttachmentPoint.PART_LEFT_FOOT, root, model.f_102814_); // left leg

        // Keyed by entity id so resolve can find it from any Entity reference to the same player.
        RENDERED_PLAYER_PARTS.put(player.m_19879_(), parts);
    }

    /**
     * Seeds a fresh PoseStack with the root matrix, applies modelPart.m_104299_ to it, and stores
     * a copy of the result so the stored matrix does not share state with the stack.
     */
    private static void capturePart(
            RenderedPlayerParts parts,
            int bodyPartId,
            Matrix4f root,
            ModelPart modelPart
    ) {
        if (parts == null || modelPart == null) {
            return;
        }

        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(root);

        modelPart.m_104299_(poseStack);

        parts.partMatrices.put(
                bodyPartId,
                new Matrix4f(poseStack.m_85850_().m_252922_())
        );
    }

    /**
     * Returns null only for a null entity or when every fallback returns null. The first-person
     * branch returns before the flight transform, so flight tilt applies only to the other paths.
     */
    public static Vec3 resolve(
            Minecraft minecraft,
            Entity entity,
            int bodyPartId,
            Vec3 localOffset,
            float partialTick
    ) {
        if (entity == null) {
            return null;
        }

        // A null offset is replaced by Vec3.f_82478_ so the anchor arithmetic further down never
        // sees null.
        Vec3 offset = localOffset == null ? Vec3.f_82478_ : localOffset;

        /*
         * Local first-person uses the camera basis as the primary reference.
         */
        if (isLocalFirstPerson(minecraft, entity)) {
            Vec3 firstPersonPoint =
                    resolveFirstPersonCameraAttachment(
                            minecraft,
                            bodyPartId,
                            offset
                    );

            if (firstPersonPoint != null) {
                return firstPersonPoint;
            }

            // Reached only when the camera is unavailable; the captured and evaluated model paths
            // are skipped for the local first-person player.
            return BeamAttachmentPoint.resolve(entity, bodyPartId, offset, partialTick);
        }

        Vec3 vanillaPoint = resolveCapturedPlayerPart(
                minecraft,
                entity,
                bodyPartId,
                offset
        );

        if (vanillaPoint == null) {
            vanillaPoint =
                    resolveAnimatedPlayerPart(
                            minecraft,
                            entity,
                            bodyPartId,
                            offset,
                            partialTick
                    );
        }

        if (vanillaPoint == null) {
            vanillaPoint =
                    BeamAttachmentPoint.resolve(
                            entity,
                            bodyPartId,
                            offset,
                            partialTick
                    );
        }

        if (vanillaPoint == null) {
            return null;
        }

        ClientFlightVisuals.FlightPose pose =
                ClientFlightVisuals.getAttachmentPose(entity, partialTick);

        // Without a flight pose the untilted point is returned as is.
        if (pose == null) {
            return vanillaPoint;
        }

        return applyFlightBodyTransform(entity, vanillaPoint, pose, partialTick);
    }

    /**
     * True only when the entity is minecraft.f_91074_, every object in the chain is non-null and
     * the options check m_92176_().m_90612_() passes.
     */
    private static boolean isLocalFirstPerson(Minecraft minecraft, Entity entity) {
        return minecraft != null
                && minecraft.f_91074_ != null
                && minecraft.f_91066_ != null
                && minecraft.f_91066_.m_92176_().m_90612_()
                && entity == minecraft.f_91074_;
    }

    /**
     * Resolve a first-person origin from camera space.
     */
    private static Vec3 resolveFirstPersonCameraAttachment(
            Minecraft minecraft,
            int bodyPartId,
            Vec3 localOffset
    ) {
        if (minecraft == null || minecraft.f_91063_ == null) {
            return null;
        }

        Camera camera = minecraft.f_91063_.m_109153_();

        if (camera == null) {
            return null;
        }

        // Pitch is included so the anchors follow where the camera looks, not just its heading.
        Basis basis =
                basisFromRotation(
                        camera.m_90589_(),
                        camera.m_90590_(),
                        true
                );

        // Here the offset is added in camera space (right, up, forward), unlike the model paths,
        // which subtract it in model pixel space. Example: right hand with a zero offset gives
        // (0.36, -0.34 + 0.10, 0.45) = (0.36, -0.24, 0.45).
        Vec3 anchor =
                getFirstPersonCameraAnchor(bodyPartId)
                        .m_82549_(localOffset)
                        .m_82520_(0.0D, FIRST_PERSON_Y_LIFT, 0.0D);

        Vec3 base = camera.m_90583_();

        // Each anchor component scales its basis vector, so with the example above the point lies
        // 0.36 to the right of the camera, 0.24 below it and 0.45 in front.
        return base
                .m_82549_(basis.right.m_82490_(anchor.f_82479_))
                .m_82549_(basis.up.m_82490_(anchor.f_82480_))
                .m_82549_(basis.forward.m_82490_(anchor.f_82481_));
    }

    /**
     * Local first-person anchors in camera space:
     * x = right, y = up, z = forward.
     */
    private static Vec3 getFirstPersonCameraAnchor(int bodyPartId) {
        // Unknown ids use the same anchor as PART_BODY_CENTER.
        return switch (bodyPartId) {
            case BeamAttachmentPoint.PART_HEAD -> new Vec3(0.0D, 0.00D, 0.08D);   // head
            case BeamAttachmentPoint.PART_CHEST -> new Vec3(0.0D, -0.42D, 0.18D);  // body
            case BeamAttachmentPoint.PART_BODY_CENTER -> new Vec3(0.0D, -0.55D, 0.10D);
            case BeamAttachmentPoint.PART_RIGHT_HAND -> new Vec3(0.36D, -0.34D, 0.45D); // right arm
            case BeamAttachmentPoint.PART_LEFT_HAND -> new Vec3(-0.36D, -0.34D, 0.45D); // left arm
            case BeamAttachmentPoint.PART_RIGHT_FOOT -> new Vec3(0.18D, -1.35D, 0.20D); // right leg
            case BeamAttachmentPoint.PART_LEFT_FOOT -> new Vec3(-0.18D, -1.35D, 0.20D); // left leg
            default -> new Vec3(0.0D, -0.55D, 0.10D);
        };
    }

    private static Vec3 resolveCapturedPlayerPart(
            Minecraft minecraft,
            Entity entity,
            int bodyPartId,
            Vec3 localOffset
    ) {
        if (!(entity instanceof AbstractClientPlayer) || minecraft == null || minecraft.f_91073_ == null) {
            return null;
        }

        // The stored matrices already include the world translation, so no camera or entity offset
        // is added afterwards.
        RenderedPlayerParts parts = RENDERED_PLAYER_PARTS.get(entity.m_19879_());

        // Matrices older than one game tick, or from a later time of another level, are treated as
        // stale, so a player who stopped rendering falls through to the evaluated pose.
        if (parts == null || minecraft.f_91073_.m_46467_() - parts.gameTime > 1L
                || minecraft.f_91073_.m_46467_() < parts.gameTime) {
            return null;
        }

        // Missing when the capture skipped this id because its model part was null.
        Matrix4f matrix = parts.partMatrices.get(bodyPartId);

        if (matrix == null) {
            return null;
        }

        Vec3 modelAnchor = getModelAnchor(bodyPartId, localOffset);
        // w = 1 so the matrix's translation is applied, not only its rotation and scale.
        Vector4f localPoint = new Vector4f(
                (float) modelAnchor.f_82479_,
                (float) modelAnchor.f_82480_,
                (float) modelAnchor.f_82481_,
                1.0F
        );

        new Matrix4f(matrix).transform(localPoint);

        return new Vec3(localPoint.x, localPoint.y, localPoint.z);
    }

    /**
     * Poses the renderer's PlayerModel for this player right now, then applies the same
     * root-then-part transform as the capture. The model object belongs to the renderer, so its
     * fields keep this player's pose after the call.
     */
    private static Vec3 resolveAnimatedPlayerPart(
            Minecraft minecraft,
            Entity entity,
            int bodyPartId,
            Vec3 localOffset,
            float partialTick
    ) {
        if (!(entity instanceof AbstractClientPlayer player) || minecraft == null || minecraft.m_91290_() == null) {
            return null;
        }

        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(player);

        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return null;
        }

        PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
        // getModelPart falls back to the body part for unknown ids, so null here means the model
        // itself was null.
        ModelPart part = getModelPart(model, bodyPartId);

        if (part == null) {
            return null;
        }

        // Must run before part.m_104299_ so the part transform reflects this player's pose rather
        // than whatever the shared model last held.
        setupPlayerModel(player, model, partialTick);

        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(buildVanillaPlayerRootMatrix(player, partialTick));

        part.m_104299_(poseStack);

        Vec3 modelAnchor = getModelAnchor(bodyPartId, localOffset);
        Vector4f localPoint = new Vector4f(
                (float) modelAnchor.f_82479_,
                (float) modelAnchor.f_82480_,
                (float) modelAnchor.f_82481_,
                1.0F
        );

        poseStack.m_85850_().m_252922_().transform(localPoint);

        return new Vec3(localPoint.x, localPoint.y, localPoint.z);
    }

    /**
     * Rebuild the player root transform that is applied before the model parts.
     */
    private static Matrix4f buildVanillaPlayerRootMatrix(
            AbstractClientPlayer player,
            float partialTick
    ) {
        Vec3 entityPosition = getInterpolatedEntityPosition(player, partialTick);
        float bodyYaw = Mth.m_14189_(
                partialTick,
                player.f_20884_,
                player.f_20883_
        );

        // The stack starts from identity rather than a camera-relative pose, so the resulting
        // matrix maps model space straight to world coordinates.
        PoseStack poseStack = new PoseStack();

        poseStack.m_85837_(
                entityPosition.f_82479_,
                entityPosition.f_82480_,
                entityPosition.f_82481_
        );
        // Mirrors the vanilla living renderer: rotate by 180 minus body yaw, flip X and Y, scale
        // by the player renderer's 0.9375, then drop 1.501 so model pixel space lines up with the
        // feet.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);

        return new Matrix4f(poseStack.m_85850_().m_252922_());
    }

    /**
     * Feeds the model per-frame inputs derived from the player: limb swing values and age in ticks
     * including the partial tick, head yaw taken relative to body yaw, and pitch, then calls
     * m_6839_ before m_6973_.
     */
    private static void setupPlayerModel(
            AbstractClientPlayer player,
            PlayerModel<AbstractClientPlayer> model,
            float partialTick
    ) {
        model.f_102608_ = player.m_21324_(partialTick);
        model.f_102609_ = player.m_20159_();
        model.f_102610_ = player.m_6162_();

        float limbSwingAmount =
                player.f_267362_.m_267711_(partialTick);
        float limbSwing =
                player.f_267362_.m_267590_(partialTick);
        float ageInTicks =
                player.f_19797_ + partialTick;

        float bodyYaw = Mth.m_14189_(
                partialTick,
                player.f_20884_,
                player.f_20883_
        );
        float headYaw = Mth.m_14189_(
                partialTick,
                player.f_20886_,
                player.f_20885_
        );
        // Head yaw is passed relative to the body, since the head part hangs from the already
        // body-rotated root.
        float netHeadYaw = Mth.m_14177_(headYaw - bodyYaw);
        float headPitch = Mth.m_14179_(
                partialTick,
                player.f_19860_,
                player.m_146909_()
        );

        model.m_6839_(
                player,
                limbSwing,
                limbSwingAmount,
                partialTick
        );
        model.m_6973_(
                player,
                limbSwing,
                limbSwingAmount,
                ageInTicks,
                netHeadYaw,
                headPitch
        );
    }

    private static ModelPart getModelPart(
            PlayerModel<AbstractClientPlayer> model,
            int bodyPartId
    ) {
        if (model == null) {
            return null;
        }

        return switch (bodyPartId) {
            case BeamAttachmentPoint.PART_HEAD -> model.f_102808_;
            case BeamAttachmentPoint.PART_CHEST, BeamAttachmentPoint.PART_BODY_CENTER -> model.f_102810_;
            case BeamAttachmentPoint.PART_RIGHT_HAND -> model.f_102811_;
            case BeamAttachmentPoint.PART_LEFT_HAND -> model.f_102812_;
            case BeamAttachmentPoint.PART_RIGHT_FOOT -> model.f_102813_;
            case BeamAttachmentPoint.PART_LEFT_FOOT -> model.f_102814_;
            default -> model.f_102810_;
        };
    }

    /**
     * Anchors are in model pixels, 16 per block, relative to the part's origin. The offset is
     * subtracted because the root flips X and Y: a positive Y offset becomes a negative model Y,
     * which the flip turns back into upward movement. Example: PART_CHEST with a zero offset gives
     * (0, 0.3125, -0.125).
     */
    private static Vec3 getModelAnchor(int bodyPartId, Vec3 localOffset) {
        Vec3 anchorPixels = switch (bodyPartId) {
            case BeamAttachmentPoint.PART_HEAD -> new Vec3(0.0D, -4.0D, -4.0D); // head
            case BeamAttachmentPoint.PART_BODY_CENTER -> new Vec3(0.0D, 6.0D, 0.0D);
            case BeamAttachmentPoint.PART_CHEST -> new Vec3(0.0D, 5.0D, -2.0D); // body
            case BeamAttachmentPoint.PART_RIGHT_HAND, BeamAttachmentPoint.PART_LEFT_HAND -> new Vec3(0.0D, 10.0D, -1.0D); // arms
            case BeamAttachmentPoint.PART_RIGHT_FOOT, BeamAttachmentPoint.PART_LEFT_FOOT -> new Vec3(0.0D, 11.5D, -1.0D); // legs
            default -> new Vec3(0.0D, 6.0D, 0.0D);
        };

        return new Vec3(
                anchorPixels.f_82479_ / 16.0D - localOffset.f_82479_,
                anchorPixels.f_82480_ / 16.0D - localOffset.f_82480_,
                anchorPixels.f_82481_ / 16.0D - localOffset.f_82481_
        );
    }

    /**
     * Rotates the point about a pivot above the entity's feet: it moves the point to the pivot,
     * turns it by -renderYaw into a body-facing frame, applies the negated pitch and then the roll
     * there, turns back by renderYaw and undoes the pivot, so the tilt follows the facing
     * direction.
     */
    private static Vec3 applyFlightBodyTransform(
            Entity entity,
            Vec3 point,
            ClientFlightVisuals.FlightPose pose,
            float partialTick
    ) {
        Vec3 entityPosition = getInterpolatedEntityPosition(entity, partialTick);

        // Working relative to the interpolated position makes the rotation act around the entity
        // rather than the world origin.
        double localX = point.f_82479_ - entityPosition.f_82479_;
        double localY = point.f_82480_ - entityPosition.f_82480_;
        double localZ = point.f_82481_ - entityPosition.f_82481_;

        // Example: an m_20206_ value of 1.8 gives a pivot of 0.99; values below 0.1 are raised to
        // 0.1, so the pivot is never below 0.055.
        double pivotY = Math.max(0.1D, entity.m_20206_()) * 0.55D;

        float renderYaw = 180.0F - pose.getYaw();

        Matrix4f transform = new Matrix4f();

        transform.translate(0.0F, (float) pivotY, 0.0F);
        transform.rotate(Axis.f_252436_.m_252977_(renderYaw));
        transform.rotate(Axis.f_252403_.m_252977_(pose.getRoll()));
        transform.rotate(Axis.f_252529_.m_252977_(-pose.getPitch()));
        transform.rotate(Axis.f_252436_.m_252977_(-renderYaw));
        transform.translate(0.0F, (float) -pivotY, 0.0F);

        Vector4f localPoint = new Vector4f(
                (float) localX,
                (float) localY,
                (float) localZ,
                1.0F
        );

        transform.transform(localPoint);

        // The rotated offset is added back to the same interpolated position it was taken from.
        return entityPosition.m_82520_(localPoint.x, localPoint.y, localPoint.z);
    }

    /**
     * Shared by the root matrix and the flight transform, so both use the same position for a
     * given partialTick.
     */
    private static Vec3 getInterpolatedEntityPosition(
            Entity entity,
            float partialTick
    ) {
        return new Vec3(
                Mth.m_14139_(
                        partialTick,
                        entity.f_19854_,
                        entity.m_20185_()
                ),
                Mth.m_14139_(
                        partialTick,
                        entity.f_19855_,
                        entity.m_20186_()
                ),
                Mth.m_14139_(
                        partialTick,
                        entity.f_19856_,
                        entity.m_20189_()
                )
        );
    }

    /**
     * Builds forward, right and up unit vectors from pitch and yaw. Each step whose squared length
     * falls under 0.0001 gets a fallback, so the method always returns non-zero vectors.
     */
    private static Basis basisFromRotation(
            float pitch,
            float yaw,
            boolean includePitch
    ) {
        Vec3 forward = Vec3.m_82498_(
                includePitch ? pitch : 0.0F,
                yaw
        );

        if (forward.m_82556_() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }

        forward = forward.m_82541_();

        Vec3 right = forward.m_82537_(WORLD_UP);

        // If the first right vector is degenerate, a second one is built from yaw + 90 with zero
        // pitch, and the X axis is the last resort.
        if (right.m_82556_() < 0.0001D) {
            right = Vec3.m_82498_(0.0F, yaw + 90.0F);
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

        // Without pitch, up is forced back to WORLD_UP so the basis stays level.
        if (!includePitch) {
            up = WORLD_UP;
        }

        return new Basis(forward, right, up);
    }

    /**
     * gameTime is the level time at capture, used to reject stale matrices; partMatrices maps part
     * ids to world-space matrices copied at capture time.
     */
    private static final class RenderedPlayerParts {
        private final long gameTime;
        private final Map<Integer, Matrix4f> partMatrices =
                new HashMap<>();

        private RenderedPlayerParts(long gameTime) {
            this.gameTime = gameTime;
        }
    }

    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }
}
