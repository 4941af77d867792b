/*
 * Draws an owner's held items and armor onto GeckoLib-animated dummy entities by hooking
 * GeoEntityRenderer.renderRecursively at its head. A dummy is any entity whose persistent data
 * carries a non-blank caam_owner_uuid string. Its equipment is read from the living owner resolved
 * by that UUID, or from the dummy itself when no living owner is found. Hand bones get the held
 * item drawn and their own render cancelled. Armor bones get the matching armor piece drawn either
 * through a GeckoLib armor renderer driven by reflection or as a single part of a vanilla humanoid
 * armor model. Each equipment draw writes into a per-thread buffer source that is flushed at once,
 * raises a per-thread recursion counter that makes both hooks stand aside, and restores the bone
 * flags, bone pose and model fields it overrides, while fit transforms and reflected getters are
 * kept in small access-ordered caches guarded by synchronized blocks.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.valrarex.cosmetics_and_attachments_mod.client.render.AttachmentItemRenderTracker;
import net.valrarex.cosmetics_and_attachments_mod.client.render.armor.CAAMArmorFit;
import net.valrarex.cosmetics_and_attachments_mod.client.render.armor.CAAMArmorFitCalculator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Pseudo
@Mixin(value = GeoEntityRenderer.class, remap = false)
public abstract class GeoEntityRendererEquipmentMixin {

    /**
     * Key in an entity's persistent data that marks a dummy; caam$isCaamDummy accepts any
     * non-blank value, while caam$getOwnerEntityFromDummy parses the same value as a UUID, so a
     * non-blank but malformed value still marks a dummy whose equipment then comes from the dummy
     * itself.
     */
    @Unique private static final String CAAM_OWNER_NBT = "caam_owner_uuid";

    /**
     * Built lazily by caam$getBaseArmorModel and then reused for every LEGS request from every
     * render, which is why the vanilla path saves and restores every model field it changes.
     */
    @Unique private static HumanoidModel<LivingEntity> CAAM_INNER_ARMOR_MODEL;
    /**
     * Same lazy shared model as the inner one, returned for every slot other than LEGS.
     */
    @Unique private static HumanoidModel<LivingEntity> CAAM_OUTER_ARMOR_MODEL;
    /**
     * Per-thread nesting depth of equipment draws. Each draw increments it before rendering and
     * decrements it in a finally block, clamped at zero by Math.max; while it is above zero both
     * inject handlers return at once, so a renderRecursively call reached from inside an equipment
     * draw on the same thread is not decorated a second time.
     */
    @Unique private static final ThreadLocal<Integer> CAAM_RECURSION_GUARD = ThreadLocal.withInitial(() -> 0);
    /**
     * Each render thread gets its own buffer source, built on first use by
     * caam$createIsolatedEquipmentBuffer; equipment vertices go here rather than into the
     * bufferSource handed to renderRecursively, and every draw flushes it before returning.
     */
    @Unique
    private static final ThreadLocal<MultiBufferSource.BufferSource> CAAM_ISOLATED_EQUIPMENT_BUFFER =
            ThreadLocal.withInitial(GeoEntityRendererEquipmentMixin::caam$createIsolatedEquipmentBuffer);

    /**
     * Builds the buffer source from a map holding one dedicated BufferBuilder per listed
     * RenderType, passed to m_109900_ together with a separate BufferBuilder(4096).
     */
    @Unique
    private static MultiBufferSource.BufferSource caam$createIsolatedEquipmentBuffer() {
        Map<RenderType, BufferBuilder> fixedBuffers = new HashMap<>();

        // Six fixed entries; a RenderType that comes back null is skipped by caam$putFixedBuffer
        // and simply gets no dedicated builder.
        caam$putFixedBuffer(fixedBuffers, RenderType.m_110481_());
        caam$putFixedBuffer(fixedBuffers, RenderType.m_110484_());
        caam$putFixedBuffer(fixedBuffers, RenderType.m_110490_());
        caam$putFixedBuffer(fixedBuffers, RenderType.m_110493_());
        caam$putFixedBuffer(fixedBuffers, RenderType.m_110496_());
        caam$putFixedBuffer(fixedBuffers, RenderType.m_110499_());

        return MultiBufferSource.m_109900_(
                fixedBuffers,
                new BufferBuilder(4096)
        );
    }

    /**
     * Gives each RenderType its own BufferBuilder(256); putting an equal RenderType twice replaces
     * the first builder, so duplicates collapse into one entry.
     */
    @Unique
    private static void caam$putFixedBuffer(Map<RenderType, BufferBuilder> map, RenderType type) {
        if (map == null || type == null) {
            return;
        }

        map.put(type, new BufferBuilder(256));
    }

    /**
     * Returns the calling thread's buffer source; two render threads never write into the same
     * one.
     */
    @Unique
    private static MultiBufferSource.BufferSource caam$getIsolatedEquipmentBuffer() {
        return CAAM_ISOLATED_EQUIPMENT_BUFFER.get();
    }

    /**
     * Flushes whatever the current thread's isolated buffer source collected, via m_109911_; any
     * Throwable is swallowed so a failed flush cannot escape the finally blocks that call this and
     * skip the recursion counter decrement and pose stack call that follow it.
     */
    @Unique
    private static void caam$flushIsolatedEquipmentBuffer() {
        try {
            CAAM_ISOLATED_EQUIPMENT_BUFFER.get().m_109911_();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Both handlers hook the same method head, but this one acts only on the two hand names and
     * the other only on the eight armor names, so they never act on the same bone and their
     * relative order does not matter; cancellable = true lets this one stop GeckoLib's own work
     * for a hand bone.
     */
    @Inject(
            method = "renderRecursively(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/Entity;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZFIIFFFF)V",
            at = @At("HEAD"),
            remap = false,
            require = 0,
            cancellable = true
    )
    private void caam$renderItemsAtBoneHead(
            PoseStack poseStack,
            Entity animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo ci
    ) {
        if (poseStack == null || bone == null) {
            return;
        }

        // Only LivingEntity animatables have equipment slots; the pattern binding supplies the
        // living reference passed on below.
        if (!(animatable instanceof LivingEntity living)) {
            return;
        }

        // Entities without the owner tag render exactly as GeckoLib would draw them.
        if (!caam$isCaamDummy(animatable)) {
            return;
        }

        // Non-zero only while this thread is already inside an equipment draw started by one of
        // these handlers.
        if (CAAM_RECURSION_GUARD.get() > 0) {
            return;
        }

        // Re-render passes are skipped, so the item is drawn only during the pass where isReRender
        // is false.
        if (isReRender) {
            return;
        }

        // Names are trimmed, lowercased and stripped of underscores, then aliases are folded; for
        // example 'Right_Hand' becomes 'right_hand', then 'righthand', then 'itemmainhand'.
        String normalizedBoneName = caam$normalizeBoneName(caam$safeLower(bone.getName()));

        // A null or blank bone name normalizes to empty and the bone is left entirely to GeckoLib.
        if (normalizedBoneName.isEmpty()) {
            return;
        }

        // The item is drawn first and the call is cancelled afterwards, which ends the rest of
        // this renderRecursively call for the hand bone.
        if ("itemmainhand".equals(normalizedBoneName) || "itemoffhand".equals(normalizedBoneName)) {
            caam$renderItemsOnly(
                    poseStack,
                    living,
                    bone,
                    normalizedBoneName,
                    packedLight,
                    packedOverlay
            );

            // Cancelled even when caam$renderItemsOnly drew nothing, for example because the hand
            // is empty, so a dummy's hand bone never renders through the normal path.
            ci.cancel();
        }
    }

    /**
     * Not cancellable: after the armor piece is drawn, the dummy's own bone still continues
     * through renderRecursively as usual, so both the bone and the armor are rendered.
     */
    @Inject(
            method = "renderRecursively(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/Entity;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZFIIFFFF)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void caam$renderArmorAtBoneHead(
            PoseStack poseStack,
            Entity animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo ci
    ) {
        if (poseStack == null || bone == null) {
            return;
        }

        // As in the item handler, only living dummies carrying the owner tag and not already
        // inside an equipment draw get past these checks.
        if (!(animatable instanceof LivingEntity dummyLiving)) {
            return;
        }

        if (!caam$isCaamDummy(animatable)) {
            return;
        }

        if (CAAM_RECURSION_GUARD.get() > 0) {
            return;
        }

        // Re-render passes are skipped so each armor piece is drawn once per normal pass.
        if (isReRender) {
            return;
        }

        String normalizedBoneName = caam$normalizeBoneName(caam$safeLower(bone.getName()));

        if (normalizedBoneName.isEmpty()) {
            return;
        }

        // Only the eight canonical armor names pass; aliases such as 'armor_helmet' were already
        // folded into them by caam$normalizeBoneName.
        if (!caam$isArmorBone(normalizedBoneName)) {
            return;
        }

        caam$renderArmorOnly(
                poseStack,
                dummyLiving,
                bone,
                normalizedBoneName,
                partialTick,
                packedLight,
                packedOverlay
        );
    }

    /**
     * Compares against normalized names only, so raw names with underscores or aliases must go
     * through caam$normalizeBoneName first.
     */
    @Unique
    private static boolean caam$isArmorBone(String normalizedBoneName) {
        return switch (normalizedBoneName) {
            case "armorhead",
                 "armorbody",
                 "armorrightarm",
                 "armorleftarm",
                 "armorrightleg",
                 "armorleftleg",
                 "armorrightboot",
                 "armorleftboot" -> true;
            default -> false;
        };
    }

    /**
     * Decides which path draws the armor for one armor bone: the slot comes from the bone name,
     * the stack from the equipment source, and the model from Forge's client item extensions. A
     * resolved model whose class chain carries a GeoArmorRenderer name goes through the GeckoLib
     * path; any other model goes through the vanilla single-part path.
     */
    @Unique
    private static void caam$renderArmorOnly(
            PoseStack poseStack,
            LivingEntity dummyLiving,
            GeoBone bone,
            String normalizedBoneName,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        if (poseStack == null || dummyLiving == null || bone == null || normalizedBoneName == null) {
            return;
        }

        // The owner's equipment is shown on the dummy; the dummy's own slots are used only when no
        // living owner resolves.
        LivingEntity equipmentSource = caam$getEquipmentSource(dummyLiving);

        if (equipmentSource == null) {
            equipmentSource = dummyLiving;
        }

        // For example 'armorleftarm' gives CHEST, so the body bone and both arm bones all draw
        // from the chestplate stack.
        EquipmentSlot slot = caam$slotFromArmorBone(normalizedBoneName);

        if (slot == null) {
            return;
        }

        ItemStack armorStack = equipmentSource.m_6844_(slot);

        if (armorStack.m_41619_()) {
            return;
        }

        // Non-armor items sitting in an armor slot are not drawn on armor bones.
        if (!(armorStack.m_41720_() instanceof ArmorItem armorItem)) {
            return;
        }

        // The slot reported by the item's m_40402_ must equal the bone's slot; an item made for
        // HEAD that sits in the CHEST slot is skipped.
        if (armorItem.m_40402_() != slot) {
            return;
        }

        // This default model is handed to Forge, which may return a different model for the stack.
        HumanoidModel<LivingEntity> baseModel = caam$getBaseArmorModel(slot);

        if (baseModel == null) {
            return;
        }

        HumanoidModel<LivingEntity> resolvedModel =
                caam$getHumanoidArmorModel(dummyLiving, armorStack, slot, baseModel);

        if (resolvedModel == null) {
            resolvedModel = baseModel;
        }

        // The class of the resolved model, not the item, decides which path is taken.
        if (caam$isGeoArmorRenderer(resolvedModel)) {
            if (!caam$shouldRenderGeoArmorAtAttachmentBone(slot, normalizedBoneName)) {
                return;
            }

            // The dummy is passed as the pose entity and the equipment source as the texture
            // entity, so bone placement follows the dummy while the stack and texture come from
            // the owner.
            caam$tryRenderGeoArmorSlot(
                    poseStack,
                    dummyLiving,
                    equipmentSource,
                    bone,
                    slot,
                    normalizedBoneName,
                    partialTick,
                    packedLight,
                    packedOverlay
            );

            return;
        }

        // Both models are passed: the base model goes to prepForRender as the default, and the
        // resolved model is the one actually drawn.
        caam$renderVanillaArmorAtBone(
                dummyLiving,
                equipmentSource,
                armorStack,
                armorItem,
                slot,
                normalizedBoneName,
                poseStack,
                bone,
                packedLight,
                packedOverlay,
                baseModel,
                resolvedModel
        );
    }

    /**
     * Re-reads the stack and re-resolves the model for the slot, then draws through the GeckoLib
     * path. Returns false without drawing when the stack is empty, is not armor for this slot, or
     * does not resolve to a GeckoLib armor renderer, and true once caam$renderGeoArmorAtAnchor was
     * called, even if that call then drew nothing.
     */
    @Unique
    private static boolean caam$tryRenderGeoArmorSlot(
            PoseStack poseStack,
            LivingEntity poseEntity,
            LivingEntity textureEntity,
            GeoBone anchorBone,
            EquipmentSlot slot,
            String normalizedAnchorBoneName,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        if (poseStack == null || poseEntity == null || textureEntity == null || anchorBone == null || slot == null) {
            return false;
        }

        // The stack comes from textureEntity, which is the owner when one exists, while the model
        // is resolved against poseEntity.
        ItemStack stack = textureEntity.m_6844_(slot);

        if (stack.m_41619_()) {
            return false;
        }

        if (!(stack.m_41720_() instanceof ArmorItem armorItem)) {
            return false;
        }

        if (armorItem.m_40402_() != slot) {
            return false;
        }

        HumanoidModel<LivingEntity> baseModel = caam$getBaseArmorModel(slot);

        if (baseModel == null) {
            return false;
        }

        HumanoidModel<LivingEntity> resolvedModel =
                caam$getHumanoidArmorModel(poseEntity, stack, slot, baseModel);

        if (resolvedModel == null || !caam$isGeoArmorRenderer(resolvedModel)) {
            return false;
        }

        caam$renderGeoArmorAtAnchor(
                resolvedModel,
                poseEntity,
                textureEntity,
                stack,
                armorItem,
                slot,
                normalizedAnchorBoneName,
                poseStack,
                anchorBone,
                partialTick,
                packedLight,
                packedOverlay
        );

        return true;
    }

    /**
     * Answers only whether the stack's resolved model is a GeckoLib armor renderer, using the same
     * resolution as caam$renderArmorOnly but without the ArmorItem and slot checks.
     */
    @Unique
    private static boolean caam$isGeoArmorStack(LivingEntity poseEntity, ItemStack stack, EquipmentSlot slot) {
        if (poseEntity == null || stack == null || stack.m_41619_() || slot == null) {
            return false;
        }

        HumanoidModel<LivingEntity> baseModel = caam$getBaseArmorModel(slot);

        if (baseModel == null) {
            return false;
        }

        HumanoidModel<LivingEntity> resolvedModel =
                caam$getHumanoidArmorModel(poseEntity, stack, slot, baseModel);

        return caam$isGeoArmorRenderer(resolvedModel);
    }

    /**
     * Draws only the GeckoLib armor bone that corresponds to one attachment bone. The pose stack
     * is built as attachment anchor, then cached fit, then an offset by the armor bone's own
     * pivot, then a small outset scale. The armor bone's hidden flags and its own pose are
     * overridden for the duration of the render call and put back in finally blocks, since these
     * bone objects come from the renderer's own model and processor.
     */
    @Unique
    private static void caam$renderGeoArmorAtAnchor(
            HumanoidModel<LivingEntity> geoArmorRenderer,
            LivingEntity poseEntity,
            LivingEntity textureEntity,
            ItemStack stack,
            ArmorItem armorItem,
            EquipmentSlot slot,
            String normalizedAnchorBoneName,
            PoseStack poseStack,
            GeoBone anchorBone,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        if (geoArmorRenderer == null
                || poseEntity == null
                || textureEntity == null
                || stack == null
                || stack.m_41619_()
                || slot == null
                || poseStack == null
                || anchorBone == null) {
            return;
        }

        MultiBufferSource.BufferSource isolatedBuffer = caam$getIsolatedEquipmentBuffer();

        // m_85836_ here pairs with m_85849_ in the outer finally block, so every early return
        // below still leaves the pose stack balanced.
        poseStack.m_85836_();
        // Raised before any rendering, so the reflective renderRecursively call below cannot
        // re-enter the inject handlers on this thread.
        CAAM_RECURSION_GUARD.set(CAAM_RECURSION_GUARD.get() + 1);

        try {
            // prepForRender, when the renderer has one, is called before the texture and bone
            // lookups below, with the pose entity, the stack, the slot and the default model.
            HumanoidModel<LivingEntity> baseModel = caam$getBaseArmorModel(slot);

            if (baseModel != null) {
                caam$prepareArmorRenderer(geoArmorRenderer, poseEntity, stack, slot, baseModel);
            }

            // The Item object itself is used as the GeckoLib animatable for the texture, bone and
            // render lookups.
            Object animatable = stack.m_41720_();

            // Tried on the renderer first and then on its model; null means neither offered a
            // usable one-argument texture method, and nothing is drawn.
            ResourceLocation texture = caam$getGeoArmorTexture(
                    geoArmorRenderer,
                    animatable,
                    textureEntity,
                    stack,
                    armorItem,
                    slot
            );

            if (texture == null) {
                return;
            }

            // The render type is derived from the texture alone and used both for the vertex
            // consumer and for the renderRecursively call.
            RenderType geoRenderType = RenderType.m_110431_(texture);

            // Vertices go into the isolated buffer rather than the entity renderer's buffer
            // source; the stack's m_41790_ result is passed as the last argument.
            VertexConsumer consumer = ItemRenderer.m_115184_(
                    isolatedBuffer,
                    geoRenderType,
                    false,
                    stack.m_41790_()
            );

            // Candidate GeckoLib bone names for this anchor in priority order; an anchor outside
            // the eight armor names yields an empty list and nothing is drawn.
            List<String> targetBoneNames =
                    caam$getGeoArmorBoneNamesForAttachmentBone(normalizedAnchorBoneName, slot);

            if (targetBoneNames.isEmpty()) {
                return;
            }

            // Looks in the live animation processor first and in the baked model second; null
            // means no candidate name exists in either.
            GeoBone targetGeoBone = caam$findGeoArmorBone(
                    geoArmorRenderer,
                    animatable,
                    targetBoneNames
            );

            if (targetGeoBone == null) {
                return;
            }

            // The anchor goes first so that the fit and pivot offset below are composed inside the
            // attachment bone's frame.
            caam$applyArmorBoneAnchorTransform(poseStack, anchorBone);

            // Fit the GeckoLib armor bone onto the attachment anchor bone.
            CAAMArmorFit dynamicGeoFit = caam$getCachedGeoArmorFit(
                    targetGeoBone,
                    anchorBone,
                    normalizedAnchorBoneName,
                    stack
            );

            dynamicGeoFit.applyTo(poseStack);

            // Because pose stack transforms compose, this offset acts on the armor geometry before
            // the fit and anchor above; for example a pivot of (0, 24, 0) moves the bone by -1.5
            // on Y.
            caam$applyGeoArmorDirectBoneSpace(poseStack, targetGeoBone);

            // For example 1.014 on an arm anchor enlarges the drawn bone by 1.4% about the current
            // origin.
            float scale = caam$getGeoArmorOutsetScale(normalizedAnchorBoneName, slot);

            // Skipped only for a scale of exactly 1.0, which no entry of
            // caam$getGeoArmorOutsetScale returns.
            if (scale != 1.0F) {
                poseStack.m_85841_(scale, scale, scale);
            }

            // Both states are captured before any change, so the finally block can write back the
            // original values even when rendering throws.
            List<Object[]> oldVisibilityStates = new ArrayList<>();
            Object[] oldRootPoseState = caam$captureGeoBoneRootPoseState(targetGeoBone);

            try {
                // Appends one entry per visited bone, in preorder, before clearing that bone's
                // flags.
                caam$forceGeoBoneSubtreeVisible(targetGeoBone, oldVisibilityStates);

                // Reset the root bone's own pose while rendering; it is restored afterwards.
                caam$neutralizeGeoArmorRootBone(targetGeoBone);

                // Calls the armor renderer's own renderRecursively reflectively, so it draws the
                // target bone with its own logic; a missing method or any exception just leaves
                // nothing drawn.
                caam$invokeGeoArmorRenderRecursively(
                        geoArmorRenderer,
                        poseStack,
                        animatable,
                        targetGeoBone,
                        geoRenderType,
                        isolatedBuffer,
                        consumer,
                        partialTick,
                        packedLight,
                        packedOverlay
                );
            } finally {
                // Pose is restored before visibility; the two touch different bone properties, so
                // neither restore depends on the other.
                caam$restoreGeoBoneRootPoseState(oldRootPoseState);
                caam$restoreGeoBoneVisibilityStates(oldVisibilityStates);
            }
        } finally {
            // Runs after every exit from the inner try, including the early returns, so whatever
            // reached the isolated buffer is flushed before control leaves.
            caam$flushIsolatedEquipmentBuffer();

            // Math.max keeps the depth from going below zero.
            CAAM_RECURSION_GUARD.set(Math.max(0, CAAM_RECURSION_GUARD.get() - 1));
            poseStack.m_85849_();
        }
    }

    /**
     * LRU cache of GeckoLib armor fits: access order true makes each get move its key to the end,
     * and removeEldestEntry drops the least recently used entry once a put makes the size 257. All
     * reads and writes go through synchronized blocks on this map.
     */
    @Unique
    private static final Map<String, CAAMArmorFit> CAAM_GEO_ARMOR_FIT_CACHE =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CAAMArmorFit> eldest) {
                    return this.size() > 256;
                }
            };

    /**
     * Prefix of every key in the GeckoLib fit cache; changing the text makes every earlier key
     * miss, so fits are computed afresh.
     */
    @Unique
    private static final String CAAM_GEO_ARMOR_FIT_CACHE_VERSION =
            "geo-fit-v7-scale-before-real-pivot";

    /**
     * Returns the fit for an item on an attachment bone, computing it with
     * CAAMArmorFitCalculator.createGeoArmorFit on the first request and storing it. The key is
     * built from the item, the anchor name and the attachment bone's name plus identity hash; the
     * GeckoLib source bone is not part of it, so the first source bone seen for a key decides the
     * stored fit.
     */
    @Unique
    private static CAAMArmorFit caam$getCachedGeoArmorFit(
            GeoBone sourceGeoArmorBone,
            GeoBone targetAttachmentBone,
            String normalizedAnchorBoneName,
            ItemStack stack
    ) {
        // Missing bones produce the identity fit without touching the cache.
        if (sourceGeoArmorBone == null || targetAttachmentBone == null) {
            return CAAMArmorFit.IDENTITY;
        }

        // Stays empty when the stack is empty or building the text throws, so all such stacks
        // share one key per anchor and bone.
        String itemKey = "";

        try {
            if (stack != null && !stack.m_41619_() && stack.m_41720_() != null) {
                // Item class name, a colon and the item's own string form.
                itemKey = stack.m_41720_().getClass().getName() + ":" + stack.m_41720_();
            }
        } catch (Throwable ignored) {
        }

        // For example prefix|item=K|anchor=armorleftarm|target=armorleftarm@H, where H is the
        // identity hash; a rebuilt bone object with the same name therefore gets its own entries.
        String key = CAAM_GEO_ARMOR_FIT_CACHE_VERSION
                + "|item=" + itemKey
                + "|anchor=" + normalizedAnchorBoneName
                + "|target=" + caam$normalizeLooseGeoBoneName(caam$getGeoBoneNameSafe(targetAttachmentBone))
                + "@" + System.identityHashCode(targetAttachmentBone);

        // The calculator runs while the lock is held, so concurrent misses for one key compute it
        // only once.
        synchronized (CAAM_GEO_ARMOR_FIT_CACHE) {
            CAAMArmorFit cached = CAAM_GEO_ARMOR_FIT_CACHE.get(key);

            if (cached != null) {
                return cached;
            }

            CAAMArmorFit created = CAAMArmorFitCalculator.createGeoArmorFit(
                    sourceGeoArmorBone,
                    targetAttachmentBone,
                    normalizedAnchorBoneName
            );

            // A null from the calculator is cached as IDENTITY too, so it is not recomputed each
            // time the bone is drawn.
            if (created == null) {
                created = CAAMArmorFit.IDENTITY;
            }

            CAAM_GEO_ARMOR_FIT_CACHE.put(key, created);
            return created;
        }
    }

    /**
     * Gives an empty string for a null bone, a null name or a throwing getName, so key building
     * and normalization never see null.
     */
    @Unique
    private static String caam$getGeoBoneNameSafe(GeoBone bone) {
        if (bone == null) {
            return "";
        }

        try {
            String name = bone.getName();
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the first non-null value among four candidate fields found anywhere in the
     * renderer's class chain, falling back to the stack's item. For a null renderer or an empty
     * stack it returns the stack's item directly, or null when the stack itself is null.
     */
    @Unique
    private static Object caam$getGeoArmorAnimatable(Object geoArmorRenderer, ItemStack stack) {
        if (geoArmorRenderer == null || stack == null || stack.m_41619_()) {
            return stack == null ? null : stack.m_41720_();
        }

        String[] fieldNames = new String[] {
                "animatable",
                "currentAnimatable",
                "currentArmorItem",
                "armorItem"
        };

        for (String fieldName : fieldNames) {
            try {
                Field field = caam$findField(geoArmorRenderer.getClass(), fieldName);

                if (field == null) {
                    continue;
                }

                // setAccessible allows reading private fields declared in any superclass.
                field.setAccessible(true);

                Object value = field.get(geoArmorRenderer);

                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        return stack.m_41720_();
    }

    /**
     * Example: a pivot of (2, 12, 0) gives a translation of (-0.125, -0.75, 0).
     */
    @Unique
    private static void caam$applyGeoArmorDirectBoneSpace(PoseStack poseStack, GeoBone targetGeoBone) {
        if (poseStack == null || targetGeoBone == null) {
            return;
        }

        // Offset by the target bone's pivot (in pixels) so it is drawn relative to its own origin.
        float pivotX = caam$getBoneFloat(targetGeoBone, 0.0F, "getPivotX");
        float pivotY = caam$getBoneFloat(targetGeoBone, 0.0F, "getPivotY");
        float pivotZ = caam$getBoneFloat(targetGeoBone, 0.0F, "getPivotZ");

        // All three pivot components are negated here, whereas caam$applyArmorBoneAnchorTransform
        // negates only the X position.
        poseStack.m_252880_(-pivotX / 16.0F, -pivotY / 16.0F, -pivotZ / 16.0F);
    }

    /**
     * Maps an attachment bone to the GeckoLib armor bone names to look for, most specific first;
     * the slot argument is only null-checked. Exact-name lookups try these names in list order,
     * while the loose tree search matches any of them.
     */
    @Unique
    private static List<String> caam$getGeoArmorBoneNamesForAttachmentBone(
            String normalizedAttachmentBoneName,
            EquipmentSlot slot
    ) {
        if (normalizedAttachmentBoneName == null || slot == null) {
            return Collections.emptyList();
        }

        return switch (normalizedAttachmentBoneName) {
            case "armorhead" -> List.of(
                    "armorHead",
                    "head",
                    "helmet",
                    "armorHelmet"
            );

            case "armorbody" -> List.of(
                    "armorBody",
                    "body",
                    "chest",
                    "torso",
                    "armorChest"
            );

            // 'rightArm' and 'right_arm' both normalize to 'rightarm', so the loose search treats
            // them as one name; both are kept because the exact-name lookups compare the raw text.
            case "armorrightarm" -> List.of(
                    "armorRightArm",
                    "rightArm",
                    "right_arm",
                    "rightSleeve",
                    "armorRightSleeve"
            );

            case "armorleftarm" -> List.of(
                    "armorLeftArm",
                    "leftArm",
                    "left_arm",
                    "leftSleeve",
                    "armorLeftSleeve"
            );

            case "armorrightleg" -> List.of(
                    "armorRightLeg",
                    "rightLeg",
                    "right_leg",
                    "rightPants",
                    "armorRightPants"
            );

            case "armorleftleg" -> List.of(
                    "armorLeftLeg",
                    "leftLeg",
                    "left_leg",
                    "leftPants",
                    "armorLeftPants"
            );

            // Boot anchors accept boot, foot and shoe spellings, each with and without an
            // underscore or an armor prefix.
            case "armorrightboot" -> List.of(
                    "armorRightBoot",
                    "armorRightFoot",
                    "rightBoot",
                    "right_boot",
                    "rightFoot",
                    "right_foot",
                    "rightShoe",
                    "right_shoe",
                    "armorRightShoe"
            );

            case "armorleftboot" -> List.of(
                    "armorLeftBoot",
                    "armorLeftFoot",
                    "leftBoot",
                    "left_boot",
                    "leftFoot",
                    "left_foot",
                    "leftShoe",
                    "left_shoe",
                    "armorLeftShoe"
            );

            // Any other name yields an empty list, and the caller then draws nothing.
            default -> Collections.emptyList();
        };
    }

    /**
     * Three-stage search: a live bone from the renderer's animation processor, then an exact
     * getBone lookup on the baked model for each name in list order, then a depth-first loose-name
     * search through the baked model's root bones. Returns null when all three find nothing.
     */
    @Unique
    private static GeoBone caam$findGeoArmorBone(
            Object geoArmorRenderer,
            Object animatable,
            List<String> wantedNames
    ) {
        if (geoArmorRenderer == null || animatable == null || wantedNames == null || wantedNames.isEmpty()) {
            return null;
        }

        GeoBone liveBone = caam$findLiveGeoArmorBone(geoArmorRenderer, animatable, wantedNames);

        if (liveBone != null) {
            return liveBone;
        }

        Object geoModel = caam$getGeoRendererModelObject(geoArmorRenderer);

        Object bakedModel = caam$getBakedGeoModel(geoModel, animatable);

        // Names are normalized loosely, for example ' armor_Right-Arm' becomes 'armorrightarm';
        // entries that normalize to empty are dropped so a nameless bone can never match.
        Set<String> normalizedWanted = new HashSet<>();

        for (String name : wantedNames) {
            String normalized = caam$normalizeLooseGeoBoneName(name);

            if (!normalized.isEmpty()) {
                normalizedWanted.add(normalized);
            }
        }

        // With every wanted name blank there is nothing to match, so the baked model is not
        // searched.
        if (normalizedWanted.isEmpty()) {
            return null;
        }

        if (bakedModel != null) {
            for (String wantedName : wantedNames) {
                GeoBone direct = caam$getBoneFromBakedModelByName(bakedModel, wantedName);

                if (direct != null) {
                    return direct;
                }
            }
        }

        // For a null baked model this list is empty and the method falls through to null.
        List<GeoBone> roots = caam$getRootGeoBones(bakedModel);

        // The first root whose subtree holds any wanted name wins, so in this stage tree order
        // rather than list order decides between candidates.
        for (GeoBone root : roots) {
            GeoBone found = caam$findGeoBoneRecursive(root, normalizedWanted);

            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Looks the bone up through the animation processor of the renderer, or of its model when the
     * renderer exposes none: first by exact name in list order, then by a loose-name search over
     * the processor's bone collection.
     */
    @Unique
    private static GeoBone caam$findLiveGeoArmorBone(
            Object geoArmorRenderer,
            Object animatable,
            List<String> wantedNames
    ) {
        if (geoArmorRenderer == null || wantedNames == null || wantedNames.isEmpty()) {
            return null;
        }

        Object geoModel = caam$getGeoRendererModelObject(geoArmorRenderer);

        Object processor = caam$getAnimationProcessor(geoArmorRenderer);

        if (processor == null) {
            processor = caam$getAnimationProcessor(geoModel);
        }

        // Without a processor there is no live bone, and the caller falls back to the baked model.
        if (processor == null) {
            return null;
        }

        for (String wantedName : wantedNames) {
            GeoBone bone = caam$getBoneFromAnimationProcessor(processor, wantedName);

            if (bone != null) {
                return bone;
            }
        }

        Set<String> normalizedWanted = new HashSet<>();

        for (String name : wantedNames) {
            String normalized = caam$normalizeLooseGeoBoneName(name);

            if (!normalized.isEmpty()) {
                normalizedWanted.add(normalized);
            }
        }

        // The processor's collection may list every bone rather than only roots; the recursive
        // search handles both, since it checks each listed bone before its children.
        for (GeoBone root : caam$getAnimationProcessorBones(processor)) {
            GeoBone found = caam$findGeoBoneRecursive(root, normalizedWanted);

            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Tries public no-argument getAnimationProcessor and getProcessor, then three candidate fields
     * anywhere in the class chain, returning the first non-null result. The try wraps each name's
     * whole method loop, so an exception from one overload ends the search for that name and moves
     * on to the next.
     */
    @Unique
    private static Object caam$getAnimationProcessor(Object object) {
        if (object == null) {
            return null;
        }

        String[] methodNames = new String[] {
                "getAnimationProcessor",
                "getProcessor"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : object.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 0) {
                        continue;
                    }

                    Object result = method.invoke(object);

                    if (result != null) {
                        return result;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        String[] fieldNames = new String[] {
                "animationProcessor",
                "processor",
                "animatableProcessor"
        };

        for (String fieldName : fieldNames) {
            try {
                Field field = caam$findField(object.getClass(), fieldName);

                if (field == null) {
                    continue;
                }

                field.setAccessible(true);

                Object result = field.get(object);

                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Calls public one-String-argument getBone, getRegisteredBone or getBoneByName and returns the
     * first GeoBone obtained, accepting either a bare GeoBone or an Optional holding one; an empty
     * Optional or a null result moves on to the next candidate.
     */
    @Unique
    private static GeoBone caam$getBoneFromAnimationProcessor(Object processor, String wantedName) {
        if (processor == null || wantedName == null || wantedName.isBlank()) {
            return null;
        }

        String[] methodNames = new String[] {
                "getBone",
                "getRegisteredBone",
                "getBoneByName"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : processor.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 1) {
                        continue;
                    }

                    // The parameter must be String itself, since String cannot be subclassed.
                    if (!String.class.isAssignableFrom(method.getParameterTypes()[0])) {
                        continue;
                    }

                    Object result = method.invoke(processor, wantedName);

                    if (result instanceof Optional<?> optional) {
                        Object value = optional.orElse(null);

                        if (value instanceof GeoBone bone) {
                            return bone;
                        }
                    }

                    if (result instanceof GeoBone bone) {
                        return bone;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Collects the processor's bones from the first of four no-argument methods, then three
     * fields, whose result turns into a non-empty list through caam$asGeoBoneList, so a list, a
     * map of bones or an array all work.
     */
    @Unique
    private static List<GeoBone> caam$getAnimationProcessorBones(Object processor) {
        if (processor == null) {
            return Collections.emptyList();
        }

        String[] methodNames = new String[] {
                "getRegisteredBones",
                "getBones",
                "getBoneMap",
                "getRegisteredBoneMap"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : processor.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 0) {
                        continue;
                    }

                    Object result = method.invoke(processor);
                    List<GeoBone> bones = caam$asGeoBoneList(result);

                    if (!bones.isEmpty()) {
                        return bones;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        String[] fieldNames = new String[] {
                "registeredBones",
                "bones",
                "boneMap"
        };

        for (String fieldName : fieldNames) {
            try {
                Field field = caam$findField(processor.getClass(), fieldName);

                if (field == null) {
                    continue;
                }

                field.setAccessible(true);

                Object result = field.get(processor);

                List<GeoBone> bones = caam$asGeoBoneList(result);

                if (!bones.isEmpty()) {
                    return bones;
                }
            } catch (Throwable ignored) {
            }
        }

        return Collections.emptyList();
    }

    /**
     * Clears the three hidden flags on a bone and on every descendant, appending each bone's
     * previous flags to oldStates first so caam$restoreGeoBoneVisibilityStates can replay them
     * afterwards.
     */
    @Unique
    private static void caam$forceGeoBoneSubtreeVisible(GeoBone bone, List<Object[]> oldStates) {
        if (bone == null || oldStates == null) {
            return;
        }

        // Captured before the flags change; capturing after would record false and turn the
        // restore into a no-op.
        oldStates.add(caam$captureGeoBoneVisibilityState(bone));

        caam$setGeoBoneHidden(bone, false);
        caam$setGeoBoneChildrenHidden(bone, false);
        caam$setGeoBoneCubesHidden(bone, false);

        for (GeoBone child : caam$getGeoBoneChildren(bone)) {
            caam$forceGeoBoneSubtreeVisible(child, oldStates);
        }
    }

    /**
     * Layout is [bone, hidden, childrenHidden, cubesHidden]; a getter that is absent or throws
     * records false, so the restore then writes false for that flag.
     */
    @Unique
    private static Object[] caam$captureGeoBoneVisibilityState(GeoBone bone) {
        if (bone == null) {
            return null;
        }

        return new Object[] {
                bone,
                caam$getGeoBoneBoolean(bone, false, "isHidden", "getHidden"),
                caam$getGeoBoneBoolean(bone, false, "isChildrenHidden", "getChildrenHidden"),
                caam$getGeoBoneBoolean(bone, false, "isCubesHidden", "getCubesHidden")
        };
    }

    /**
     * Replays entries in list order; entries that are null, shorter than four or lack a GeoBone
     * are skipped, and each flag is written back only when stored as a Boolean.
     */
    @Unique
    private static void caam$restoreGeoBoneVisibilityStates(List<Object[]> states) {
        if (states == null) {
            return;
        }

        for (Object[] state : states) {
            if (state == null || state.length < 4 || !(state[0] instanceof GeoBone bone)) {
                continue;
            }

            if (state[1] instanceof Boolean hidden) {
                caam$setGeoBoneHidden(bone, hidden);
            }

            if (state[2] instanceof Boolean childrenHidden) {
                caam$setGeoBoneChildrenHidden(bone, childrenHidden);
            }

            if (state[3] instanceof Boolean cubesHidden) {
                caam$setGeoBoneCubesHidden(bone, cubesHidden);
            }
        }
    }

    /**
     * Layout is [bone, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ], read index by
     * index in caam$restoreGeoBoneRootPoseState; absent getters record 0 for position and rotation
     * and 1 for scale.
     */
    @Unique
    private static Object[] caam$captureGeoBoneRootPoseState(GeoBone bone) {
        if (bone == null) {
            return null;
        }

        return new Object[] {
                bone,

                caam$getBoneFloat(bone, 0.0F, "getPosX", "getPositionX"),
                caam$getBoneFloat(bone, 0.0F, "getPosY", "getPositionY"),
                caam$getBoneFloat(bone, 0.0F, "getPosZ", "getPositionZ"),

                caam$getBoneFloat(bone, 0.0F, "getRotX", "getRotationX"),
                caam$getBoneFloat(bone, 0.0F, "getRotY", "getRotationY"),
                caam$getBoneFloat(bone, 0.0F, "getRotZ", "getRotationZ"),

                caam$getBoneFloat(bone, 1.0F, "getScaleX"),
                caam$getBoneFloat(bone, 1.0F, "getScaleY"),
                caam$getBoneFloat(bone, 1.0F, "getScaleZ")
        };
    }

    /**
     * Sets position and rotation to zero and scale to one through whichever setter name the bone
     * class has, so the bone is placed only by the transforms already on the pose stack; its
     * children keep their own pose.
     */
    @Unique
    private static void caam$neutralizeGeoArmorRootBone(GeoBone bone) {
        if (bone == null) {
            return;
        }

        caam$setGeoBoneFloat(bone, 0.0F, "setPosX", "setPositionX");
        caam$setGeoBoneFloat(bone, 0.0F, "setPosY", "setPositionY");
        caam$setGeoBoneFloat(bone, 0.0F, "setPosZ", "setPositionZ");

        caam$setGeoBoneFloat(bone, 0.0F, "setRotX", "setRotationX");
        caam$setGeoBoneFloat(bone, 0.0F, "setRotY", "setRotationY");
        caam$setGeoBoneFloat(bone, 0.0F, "setRotZ", "setRotationZ");

        caam$setGeoBoneFloat(bone, 1.0F, "setScaleX");
        caam$setGeoBoneFloat(bone, 1.0F, "setScaleY");
        caam$setGeoBoneFloat(bone, 1.0F, "setScaleZ");
    }

    /**
     * Needs at least ten entries and writes each value back through the same setter names used by
     * caam$neutralizeGeoArmorRootBone.
     */
    @Unique
    private static void caam$restoreGeoBoneRootPoseState(Object[] state) {
        if (state == null || state.length < 10 || !(state[0] instanceof GeoBone bone)) {
            return;
        }

        if (state[1] instanceof Float posX) {
            caam$setGeoBoneFloat(bone, posX, "setPosX", "setPositionX");
        }

        if (state[2] instanceof Float posY) {
            caam$setGeoBoneFloat(bone, posY, "setPosY", "setPositionY");
        }

        if (state[3] instanceof Float posZ) {
            caam$setGeoBoneFloat(bone, posZ, "setPosZ", "setPositionZ");
        }

        if (state[4] instanceof Float rotX) {
            caam$setGeoBoneFloat(bone, rotX, "setRotX", "setRotationX");
        }

        if (state[5] instanceof Float rotY) {
            caam$setGeoBoneFloat(bone, rotY, "setRotY", "setRotationY");
        }

        if (state[6] instanceof Float rotZ) {
            caam$setGeoBoneFloat(bone, rotZ, "setRotZ", "setRotationZ");
        }

        if (state[7] instanceof Float scaleX) {
            caam$setGeoBoneFloat(bone, scaleX, "setScaleX");
        }

        if (state[8] instanceof Float scaleY) {
            caam$setGeoBoneFloat(bone, scaleY, "setScaleY");
        }

        if (state[9] instanceof Float scaleZ) {
            caam$setGeoBoneFloat(bone, scaleZ, "setScaleZ");
        }
    }

    /**
     * Returns the first Boolean produced by a public no-argument method of the listed names, else
     * the fallback; a missing method, a throw or a non-Boolean result all move on to the next
     * name.
     */
    @Unique
    private static boolean caam$getGeoBoneBoolean(GeoBone bone, boolean fallback, String... methodNames) {
        if (bone == null) {
            return fallback;
        }

        for (String methodName : methodNames) {
            try {
                Method method = bone.getClass().getMethod(methodName);
                Object result = method.invoke(bone);

                if (result instanceof Boolean value) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        return fallback;
    }

    @Unique
    private static void caam$setGeoBoneHidden(GeoBone bone, boolean value) {
        caam$invokeGeoBoneBooleanSetter(bone, value, "setHidden");
    }

    @Unique
    private static void caam$setGeoBoneChildrenHidden(GeoBone bone, boolean value) {
        caam$invokeGeoBoneBooleanSetter(bone, value, "setChildrenHidden");
    }

    @Unique
    private static void caam$setGeoBoneCubesHidden(GeoBone bone, boolean value) {
        caam$invokeGeoBoneBooleanSetter(bone, value, "setCubesHidden");
    }

    /**
     * Only a public setter taking a primitive boolean is found; when there is none, the flag is
     * left unchanged without any error.
     */
    @Unique
    private static void caam$invokeGeoBoneBooleanSetter(GeoBone bone, boolean value, String methodName) {
        if (bone == null || methodName == null) {
            return;
        }

        try {
            Method method = bone.getClass().getMethod(methodName, boolean.class);
            method.invoke(bone, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the first public float setter that exists and runs without throwing, then stops, so
     * setPosX wins over setPositionX when a class has both.
     */
    @Unique
    private static void caam$setGeoBoneFloat(GeoBone bone, float value, String... methodNames) {
        if (bone == null || methodNames == null) {
            return;
        }

        for (String methodName : methodNames) {
            try {
                Method method = bone.getClass().getMethod(methodName, float.class);
                method.invoke(bone, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tries getBakedModel, getModel and getDefaultBakedModel on the GeckoLib model object. A
     * one-parameter method is first given the model location when its parameter accepts a
     * ResourceLocation and then the animatable, a no-parameter method is called bare, and the
     * first non-null result is returned.
     */
    @Unique
    private static Object caam$getBakedGeoModel(Object geoModel, Object animatable) {
        if (geoModel == null || animatable == null) {
            return null;
        }

        // May be null, in which case only the animatable and no-argument forms are tried.
        ResourceLocation modelLocation = caam$getGeoModelLocation(geoModel, animatable);

        String[] methodNames = new String[] {
                "getBakedModel",
                "getModel",
                "getDefaultBakedModel"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : geoModel.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    Class<?>[] params = method.getParameterTypes();

                    if (params.length == 1
                            && modelLocation != null
                            && ResourceLocation.class.isAssignableFrom(params[0])) {
                        Object result = method.invoke(geoModel, modelLocation);

                        if (result != null) {
                            return result;
                        }
                    }

                    // Also tried after a location call that returned null; if the parameter does
                    // not accept the animatable, invoke throws and the remaining overloads of that
                    // name are skipped.
                    if (params.length == 1) {
                        Object result = method.invoke(geoModel, animatable);

                        if (result != null) {
                            return result;
                        }
                    }

                    if (params.length == 0) {
                        Object result = method.invoke(geoModel);

                        if (result != null) {
                            return result;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Calls the first public single-parameter getModelResource or getModelLocation with the
     * animatable and returns its result when it is a ResourceLocation.
     */
    @Unique
    private static ResourceLocation caam$getGeoModelLocation(Object geoModel, Object animatable) {
        if (geoModel == null || animatable == null) {
            return null;
        }

        String[] methodNames = new String[] {
                "getModelResource",
                "getModelLocation"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : geoModel.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 1) {
                        continue;
                    }

                    Object result = method.invoke(geoModel, animatable);

                    if (result instanceof ResourceLocation rl) {
                        return rl;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Passes the raw name to the baked model's public getBone(String), so unlike the loose search
     * 'right_arm' and 'rightArm' are distinct requests; a bare GeoBone or an Optional holding one
     * is accepted.
     */
    @Unique
    private static GeoBone caam$getBoneFromBakedModelByName(Object bakedModel, String wantedName) {
        if (bakedModel == null || wantedName == null || wantedName.isBlank()) {
            return null;
        }

        try {
            for (Method method : bakedModel.getClass().getMethods()) {
                if (!"getBone".equals(method.getName())) {
                    continue;
                }

                if (method.getParameterTypes().length != 1) {
                    continue;
                }

                if (!String.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }

                Object result = method.invoke(bakedModel, wantedName);

                if (result instanceof Optional<?> optional) {
                    Object value = optional.orElse(null);

                    if (value instanceof GeoBone bone) {
                        return bone;
                    }
                }

                if (result instanceof GeoBone bone) {
                    return bone;
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Finds the model's top-level bones from four no-argument methods, then three fields, taking
     * the first result that turns into a non-empty GeoBone list.
     */
    @Unique
    private static List<GeoBone> caam$getRootGeoBones(Object bakedModel) {
        if (bakedModel == null) {
            return Collections.emptyList();
        }

        String[] methodNames = new String[] {
                "topLevelBones",
                "getTopLevelBones",
                "getBones",
                "bones"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : bakedModel.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 0) {
                        continue;
                    }

                    Object result = method.invoke(bakedModel);
                    List<GeoBone> bones = caam$asGeoBoneList(result);

                    if (!bones.isEmpty()) {
                        return bones;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        String[] fieldNames = new String[] {
                "topLevelBones",
                "bones",
                "rootBones"
        };

        for (String fieldName : fieldNames) {
            try {
                Field field = caam$findField(bakedModel.getClass(), fieldName);

                if (field == null) {
                    continue;
                }

                field.setAccessible(true);

                Object result = field.get(bakedModel);

                List<GeoBone> bones = caam$asGeoBoneList(result);

                if (!bones.isEmpty()) {
                    return bones;
                }
            } catch (Throwable ignored) {
            }
        }

        return Collections.emptyList();
    }

    /**
     * Turns a single GeoBone, any Iterable, a Map's values or an array into a list of the GeoBone
     * elements it holds, dropping everything else; null and any other type give an empty list. For
     * example a map from names to bones yields its bones in the map's iteration order.
     */
    @Unique
    private static List<GeoBone> caam$asGeoBoneList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }

        List<GeoBone> result = new ArrayList<>();

        if (value instanceof GeoBone bone) {
            result.add(bone);
            return result;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object object : iterable) {
                if (object instanceof GeoBone bone) {
                    result.add(bone);
                }
            }

            return result;
        }

        if (value instanceof Map<?, ?> map) {
            for (Object object : map.values()) {
                if (object instanceof GeoBone bone) {
                    result.add(bone);
                }
            }

            return result;
        }

        if (value.getClass().isArray()) {
            int length = Array.getLength(value);

            for (int i = 0; i < length; i++) {
                Object object = Array.get(value, i);

                if (object instanceof GeoBone bone) {
                    result.add(bone);
                }
            }
        }

        return result;
    }

    /**
     * Depth-first preorder search: a bone is checked before its children and the first match is
     * returned, so a parent named 'body' wins over a child named 'chest' when both names are
     * wanted.
     */
    @Unique
    private static GeoBone caam$findGeoBoneRecursive(GeoBone bone, Set<String> normalizedWanted) {
        if (bone == null || normalizedWanted == null || normalizedWanted.isEmpty()) {
            return null;
        }

        // A throwing getName leaves this empty, which never matches because empty names are
        // filtered out of the wanted set; the bone's children are still searched.
        String boneName = "";

        try {
            boneName = bone.getName();
        } catch (Throwable ignored) {
        }

        if (normalizedWanted.contains(caam$normalizeLooseGeoBoneName(boneName))) {
            return bone;
        }

        for (GeoBone child : caam$getGeoBoneChildren(bone)) {
            GeoBone found = caam$findGeoBoneRecursive(child, normalizedWanted);

            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Finds child bones from getChildBones, getChildren or children, then from the childBones,
     * children or childModels fields. An empty result also moves on to the next candidate, so a
     * leaf bone tries every name before an empty list is returned.
     */
    @Unique
    private static List<GeoBone> caam$getGeoBoneChildren(GeoBone bone) {
        if (bone == null) {
            return Collections.emptyList();
        }

        String[] methodNames = new String[] {
                "getChildBones",
                "getChildren",
                "children"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : bone.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 0) {
                        continue;
                    }

                    Object result = method.invoke(bone);
                    List<GeoBone> children = caam$asGeoBoneList(result);

                    if (!children.isEmpty()) {
                        return children;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        String[] fieldNames = new String[] {
                "childBones",
                "children",
                "childModels"
        };

        for (String fieldName : fieldNames) {
            try {
                Field field = caam$findField(bone.getClass(), fieldName);

                if (field == null) {
                    continue;
                }

                field.setAccessible(true);

                Object result = field.get(bone);

                List<GeoBone> children = caam$asGeoBoneList(result);

                if (!children.isEmpty()) {
                    return children;
                }
            } catch (Throwable ignored) {
            }
        }

        return Collections.emptyList();
    }

    /**
     * Example: ' Right_Arm' becomes 'rightarm'. Unlike caam$normalizeBoneName it also removes
     * dashes and spaces and folds no aliases.
     */
    @Unique
    private static String caam$normalizeLooseGeoBoneName(String value) {
        if (value == null) {
            return "";
        }

        return value.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Calls the renderer's fourteen-parameter renderRecursively with isReRender false and red,
     * green, blue and alpha all 1.0. Returns false if any argument is null, no matching method
     * exists or the call throws, and true otherwise.
     */
    @Unique
    private static boolean caam$invokeGeoArmorRenderRecursively(
            Object geoArmorRenderer,
            PoseStack poseStack,
            Object animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer consumer,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        if (geoArmorRenderer == null
                || poseStack == null
                || animatable == null
                || bone == null
                || renderType == null
                || bufferSource == null
                || consumer == null) {
            return false;
        }

        try {
            Method method = caam$findRenderRecursivelyMethod(geoArmorRenderer.getClass());

            if (method == null) {
                return false;
            }

            // Needed when the match was found among declared rather than public methods.
            method.setAccessible(true);

            method.invoke(
                    geoArmorRenderer,
                    poseStack,
                    animatable,
                    bone,
                    renderType,
                    bufferSource,
                    consumer,
                    false,
                    partialTick,
                    packedLight,
                    packedOverlay,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F
            );

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Identifies the method by its name, fourteen parameters and the types at positions 0, 2, 3, 4
     * and 5, searching public methods first, then declared methods up the superclass chain, then
     * implemented interfaces. Position 1 is not checked, so an overload taking a different
     * animatable type also matches.
     */
    @Unique
    private static Method caam$findRenderRecursivelyMethod(Class<?> cls) {
        if (cls == null) {
            return null;
        }

        try {
            for (Method method : cls.getMethods()) {
                if (!"renderRecursively".equals(method.getName())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();

                if (params.length == 14
                        && PoseStack.class.isAssignableFrom(params[0])
                        && GeoBone.class.isAssignableFrom(params[2])
                        && RenderType.class.isAssignableFrom(params[3])
                        && MultiBufferSource.class.isAssignableFrom(params[4])
                        && VertexConsumer.class.isAssignableFrom(params[5])) {
                    return method;
                }
            }
        } catch (Throwable ignored) {
        }

        // Reaches protected and private declarations, which getMethods does not return.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!"renderRecursively".equals(method.getName())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();

                if (params.length == 14
                        && PoseStack.class.isAssignableFrom(params[0])
                        && GeoBone.class.isAssignableFrom(params[2])
                        && RenderType.class.isAssignableFrom(params[3])
                        && MultiBufferSource.class.isAssignableFrom(params[4])
                        && VertexConsumer.class.isAssignableFrom(params[5])) {
                    return method;
                }
            }
        }

        return caam$findRenderRecursivelyMethodInInterfaces(cls);
    }

    /**
     * Walks each interface and its super-interfaces depth first, then repeats for the superclass,
     * returning the first match in that order.
     */
    @Unique
    private static Method caam$findRenderRecursivelyMethodInInterfaces(Class<?> cls) {
        if (cls == null) {
            return null;
        }

        try {
            for (Class<?> iface : cls.getInterfaces()) {
                for (Method method : iface.getMethods()) {
                    if (!"renderRecursively".equals(method.getName())) {
                        continue;
                    }

                    Class<?>[] params = method.getParameterTypes();

                    if (params.length == 14
                            && PoseStack.class.isAssignableFrom(params[0])
                            && GeoBone.class.isAssignableFrom(params[2])
                            && RenderType.class.isAssignableFrom(params[3])
                            && MultiBufferSource.class.isAssignableFrom(params[4])
                            && VertexConsumer.class.isAssignableFrom(params[5])) {
                        return method;
                    }
                }

                Method nested = caam$findRenderRecursivelyMethodInInterfaces(iface);

                if (nested != null) {
                    return nested;
                }
            }
        } catch (Throwable ignored) {
        }

        Class<?> superClass = cls.getSuperclass();

        if (superClass != null) {
            return caam$findRenderRecursivelyMethodInInterfaces(superClass);
        }

        return null;
    }

    /**
     * Uniform scale per anchor for GeckoLib armor: 1.010 head, 1.012 body and boots, 1.014 arms,
     * 1.013 legs, and 1.012 for null or unknown names. For example 1.013 turns a leg span of 12
     * units into 12.156.
     */
    @Unique
    private static float caam$getGeoArmorOutsetScale(
            String normalizedAnchorBoneName,
            EquipmentSlot slot
    ) {
        if (normalizedAnchorBoneName == null) {
            return 1.012F;
        }

        return switch (normalizedAnchorBoneName) {
            case "armorhead" -> 1.010F;

            case "armorbody" -> 1.012F;

            case "armorleftarm",
                 "armorrightarm" -> 1.014F;

            case "armorleftleg",
                 "armorrightleg" -> 1.013F;

            case "armorleftboot",
                 "armorrightboot" -> 1.012F;

            default -> 1.012F;
        };
    }

    /**
     * Walks the model's superclass chain and returns true at the first class whose fully qualified
     * name contains 'GeoArmorRenderer', which includes GeckoLib's own class, so subclasses at any
     * depth qualify; interfaces are not examined.
     */
    @Unique
    private static boolean caam$isGeoArmorRenderer(Object model) {
        if (model == null) {
            return false;
        }

        try {
            for (Class<?> c = model.getClass(); c != null; c = c.getSuperclass()) {
                String name = c.getName();

                if ("software.bernie.geckolib.renderer.GeoArmorRenderer".equals(name)) {
                    return true;
                }

                if (name.contains("GeoArmorRenderer")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * First asks the renderer's public one-parameter getTextureLocation with the animatable; if
     * that yields no ResourceLocation, falls back to the texture methods of the renderer's
     * GeckoLib model object.
     */
    @Unique
    private static ResourceLocation caam$getGeoArmorTexture(
            Object geoArmorRenderer,
            Object animatable,
            LivingEntity textureEntity,
            ItemStack stack,
            ArmorItem armorItem,
            EquipmentSlot slot
    ) {
        if (geoArmorRenderer == null || animatable == null) {
            return null;
        }

        try {
            for (Method method : geoArmorRenderer.getClass().getMethods()) {
                if (!"getTextureLocation".equals(method.getName())) {
                    continue;
                }

                if (method.getParameterTypes().length != 1) {
                    continue;
                }

                Object result = method.invoke(geoArmorRenderer, animatable);

                if (result instanceof ResourceLocation rl) {
                    return rl;
                }
            }
        } catch (Throwable ignored) {
        }

        Object model = caam$getGeoRendererModelObject(geoArmorRenderer);

        return caam$getGeoModelTexture(model, animatable);
    }

    /**
     * Accepts exactly the bone names that caam$slotFromArmorBone maps to the given slot, so a
     * chestplate renders on the body bone and both arm bones and leggings on both leg bones;
     * MAINHAND, OFFHAND and any other slot give false.
     */
    @Unique
    private static boolean caam$shouldRenderGeoArmorAtAttachmentBone(
            EquipmentSlot slot,
            String normalizedBoneName
    ) {
        if (slot == null || normalizedBoneName == null) {
            return false;
        }

        return switch (slot) {
            case HEAD -> "armorhead".equals(normalizedBoneName);

            case CHEST -> "armorbody".equals(normalizedBoneName)
                    || "armorrightarm".equals(normalizedBoneName)
                    || "armorleftarm".equals(normalizedBoneName);

            case LEGS -> "armorrightleg".equals(normalizedBoneName)
                    || "armorleftleg".equals(normalizedBoneName);

            case FEET -> "armorrightboot".equals(normalizedBoneName)
                    || "armorleftboot".equals(normalizedBoneName);

            default -> false;
        };
    }

    /**
     * Returns the first non-null result of five public no-argument getters, then of four fields in
     * the class chain, or null when none yields one; the result feeds the animation processor,
     * baked model and texture lookups.
     */
    @Unique
    private static Object caam$getGeoRendererModelObject(Object geoArmorRenderer) {
        if (geoArmorRenderer == null) {
            return null;
        }

        String[] methodNames = new String[] {
                "getGeoModel",
                "getModel",
                "getAnimatableModel",
                "getGeoModelProvider",
                "getModelProvider"
        };

        for (String methodName : methodNames) {
            try {
                Method method = geoArmorRenderer.getClass().getMethod(methodName);
                Object result = method.invoke(geoArmorRenderer);

                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }

        String[] fieldNames = new String[] {
                "model",
                "modelProvider",
                "geoModel",
                "geoModelProvider"
        };

        for (String fieldName : fieldNames) {
            try {
                Field field = caam$findField(geoArmorRenderer.getClass(), fieldName);

                if (field == null) {
                    continue;
                }

                field.setAccessible(true);

                Object result = field.get(geoArmorRenderer);

                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Calls the first public one-parameter getTextureResource or getTextureLocation on the model
     * with the animatable and returns its result when it is a ResourceLocation.
     */
    @Unique
    private static ResourceLocation caam$getGeoModelTexture(Object geoModel, Object animatable) {
        if (geoModel == null || animatable == null) {
            return null;
        }

        String[] methodNames = new String[] {
                "getTextureResource",
                "getTextureLocation"
        };

        for (String methodName : methodNames) {
            try {
                for (Method method : geoModel.getClass().getMethods()) {
                    if (!methodName.equals(method.getName())) {
                        continue;
                    }

                    if (method.getParameterTypes().length != 1) {
                        continue;
                    }

                    Object result = method.invoke(geoModel, animatable);

                    if (result instanceof ResourceLocation rl) {
                        return rl;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Looks for a public four-parameter getRenderType whose second parameter accepts a
     * ResourceLocation and third a MultiBufferSource, and calls it with the animatable, texture,
     * buffer source and partial tick; anything other than a RenderType result gives null.
     */
    @Unique
    private static RenderType caam$getGeoArmorRenderType(
            Object geoArmorRenderer,
            Object animatable,
            ResourceLocation texture,
            MultiBufferSource bufferSource,
            float partialTick
    ) {
        if (geoArmorRenderer == null
                || animatable == null
                || texture == null
                || bufferSource == null) {
            return null;
        }

        try {
            for (Method method : geoArmorRenderer.getClass().getMethods()) {
                if (!"getRenderType".equals(method.getName())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();

                if (params.length == 4
                        && ResourceLocation.class.isAssignableFrom(params[1])
                        && MultiBufferSource.class.isAssignableFrom(params[2])) {
                    Object result = method.invoke(
                            geoArmorRenderer,
                            animatable,
                            texture,
                            bufferSource,
                            partialTick
                    );

                    if (result instanceof RenderType renderType) {
                        return renderType;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Walks from the class up through its superclasses and returns the first declared field with
     * that name, whatever its access; null when no class in the chain declares it, and interfaces
     * are not searched.
     */
    @Unique
    private static Field caam$findField(Class<?> cls, String fieldName) {
        if (cls == null || fieldName == null) {
            return null;
        }

        Class<?> c = cls;

        while (c != null) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (Throwable ignored) {
                // Any lookup failure moves the search one class up; the loop ends after Object.
                c = c.getSuperclass();
            }
        }

        return null;
    }

    /**
     * Draws the equipment source's main-hand or off-hand stack at a hand bone; the main-hand bone
     * always uses the right-hand display context and the off-hand bone the left, whichever arm the
     * entity favours.
     */
    @Unique
    private static void caam$renderItemsOnly(
            PoseStack poseStack,
            LivingEntity dummyLiving,
            GeoBone bone,
            String normalizedBoneName,
            int packedLight,
            int packedOverlay
    ) {
        if (poseStack == null || dummyLiving == null || bone == null) {
            return;
        }

        LivingEntity equipmentSource = caam$getEquipmentSource(dummyLiving);

        if (equipmentSource == null) {
            equipmentSource = dummyLiving;
        }

        ItemStack heldStack;

        if ("itemmainhand".equals(normalizedBoneName)) {
            heldStack = equipmentSource.m_6844_(EquipmentSlot.MAINHAND);
        } else {
            heldStack = equipmentSource.m_6844_(EquipmentSlot.OFFHAND);
        }

        // An empty hand draws nothing and leaves the tracker unmarked.
        if (heldStack.m_41619_()) {
            return;
        }

        ItemDisplayContext displayContext;

        if ("itemmainhand".equals(normalizedBoneName)) {
            displayContext = ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        } else {
            displayContext = ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        }

        // Marked before drawing, so the tracker is updated even if the draw then throws.
        caam$markOwnerHandItemShown(dummyLiving, normalizedBoneName);

        caam$renderHeldItemAtBone(
                equipmentSource,
                heldStack,
                displayContext,
                poseStack,
                bone,
                packedLight,
                packedOverlay
        );
    }

    /**
     * Returns the owner when it resolves to a LivingEntity and the dummy otherwise; null only for
     * a null dummy.
     */
    @Unique
    private static LivingEntity caam$getEquipmentSource(LivingEntity dummyLiving) {
        if (dummyLiving == null) {
            return null;
        }

        Entity owner = caam$getOwnerEntityFromDummy(dummyLiving);

        if (owner instanceof LivingEntity livingOwner) {
            return livingOwner;
        }

        return dummyLiving;
    }

    /**
     * Reports to AttachmentItemRenderTracker, under the owner player's m_19879_ value, which hand
     * item was drawn on a dummy; owners that are not players are not reported.
     */
    @Unique
    private static void caam$markOwnerHandItemShown(LivingEntity living, String normalizedBoneName) {
        if (living == null || normalizedBoneName == null) {
            return;
        }

        Entity owner = caam$getOwnerEntityFromDummy(living);

        if (!(owner instanceof Player player)) {
            return;
        }

        if ("itemmainhand".equals(normalizedBoneName)) {
            AttachmentItemRenderTracker.markMainhandShown(player.m_19879_());
        } else if ("itemoffhand".equals(normalizedBoneName)) {
            AttachmentItemRenderTracker.markOffhandShown(player.m_19879_());
        }
    }

    /**
     * Parses the owner tag as a UUID and resolves it through the dummy's level with m_46003_; a
     * blank tag, a malformed UUID, for which UUID.fromString throws, a missing level or any other
     * exception gives null.
     */
    @Unique
    private static Entity caam$getOwnerEntityFromDummy(Entity dummy) {
        if (dummy == null) {
            return null;
        }

        try {
            String ownerId = dummy.getPersistentData().m_128461_(CAAM_OWNER_NBT);

            if (ownerId == null || ownerId.isBlank()) {
                return null;
            }

            UUID uuid = UUID.fromString(ownerId);

            if (dummy.m_9236_() == null) {
                return null;
            }

            return dummy.m_9236_().m_46003_(uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Places the item at the hand bone with the bone anchor, the item-space turn and the held
     * orientation, draws it through the item renderer into the isolated buffer, and in finally
     * flushes, lowers the recursion counter and unwinds the pose stack.
     */
    @Unique
    private static void caam$renderHeldItemAtBone(
            LivingEntity sourceEntity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            GeoBone bone,
            int packedLight,
            int packedOverlay
    ) {
        Minecraft mc = Minecraft.m_91087_();

        // The stack must be non-null, since it is dereferenced in this check.
        if (mc == null || sourceEntity == null || stack.m_41619_() || poseStack == null || bone == null) {
            return;
        }

        // Derived from the display context, so the left-hand flag passed below always agrees with
        // it.
        boolean leftHand = displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        MultiBufferSource.BufferSource isolatedBuffer = caam$getIsolatedEquipmentBuffer();

        poseStack.m_85836_();
        CAAM_RECURSION_GUARD.set(CAAM_RECURSION_GUARD.get() + 1);

        try {
            // The bone anchor is composed first, then the item-space turn, then the held
            // orientation, so each later rotation acts in the frame set by the ones before it.
            caam$applyArmorBoneAnchorTransform(poseStack, bone);
            caam$applyGeckoToMinecraftItemSpace(poseStack);
            caam$applyHeldItemOrientation(poseStack);

            // Passes the source entity, its level and its m_19879_ value along with the lighting;
            // the vertices land in the isolated buffer that the finally block flushes.
            mc.m_91291_().m_269491_(
                    sourceEntity,
                    stack,
                    displayContext,
                    leftHand,
                    poseStack,
                    isolatedBuffer,
                    sourceEntity.m_9236_(),
                    packedLight,
                    packedOverlay,
                    sourceEntity.m_19879_()
            );
        } finally {
            caam$flushIsolatedEquipmentBuffer();

            CAAM_RECURSION_GUARD.set(Math.max(0, CAAM_RECURSION_GUARD.get() - 1));
            poseStack.m_85849_();
        }
    }

    @Unique
    private static void caam$applyHeldItemOrientation(PoseStack poseStack) {
        // Orientation for held item display models, applied after the anchor transform
        // and the item-space axis conversion: X -90, then Y 180.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
    }

    /**
     * Draws one part of a plain humanoid armor model at an attachment bone. The model's fields are
     * captured first and restored in finally, because the part is re-posed here and the base
     * models are static and shared by every call. The part is zeroed to its origin, moved by the
     * anchor, axis flip, cached fit and outset, then drawn with one untinted texture or, for
     * dyeable items, a tinted base layer followed by an untinted overlay layer.
     */
    @Unique
    private static void caam$renderVanillaArmorAtBone(
            LivingEntity poseEntity,
            LivingEntity textureEntity,
            ItemStack stack,
            ArmorItem armorItem,
            EquipmentSlot slot,
            String normalizedBoneName,
            PoseStack poseStack,
            GeoBone bone,
            int packedLight,
            int packedOverlay,
            HumanoidModel<LivingEntity> baseModel,
            HumanoidModel<LivingEntity> resolvedModel
    ) {
        if (poseEntity == null
                || textureEntity == null
                || stack == null
                || stack.m_41619_()
                || armorItem == null
                || slot == null
                || normalizedBoneName == null
                || poseStack == null
                || bone == null
                || baseModel == null
                || resolvedModel == null) {
            return;
        }

        // GeckoLib armor models belong to the other path; this check keeps them out even if a
        // caller passes one here.
        if (!caam$isPlainHumanoidModel(resolvedModel)) {
            return;
        }

        // Taken before any change; caam$restoreHumanoidModelState in the finally block writes back
        // every field changed below.
        Object[] oldModelState = caam$captureHumanoidModelState(resolvedModel);
        MultiBufferSource.BufferSource isolatedBuffer = caam$getIsolatedEquipmentBuffer();

        poseStack.m_85836_();
        CAAM_RECURSION_GUARD.set(CAAM_RECURSION_GUARD.get() + 1);

        try {
            // Calls prepForRender only if the model class has a public four-parameter one;
            // otherwise nothing happens.
            caam$prepareArmorRenderer(resolvedModel, poseEntity, stack, slot, baseModel);
            // Copies three flags from the dummy and resets attack time, both arm poses and all
            // seven part rotations to a neutral pose.
            caam$copyEntityStateToModel(resolvedModel, poseEntity);

            ModelPart targetPart = caam$getTargetPartForBone(
                    resolvedModel,
                    normalizedBoneName
            );

            // A name outside the eight armor names has no part; the finally block still restores
            // the model.
            if (targetPart == null) {
                return;
            }

            // The part's visible flag is forced on for this draw and restored from the captured
            // state afterwards.
            targetPart.f_104207_ = true;

            // Only localize this individual part temporarily; the model state is restored afterwards.
            caam$localizePartToBone(targetPart);

            // Apply the attachment bone transform, then the Gecko-to-Minecraft axis flip.
            caam$applyArmorBoneAnchorTransform(poseStack, bone);
            // The -1, -1, 1 axis flip is composed after the anchor, so it acts on the part before
            // the anchor does.
            caam$applyGeckoToMinecraftSpace(poseStack);

            // Fit the vanilla model part onto the attachment bone.
            CAAMArmorFit dynamicFit = caam$getCachedVanillaArmorFit(
                    resolvedModel,
                    targetPart,
                    bone,
                    normalizedBoneName,
                    stack,
                    slot
            );
            // Applied after the anchor and flip, so the fit is composed inside the flipped bone
            // frame.
            dynamicFit.applyTo(poseStack);

            // For example 1.015 on an arm bone grows the part by 1.5% about the current origin.
            float outset = caam$getArmorOutsetScale(normalizedBoneName);
            poseStack.m_85841_(outset, outset, outset);

            // Dyeable items draw twice, a base layer tinted with the item color and then an
            // untinted overlay layer.
            if (stack.m_41720_() instanceof DyeableLeatherItem dyeable) {
                // The color unpacks as 0xRRGGBB: 0xFF8000 gives r = 1.0, g = 128/255 ≈ 0.502 and b
                // = 0.0.
                int color = dyeable.m_41121_(stack);

                float r = ((color >> 16) & 0xFF) / 255.0F;
                float g = ((color >> 8) & 0xFF) / 255.0F;
                float b = (color & 0xFF) / 255.0F;

                // A null type builds the plain layer path; the 'overlay' call below builds the
                // path ending in '_overlay'.
                ResourceLocation baseTexture = caam$getArmorTexture(
                        textureEntity,
                        stack,
                        armorItem,
                        slot,
                        null
                );

                // A texture that cannot be resolved skips only that layer; the other layer can
                // still draw.
                if (baseTexture != null) {
                    VertexConsumer baseConsumer = ItemRenderer.m_115184_(
                            isolatedBuffer,
                            RenderType.m_110431_(baseTexture),
                            false,
                            stack.m_41790_()
                    );

                    targetPart.m_104306_(
                            poseStack,
                            baseConsumer,
                            packedLight,
                            packedOverlay,
                            r,
                            g,
                            b,
                            1.0F
                    );
                }

                ResourceLocation overlayTexture = caam$getArmorTexture(
                        textureEntity,
                        stack,
                        armorItem,
                        slot,
                        "overlay"
                );

                if (overlayTexture != null) {
                    VertexConsumer overlayConsumer = ItemRenderer.m_115184_(
                            isolatedBuffer,
                            RenderType.m_110431_(overlayTexture),
                            false,
                            stack.m_41790_()
                    );

                    // The overlay is drawn in white so the item color does not tint it.
                    targetPart.m_104306_(
                            poseStack,
                            overlayConsumer,
                            packedLight,
                            packedOverlay,
                            1.0F,
                            1.0F,
                            1.0F,
                            1.0F
                    );
                }
            } else {
                // Non-dyeable armor draws a single untinted layer.
                ResourceLocation texture = caam$getArmorTexture(
                        textureEntity,
                        stack,
                        armorItem,
                        slot,
                        null
                );

                if (texture != null) {
                    VertexConsumer consumer = ItemRenderer.m_115184_(
                            isolatedBuffer,
                            RenderType.m_110431_(texture),
                            false,
                            stack.m_41790_()
                    );

                    targetPart.m_104306_(
                            poseStack,
                            consumer,
                            packedLight,
                            packedOverlay,
                            1.0F,
                            1.0F,
                            1.0F,
                            1.0F
                    );
                }
            }
        } finally {
            // Flushed before the model is restored and the pose stack unwound; the vertices are
            // already in the buffer by this point.
            caam$flushIsolatedEquipmentBuffer();

            caam$restoreHumanoidModelState(resolvedModel, oldModelState);
            CAAM_RECURSION_GUARD.set(Math.max(0, CAAM_RECURSION_GUARD.get() - 1));
            poseStack.m_85849_();
        }
    }

    /**
     * Prefix of every vanilla fit cache key; changing the text makes every earlier entry miss.
     */
    @Unique
    private static final String CAAM_VANILLA_ARMOR_FIT_CACHE_VERSION =
            "vanilla-fit-v1-static-bounds";

    /**
     * Access-ordered LRU cache of up to 512 fits; a put that makes the size 513 evicts the least
     * recently used entry, and all access is synchronized on this map.
     */
    @Unique
    private static final Map<String, CAAMArmorFit> CAAM_VANILLA_ARMOR_FIT_CACHE =
            new LinkedHashMap<>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CAAMArmorFit> eldest) {
                    return this.size() > 512;
                }
            };

    /**
     * Returns the fit of a vanilla model part onto an attachment bone, computed once with
     * CAAMArmorFitCalculator.createFit and cached. The key combines item, model class, slot,
     * anchor name and the bone's name with identity hash; unlike the GeckoLib cache, a throwing
     * calculator is caught here and stored as IDENTITY.
     */
    @Unique
    private static CAAMArmorFit caam$getCachedVanillaArmorFit(
            HumanoidModel<?> resolvedModel,
            ModelPart targetPart,
            GeoBone targetAttachmentBone,
            String normalizedAnchorBoneName,
            ItemStack stack,
            EquipmentSlot slot
    ) {
        if (resolvedModel == null || targetPart == null || targetAttachmentBone == null) {
            return CAAMArmorFit.IDENTITY;
        }

        String itemKey = caam$getArmorStackFitCacheKey(stack);
        String modelKey = resolvedModel.getClass().getName();
        // A null slot is keyed as 'unknown'.
        String slotKey = slot == null ? "unknown" : slot.name();
        String anchorName = caam$normalizeLooseGeoBoneName(caam$getGeoBoneNameSafe(targetAttachmentBone));

        // For example prefix|item=K|model=M|slot=LEGS|part=armorleftboot|anchor=armorleftboot@H;
        // leg and boot bones share a model part but still get separate keys through the part
        // field.
        String key = CAAM_VANILLA_ARMOR_FIT_CACHE_VERSION
                + "|item=" + itemKey
                + "|model=" + modelKey
                + "|slot=" + slotKey
                + "|part=" + normalizedAnchorBoneName
                + "|anchor=" + anchorName
                + "@" + System.identityHashCode(targetAttachmentBone);

        // The calculator runs while the lock is held, so concurrent misses for one key compute it
        // only once.
        synchronized (CAAM_VANILLA_ARMOR_FIT_CACHE) {
            CAAMArmorFit cached = CAAM_VANILLA_ARMOR_FIT_CACHE.get(key);

            if (cached != null) {
                return cached;
            }

            CAAMArmorFit created;

            try {
                created = CAAMArmorFitCalculator.createFit(
                        targetPart,
                        targetAttachmentBone,
                        normalizedAnchorBoneName
                );
            } catch (Throwable ignored) {
                // A failing fit becomes IDENTITY and is cached, so it is not retried until the
                // entry is evicted.
                created = CAAMArmorFit.IDENTITY;
            }

            if (created == null) {
                created = CAAMArmorFit.IDENTITY;
            }

            CAAM_VANILLA_ARMOR_FIT_CACHE.put(key, created);
            return created;
        }
    }

    /**
     * Returns 'empty' for a missing or empty stack, otherwise the item class name, a colon and the
     * item's string form; if the string form throws, only the class name is used, so such items of
     * one class share a key.
     */
    @Unique
    private static String caam$getArmorStackFitCacheKey(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() == null) {
            return "empty";
        }

        try {
            return stack.m_41720_().getClass().getName() + ":" + stack.m_41720_();
        } catch (Throwable ignored) {
            return stack.m_41720_().getClass().getName();
        }
    }

    /**
     * Uniform scale per bone for vanilla parts: 1.010 head and body, 1.015 arms, 1.012 legs and
     * boots, and 1.010 for null or unknown names; these values differ slightly from the GeckoLib
     * table.
     */
    @Unique
    private static float caam$getArmorOutsetScale(String normalizedBoneName) {
        if (normalizedBoneName == null) {
            return 1.010F;
        }

        return switch (normalizedBoneName) {
            case "armorhead" -> 1.010F;
            case "armorbody" -> 1.010F;
            case "armorleftarm", "armorrightarm" -> 1.015F;
            case "armorleftleg", "armorrightleg", "armorleftboot", "armorrightboot" -> 1.012F;
            default -> 1.010F;
        };
    }

    /**
     * Rebuilds the attachment bone's local transform on the pose stack from its getters: a
     * position offset, a pivot offset, rotations about Z, Y and X, then scale, with both offsets
     * divided by 16. Only the X position is negated. Example: position (16, 8, 0) and pivot (0,
     * 24, 0) translate by (-1, 0.5, 0) and then by (0, 1.5, 0).
     */
    @Unique
    private static void caam$applyArmorBoneAnchorTransform(PoseStack poseStack, GeoBone bone) {
        if (poseStack == null || bone == null) {
            return;
        }

        // Missing getters fall back to 0 for position, pivot and rotation and to 1 for scale,
        // which leaves that step of the transform without effect.
        float posX = caam$getBoneFloat(bone, 0.0F, "getPosX", "getPositionX");
        float posY = caam$getBoneFloat(bone, 0.0F, "getPosY", "getPositionY");
        float posZ = caam$getBoneFloat(bone, 0.0F, "getPosZ", "getPositionZ");

        float pivotX = caam$getBoneFloat(bone, 0.0F, "getPivotX");
        float pivotY = caam$getBoneFloat(bone, 0.0F, "getPivotY");
        float pivotZ = caam$getBoneFloat(bone, 0.0F, "getPivotZ");

        float rotX = caam$getBoneFloat(bone, 0.0F, "getRotX", "getRotationX");
        float rotY = caam$getBoneFloat(bone, 0.0F, "getRotY", "getRotationY");
        float rotZ = caam$getBoneFloat(bone, 0.0F, "getRotZ", "getRotationZ");

        float scaleX = caam$getBoneFloat(bone, 1.0F, "getScaleX");
        float scaleY = caam$getBoneFloat(bone, 1.0F, "getScaleY");
        float scaleZ = caam$getBoneFloat(bone, 1.0F, "getScaleZ");

        poseStack.m_252880_(-posX / 16.0F, posY / 16.0F, posZ / 16.0F);
        poseStack.m_252880_(pivotX / 16.0F, pivotY / 16.0F, pivotZ / 16.0F);

        // Zero rotations are skipped, so no identity rotation is composed.
        if (rotZ != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252961_(rotZ));
        }

        if (rotY != 0.0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252961_(rotY));
        }

        if (rotX != 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252961_(rotX));
        }

        // Scale is applied only when at least one axis differs from 1.
        if (scaleX != 1.0F || scaleY != 1.0F || scaleZ != 1.0F) {
            poseStack.m_85841_(scaleX, scaleY, scaleZ);
        }
    }

    /**
     * Returns the first Number produced by the listed public no-argument getters, converted to
     * float, else the fallback; lookups go through caam$getCachedPublicNoArgMethod, so a getter
     * known to be absent costs only a set lookup per call.
     */
    @Unique
    private static float caam$getBoneFloat(
            GeoBone bone,
            float fallback,
            String... methodNames
    ) {
        if (bone == null || methodNames == null) {
            return fallback;
        }

        Class<?> boneClass = bone.getClass();

        for (String methodName : methodNames) {
            Method method = caam$getCachedPublicNoArgMethod(boneClass, methodName);

            if (method == null) {
                continue;
            }

            try {
                Object value = method.invoke(bone);

                if (value instanceof Number number) {
                    return number.floatValue();
                }
            } catch (Throwable ignored) {
            }
        }

        return fallback;
    }


    /**
     * Cache of resolved getters keyed 'class#name()', access ordered with at most 512 entries and
     * synchronized on itself.
     */
    @Unique
    private static final Map<String, Method> CAAM_PUBLIC_NO_ARG_METHOD_CACHE =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Method> eldest) {
                    return this.size() > 512;
                }
            };

    /**
     * Keys known to have no public no-argument method, with the same format and limit; it is
     * guarded by the lock of CAAM_PUBLIC_NO_ARG_METHOD_CACHE rather than its own.
     */
    @Unique
    private static final Set<String> CAAM_PUBLIC_NO_ARG_METHOD_MISSING =
            Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return this.size() > 512;
                }
            });

    /**
     * Checks both caches under the lock, then resolves outside it with Class.getMethod and records
     * either the method or the miss. Two threads may resolve one key at once; both store the same
     * outcome, so the overlap costs only a repeated lookup. Example key: 'SomeBone#getPosX()'.
     */
    @Unique
    private static Method caam$getCachedPublicNoArgMethod(Class<?> cls, String methodName) {
        if (cls == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        String key = cls.getName() + "#" + methodName + "()";

        synchronized (CAAM_PUBLIC_NO_ARG_METHOD_CACHE) {
            Method cached = CAAM_PUBLIC_NO_ARG_METHOD_CACHE.get(key);

            if (cached != null) {
                return cached;
            }

            // A recorded miss returns null without calling getMethod again.
            if (CAAM_PUBLIC_NO_ARG_METHOD_MISSING.contains(key)) {
                return null;
            }
        }

        try {
            Method method = cls.getMethod(methodName);

            if (method.getParameterTypes().length != 0) {
                synchronized (CAAM_PUBLIC_NO_ARG_METHOD_CACHE) {
                    CAAM_PUBLIC_NO_ARG_METHOD_MISSING.add(key);
                }

                return null;
            }

            // Any failure from here on, including setAccessible, is caught below and recorded as a
            // miss.
            method.setAccessible(true);

            synchronized (CAAM_PUBLIC_NO_ARG_METHOD_CACHE) {
                CAAM_PUBLIC_NO_ARG_METHOD_CACHE.put(key, method);
            }

            return method;
        } catch (Throwable ignored) {
            synchronized (CAAM_PUBLIC_NO_ARG_METHOD_CACHE) {
                CAAM_PUBLIC_NO_ARG_METHOD_MISSING.add(key);
            }

            return null;
        }
    }

    /**
     * Negates X and Y and keeps Z, so a point (1, 2, 3) ends up at (-1, -2, 3).
     */
    @Unique
    private static void caam$applyGeckoToMinecraftSpace(PoseStack poseStack) {
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
    }

    @Unique
    private static void caam$applyGeckoToMinecraftItemSpace(PoseStack poseStack) {
        // Item space uses a 180 degree rotation around Z instead of the armor axis flip.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
    }

    /**
     * True for any non-null model whose class chain has no class named with 'GeoArmorRenderer'.
     */
    @Unique
    private static boolean caam$isPlainHumanoidModel(HumanoidModel<?> model) {
        if (model == null) {
            return false;
        }

        return !caam$isGeoArmorRenderer(model);
    }

    /**
     * Zeroes x, y, z, xRot, yRot and zRot, the six float fields saved by
     * caam$captureModelPartState, so the part is drawn from its own origin at the bone.
     */
    @Unique
    private static void caam$localizePartToBone(ModelPart part) {
        if (part == null) {
            return;
        }

        part.f_104200_ = 0.0F;
        part.f_104201_ = 0.0F;
        part.f_104202_ = 0.0F;

        part.f_104203_ = 0.0F;
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
    }

    /**
     * Invokes the first public prepForRender taking four parameters with entity, stack, slot and
     * the default model in that order; a mismatched signature throws inside invoke and is
     * swallowed, as is the absence of any such method.
     */
    @Unique
    private static void caam$prepareArmorRenderer(
            Object rendererOrModel,
            LivingEntity entity,
            ItemStack stack,
            EquipmentSlot slot,
            HumanoidModel<LivingEntity> original
    ) {
        if (rendererOrModel == null) {
            return;
        }

        try {
            for (Method method : rendererOrModel.getClass().getMethods()) {
                if (!"prepForRender".equals(method.getName())) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();

                if (params.length == 4) {
                    method.invoke(rendererOrModel, entity, stack, slot, original);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds both shared models from the two ModelLayers entries on the first call with a non-null
     * m_91087_ result, then returns the inner model for LEGS and the outer model for every other
     * slot; null only when m_91087_ returns null.
     */
    @Unique
    private static HumanoidModel<LivingEntity> caam$getBaseArmorModel(EquipmentSlot slot) {
        Minecraft mc = Minecraft.m_91087_();

        if (mc == null) {
            return null;
        }

        if (CAAM_INNER_ARMOR_MODEL == null) {
            CAAM_INNER_ARMOR_MODEL = new HumanoidModel<>(
                    mc.m_167973_().m_171103_(ModelLayers.f_171164_)
            );
        }

        if (CAAM_OUTER_ARMOR_MODEL == null) {
            CAAM_OUTER_ARMOR_MODEL = new HumanoidModel<>(
                    mc.m_167973_().m_171103_(ModelLayers.f_171165_)
            );
        }

        return caam$usesInnerModel(slot) ? CAAM_INNER_ARMOR_MODEL : CAAM_OUTER_ARMOR_MODEL;
    }

    /**
     * Asks Forge's IClientItemExtensions for the stack's armor model given the default; a null
     * answer or any exception returns the default, so the result is null only when defaultModel is
     * null. The unchecked cast relies on the returned model accepting LivingEntity.
     */
    @Unique
    private static HumanoidModel<LivingEntity> caam$getHumanoidArmorModel(
            LivingEntity entity,
            ItemStack stack,
            EquipmentSlot slot,
            HumanoidModel<LivingEntity> defaultModel
    ) {
        try {
            HumanoidModel<?> model = IClientItemExtensions.of(stack)
                    .getHumanoidArmorModel(entity, stack, slot, defaultModel);

            if (model == null) {
                return defaultModel;
            }

            return (HumanoidModel<LivingEntity>) model;
        } catch (Throwable ignored) {
            return defaultModel;
        }
    }

    /**
     * Boot bones share the leg parts: armorrightboot and armorrightleg both give f_102813_, and
     * the left pair both give f_102814_.
     */
    @Unique
    private static ModelPart caam$getTargetPartForBone(
            HumanoidModel<LivingEntity> model,
            String normalizedBoneName
    ) {
        if (model == null || normalizedBoneName == null) {
            return null;
        }

        return switch (normalizedBoneName) {
            case "armorhead" -> model.f_102808_;
            case "armorbody" -> model.f_102810_;
            case "armorrightarm" -> model.f_102811_;
            case "armorleftarm" -> model.f_102812_;
            case "armorrightleg", "armorrightboot" -> model.f_102813_;
            case "armorleftleg", "armorleftboot" -> model.f_102814_;
            default -> null;
        };
    }

    /**
     * Hides the seven parts f_102808_ to f_102814_ and then shows the target again when it is one
     * of six of them; f_102809_ stays hidden even when passed as the target.
     */
    @Unique
    private static void caam$setOnlyTargetVisible(
            HumanoidModel<?> model,
            ModelPart targetPart
    ) {
        if (model == null || targetPart == null) {
            return;
        }

        model.f_102808_.f_104207_ = false;
        model.f_102809_.f_104207_ = false;
        model.f_102810_.f_104207_ = false;
        model.f_102811_.f_104207_ = false;
        model.f_102812_.f_104207_ = false;
        model.f_102813_.f_104207_ = false;
        model.f_102814_.f_104207_ = false;

        if (targetPart == model.f_102808_) {
            model.f_102808_.f_104207_ = true;
        } else if (targetPart == model.f_102810_) {
            model.f_102810_.f_104207_ = true;
        } else if (targetPart == model.f_102811_) {
            model.f_102811_.f_104207_ = true;
        } else if (targetPart == model.f_102812_) {
            model.f_102812_.f_104207_ = true;
        } else if (targetPart == model.f_102813_) {
            model.f_102813_.f_104207_ = true;
        } else if (targetPart == model.f_102814_) {
            model.f_102814_.f_104207_ = true;
        }
    }

    /**
     * Copies three flags from the entity, which capture and restore treat as crouching, riding and
     * young, then zeroes attack time, sets both arm poses to EMPTY and zeroes the rotation of all
     * seven parts, so the part carries no pose from earlier rendering.
     */
    @Unique
    private static void caam$copyEntityStateToModel(
            HumanoidModel<?> model,
            LivingEntity entity
    ) {
        if (model == null || entity == null) {
            return;
        }

        model.f_102817_ = entity.m_6047_();
        model.f_102609_ = entity.m_20159_();
        model.f_102610_ = entity.m_6162_();

        model.f_102608_ = 0.0F;

        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;

        caam$zeroPartRotation(model.f_102808_);
        caam$zeroPartRotation(model.f_102809_);
        caam$zeroPartRotation(model.f_102810_);
        caam$zeroPartRotation(model.f_102811_);
        caam$zeroPartRotation(model.f_102812_);
        caam$zeroPartRotation(model.f_102813_);
        caam$zeroPartRotation(model.f_102814_);
    }

    @Unique
    private static void caam$zeroPartRotation(ModelPart part) {
        if (part == null) {
            return;
        }

        part.f_104203_ = 0.0F;
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
    }

    /**
     * Builds the default armor texture path from the material name and lets
     * ForgeHooksClient.getArmorTexture replace it. Example: material 'iron' for CHEST gives
     * 'minecraft:textures/models/armor/iron_layer_1.png', and 'examplemod:steel' for LEGS with
     * type 'overlay' gives 'examplemod:textures/models/armor/steel_layer_2_overlay.png'. A blank
     * result or any exception gives null.
     */
    @Unique
    private static ResourceLocation caam$getArmorTexture(
            LivingEntity entity,
            ItemStack stack,
            ArmorItem armorItem,
            EquipmentSlot slot,
            String type
    ) {
        try {
            String materialName = armorItem.m_40401_().m_6082_();
            String namespace = "minecraft";
            String path = materialName;

            // Splits at the first colon; without one the namespace stays minecraft.
            int separatorIndex = materialName.indexOf(':');

            if (separatorIndex >= 0) {
                namespace = materialName.substring(0, separatorIndex);
                path = materialName.substring(separatorIndex + 1);
            }

            // LEGS uses layer 2, matching the inner model it is drawn with; every other slot uses
            // layer 1.
            String layer = caam$usesInnerModel(slot) ? "2" : "1";

            String fallback = namespace
                    + ":textures/models/armor/"
                    + path
                    + "_layer_"
                    + layer
                    + (type == null ? "" : "_" + type)
                    + ".png";

            String resolved = ForgeHooksClient.getArmorTexture(
                    entity,
                    stack,
                    fallback,
                    slot,
                    type
            );

            if (resolved == null || resolved.isBlank()) {
                return null;
            }

            return ResourceLocation.m_135820_(resolved);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Maps the eight normalized armor names to their slots; any other name, including the hand
     * names, gives null, and a null argument throws NullPointerException from the switch.
     */
    @Unique
    private static EquipmentSlot caam$slotFromArmorBone(String normalizedBoneName) {
        return switch (normalizedBoneName) {
            case "armorhead" -> EquipmentSlot.HEAD;

            case "armorbody",
                 "armorrightarm",
                 "armorleftarm" -> EquipmentSlot.CHEST;

            case "armorrightleg",
                 "armorleftleg" -> EquipmentSlot.LEGS;

            case "armorrightboot",
                 "armorleftboot" -> EquipmentSlot.FEET;

            default -> null;
        };
    }

    /**
     * Only LEGS uses the inner model and the layer-2 texture.
     */
    @Unique
    private static boolean caam$usesInnerModel(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS;
    }

    /**
     * True when the owner tag is present and not blank; any exception, including one from a null
     * entity, gives false.
     */
    @Unique
    private static boolean caam$isCaamDummy(Entity entity) {
        try {
            String owner = entity.getPersistentData().m_128461_(CAAM_OWNER_NBT);
            return owner != null && !owner.isBlank();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null becomes empty; otherwise trims and lowercases with Locale.ROOT so the result does not
     * depend on the default locale.
     */
    @Unique
    private static String caam$safeLower(String value) {
        if (value == null) {
            return "";
        }

        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Expects input already lowercased by caam$safeLower; removes only underscores, then folds
     * hand aliases to itemmainhand or itemoffhand and armor aliases to the eight canonical names.
     * Example: 'armor_right_shoe' becomes 'armorrightshoe' and then 'armorrightboot'; unknown
     * names come back with underscores removed.
     */
    @Unique
    private static String caam$normalizeBoneName(String lowerName) {
        if (lowerName == null || lowerName.isEmpty()) {
            return "";
        }

        String normalized = lowerName.replace("_", "");

        // Plain 'righthand' also counts, so a right-hand bone without an item prefix renders the
        // main-hand stack.
        if (normalized.equals("itemrighthand")
                || normalized.equals("itemright")
                || normalized.equals("righthand")) {
            return "itemmainhand";
        }

        if (normalized.equals("itemlefthand")
                || normalized.equals("itemleft")
                || normalized.equals("lefthand")) {
            return "itemoffhand";
        }

        if (normalized.equals("armorhelmet")) return "armorhead";
        if (normalized.equals("armorchest")) return "armorbody";

        if (normalized.equals("armorrightsleeve")) return "armorrightarm";
        if (normalized.equals("armorleftsleeve")) return "armorleftarm";

        if (normalized.equals("armorrightpants")) return "armorrightleg";
        if (normalized.equals("armorleftpants")) return "armorleftleg";

        if (normalized.equals("armorrightshoe")) return "armorrightboot";
        if (normalized.equals("armorleftshoe")) return "armorleftboot";

        return normalized;
    }

    /**
     * Thirteen entries: the three flags, attack time, the two arm poses, then the state of seven
     * parts in the fixed order f_102808_ to f_102814_; caam$restoreHumanoidModelState reads them
     * back by the same indices.
     */
    @Unique
    private static Object[] caam$captureHumanoidModelState(HumanoidModel<?> model) {
        if (model == null) {
            return null;
        }

        return new Object[]{
                model.f_102817_,
                model.f_102609_,
                model.f_102610_,
                model.f_102608_,
                model.f_102815_,
                model.f_102816_,
                caam$captureModelPartState(model.f_102808_),
                caam$captureModelPartState(model.f_102809_),
                caam$captureModelPartState(model.f_102810_),
                caam$captureModelPartState(model.f_102811_),
                caam$captureModelPartState(model.f_102812_),
                caam$captureModelPartState(model.f_102813_),
                caam$captureModelPartState(model.f_102814_)
        };
    }

    /**
     * Needs at least thirteen entries; each field is written back only when its entry has the
     * expected type, and an exception ends the restore for the fields after it.
     */
    @Unique
    private static void caam$restoreHumanoidModelState(HumanoidModel<?> model, Object[] state) {
        if (model == null || state == null || state.length < 13) {
            return;
        }

        try {
            if (state[0] instanceof Boolean crouching) {
                model.f_102817_ = crouching;
            }

            if (state[1] instanceof Boolean riding) {
                model.f_102609_ = riding;
            }

            if (state[2] instanceof Boolean young) {
                model.f_102610_ = young;
            }

            if (state[3] instanceof Float attackTime) {
                model.f_102608_ = attackTime;
            }

            if (state[4] instanceof HumanoidModel.ArmPose leftPose) {
                model.f_102815_ = leftPose;
            }

            if (state[5] instanceof HumanoidModel.ArmPose rightPose) {
                model.f_102816_ = rightPose;
            }

            caam$restoreModelPartState(model.f_102808_, state[6]);
            caam$restoreModelPartState(model.f_102809_, state[7]);
            caam$restoreModelPartState(model.f_102810_, state[8]);
            caam$restoreModelPartState(model.f_102811_, state[9]);
            caam$restoreModelPartState(model.f_102812_, state[10]);
            caam$restoreModelPartState(model.f_102813_, state[11]);
            caam$restoreModelPartState(model.f_102814_, state[12]);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Seven entries: x, y, z, xRot, yRot, zRot and the visible flag.
     */
    @Unique
    private static Object[] caam$captureModelPartState(ModelPart part) {
        if (part == null) {
            return null;
        }

        return new Object[]{
                part.f_104200_,
                part.f_104201_,
                part.f_104202_,
                part.f_104203_,
                part.f_104204_,
                part.f_104205_,
                part.f_104207_
        };
    }

    /**
     * Ignores anything that is not an array, including the null recorded for a null part, and
     * arrays with fewer than seven entries.
     */
    @Unique
    private static void caam$restoreModelPartState(ModelPart part, Object stateObject) {
        if (part == null || !(stateObject instanceof Object[] state) || state.length < 7) {
            return;
        }

        try {
            if (state[0] instanceof Float x) {
                part.f_104200_ = x;
            }

            if (state[1] instanceof Float y) {
                part.f_104201_ = y;
            }

            if (state[2] instanceof Float z) {
                part.f_104202_ = z;
            }

            if (state[3] instanceof Float xRot) {
                part.f_104203_ = xRot;
            }

            if (state[4] instanceof Float yRot) {
                part.f_104204_ = yRot;
            }

            if (state[5] instanceof Float zRot) {
                part.f_104205_ = zRot;
            }

            if (state[6] instanceof Boolean visible) {
                part.f_104207_ = visible;
            }
        } catch (Throwable ignored) {
        }
    }
}
