/*
 * Tests how a GeckoLib dummy worn on a player's body draws its owner's held items and armour.
 * alexWearing registers a body-mounted profile for a test model, attaches it to Alex and hides her
 * own armour and hand items, so any armour or item vertex in a frame belongs to the dummy.
 * unequippedClientCopy clears Alex's client copy. Each test then puts pieces in its slots, runs
 * one tick, renders a frame, and compares the bounds of vertices grouped by part name and texture.
 * The after-each hook clears Alex again, and the last test calls the fit calculator directly on
 * baked bones.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static net.valrarex.cosmetics_and_attachments_mod.Frames.bounds;
import static net.valrarex.cosmetics_and_attachments_mod.GeoDummies.center;
import static net.valrarex.cosmetics_and_attachments_mod.GeoDummies.drawn;
import static net.valrarex.cosmetics_and_attachments_mod.GeoDummies.size;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.render.armor.CAAMArmorFit;
import net.valrarex.cosmetics_and_attachments_mod.client.render.armor.CAAMArmorFitCalculator;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

class DummyEquipmentTest {
    /**
     * Each call renders a new frame at partial tick 0, so bone edits made between calls show in
     * the next list.
     */
    private static List<BufferBuilder.Vertex> frame() {
        return TestHost.host().renderFrame(0.0F).vertices();
    }

    /** The owner's copy on the client, whose equipment the dummy shows; it starts with none. */
    private static LivingEntity unequippedClientCopy(ServerPlayer sp) {
        // Looks up the client entity by the server player's id and casts it, so the dummy's source
        // is the client-side copy, not the server player.
        LivingEntity e = (LivingEntity) TestHost.host().client.f_91073_.m_6815_(sp.m_19879_());
        // Every slot, hands included, gets the empty stack, so only what a test adds afterwards
        // can be drawn.
        for (EquipmentSlot s : EquipmentSlot.values()) e.m_8061_(s, ItemStack.f_41583_);
        return e;
    }

    /**
     * Runs after every test, so equipment one test puts on Alex's client copy is not seen by the
     * next.
     */
    @AfterEach
    void takeOffAlexsEquipment() { unequippedClientCopy(TestHost.alex()); }

    /**
     * Builds a new ArmorItem with id caamtest:<material>_armor and material caamtest:<material>;
     * the frame's armour textures carry that material name, so "plate" shows up as
     * armor/plate_layer_1.png. The slot given here need not match the slot it is worn in.
     */
    private static ItemStack armor(String material, EquipmentSlot slot) {
        return new ItemStack(new ArmorItem("caamtest:" + material + "_armor", () -> "caamtest:" + material, slot));
    }

    /**
     * A dummy of that model worn by Alex on the body. Her own armour and items are hidden, so those
     * the frame has are the dummy's.
     */
    private static ServerPlayer alexWearing(String model) {
        TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        // The profile id caamtest:<model> must match the id attached to Alex two lines below.
        BoneMountedRegistry.register(new BoneMountedProfile("caamtest:" + model, GeoDummies.type(model), PlayerBone.BODY));
        alex.m_6034_(-3, 0, 2);
        CAAMApi.addAttachmentServer(alex, "caamtest:" + model, null);
        CAAMApi.setHiddenMaskBitsServer(alex, CAAMApi.HIDE_ARMOR_ALL | CAAMApi.HIDE_ITEM_BOTH_HANDS, true);
        return alex;
    }

    @Test
    void ownersHeldItemAndArmourAreDrawnAtTheDummysBonesTheArmourFitted() {
        ServerPlayer alex = alexWearing("knight");
        // Equipment goes on the client copy, then one tick passes before the frame, so the dummy
        // can take it up.
        LivingEntity owner = unequippedClientCopy(alex);
        owner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(new Item("caamtest:sword")));
        owner.m_8061_(EquipmentSlot.CHEST, armor("plate", EquipmentSlot.CHEST));
        TestHost.host().runTicks(1);

        List<BufferBuilder.Vertex> f = frame();
        // The hand bone sits on the centre of the arm bone's cube; the sword is drawn centred there.
        assertArrayEquals(center(bounds(drawn(f, "arm", ""))), center(bounds(drawn(f, "item:caamtest:sword", ""))), 1e-5F);
        // A hand bone moved by its animation takes the sword the way the same move takes a bone's cubes.
        BakedGeoModel knight = new GeoDummies.Model("knight").getBakedModel(new ResourceLocation("caamtest", "geo/knight.geo.json"));
        // Only one bone is moved per measurement and reset right after, so each centre reflects a
        // single 2-unit shift.
        knight.getBone("arm").get().setPosX(2);
        float[] movedArm = center(bounds(drawn(frame(), "arm", "")));
        knight.getBone("arm").get().setPosX(0);
        // Unmoved, the arm cube and the sword share a centre (the first assertion), so equal
        // shifts must give equal centres.
        knight.getBone("itemMainHand").get().setPosX(2);
        float[] movedSword = center(bounds(drawn(frame(), "item:caamtest:sword", "")));
        knight.getBone("itemMainHand").get().setPosX(0);
        assertArrayEquals(movedArm, movedSword, 1e-5F);
        // The chestplate's body part (10x14x6 px drawn) is scaled as the fixed 8x12x4 px body box onto
        // the armorBody bone's 12x12x6 cube (x1.5, x1, x1.5), then pushed out by 1%.
        float[] bone = size(bounds(drawn(f, "armorBody", "caamtest:textures/knight.png")));
        float[] plate = size(bounds(drawn(f, "body", "armor/plate_layer_1.png")));
        // Worked through: the body box scale is 12/8, 12/12, 6/4 = 1.5, 1, 1.5, so the 10x14x6
        // part becomes 15x14x9. Against the 12x12x6 bone that is 15/12, 14/12 and 9/6, each times
        // 1.01.
        assertArrayEquals(new float[] { bone[0] * 15 / 12 * 1.01F, bone[1] * 14 / 12 * 1.01F, bone[2] * 9 / 6 * 1.01F }, plate, 1e-5F);
    }

    /**
     * Collects "part texture" pairs from every vertex whose render type contains models/armor/.
     * The offset 13 is that marker's length, so head with .../models/armor/gold_layer_1.png gives
     * "head gold_layer_1". The TreeSet merges a part's many vertices into one entry.
     */
    private static Set<String> armourDrawn(List<BufferBuilder.Vertex> f) {
        Set<String> out = new TreeSet<>();
        for (BufferBuilder.Vertex v : f) {
            int at = v.renderType().indexOf("models/armor/");
            if (at >= 0) out.add(v.part() + " " + v.renderType().substring(at + 13, v.renderType().indexOf(".png")));
        }
        return out;
    }

    /**
     * Chest armour that is also dyeable, so its layer is drawn tinted with an overlay layer on
     * top.
     */
    static final class LeatherTunic extends ArmorItem implements DyeableLeatherItem {
        LeatherTunic() { super("caamtest:leather_tunic", () -> "caamtest:leather", EquipmentSlot.CHEST); }
    }

    @Test
    void armourAndHandBonesTakeTheirPieceOnDummiesOnly() {
        ServerPlayer alex = alexWearing("squire");
        LivingEntity owner = unequippedClientCopy(alex);
        owner.m_8061_(EquipmentSlot.HEAD, armor("gold", EquipmentSlot.HEAD));
        owner.m_8061_(EquipmentSlot.CHEST, new ItemStack(new LeatherTunic()));
        owner.m_8061_(EquipmentSlot.LEGS, armor("chain", EquipmentSlot.LEGS));
        // A chest-slot piece is put in the feet slot, to check that a boot bone does not take it.
        owner.m_8061_(EquipmentSlot.FEET, armor("iron", EquipmentSlot.CHEST));
        owner.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(new Item("caamtest:shield")));
        TestHost.host().runTicks(1);

        List<BufferBuilder.Vertex> f = frame();
        assertEquals(Set.of("head gold_layer_1", "left_arm leather_layer_1", "left_arm leather_layer_1_overlay", "right_leg chain_layer_2"),
                armourDrawn(f), "helmet, sleeve and pants bones take their slot's piece; leggings use the inner layer; a chestplate in the feet slot is not a boot");
        // The tinted layer's vertices all carry one colour, and -1 is 0xFFFFFFFF, so the overlay
        // is drawn untinted and opaque.
        assertTrue(drawn(f, "left_arm", "leather_layer_1.png").stream().allMatch(v -> v.argb() == 0xFFA06540)
                && drawn(f, "left_arm", "leather_layer_1_overlay.png").stream().allMatch(v -> v.argb() == -1),
                "dyed leather: the tinted layer under its own untinted overlay");
        // 24 vertices is six four-vertex faces.
        assertEquals(24, drawn(f, "item:caamtest:shield", "").size(), "Item_Left_Hand is the off hand");
        assertTrue(drawn(f, "Item_Left_Hand", "").isEmpty() && drawn(f, "right_hand", "").isEmpty(),
                "hand bones are replaced by the item, even with the hand empty");

        // The same model on a GeckoLib entity that is no one's dummy: drawn as it is, without equipment.
        ClientLevel level = TestHost.host().client.f_91073_;
        GeoDummies.Dummy plain = GeoDummies.type("squire").m_20615_(level);
        plain.m_6034_(3, 0, -3);
        level.addEntity(plain);
        f = frame();
        level.removeEntity(plain);
        // The non-dummy's own Item_Left_Hand bone is drawn, and the shield count stays 24 rather
        // than 48, so the plain entity adds no second shield.
        assertEquals(24, drawn(f, "Item_Left_Hand", "").size());
        assertEquals(24, drawn(f, "item:caamtest:shield", "").size());
    }

    /** An addon's GeckoLib helmet: its client extensions give a GeckoLib armour renderer. */
    static final class VisorHelmet extends ArmorItem implements GeoAnimatable {
        /**
         * Each helmet instance owns the cache it returns to GeckoLib.
         */
        private final AnimatableInstanceCache cache = new AnimatableInstanceCache();

        VisorHelmet() { super("caamtest:visor_helmet", () -> "caamtest:visor", EquipmentSlot.HEAD); }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

        @Override
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            // The armour model is a GeoArmorRenderer created on first use and kept by this
            // extensions object. prepForRender is called with the entity, stack, slot and vanilla
            // model on every request before it is returned.
            consumer.accept(new IClientItemExtensions() {
                private GeoArmorRenderer<VisorHelmet> renderer;

                @Override
                public HumanoidModel<?> getHumanoidArmorModel(LivingEntity e, ItemStack s, EquipmentSlot slot, HumanoidModel<?> original) {
                    if (renderer == null) renderer = new GeoArmorRenderer<>(new VisorModel());
                    renderer.prepForRender(e, s, slot, original);
                    return renderer;
                }
            });
        }
    }

    /** Public, as the mod reaches an armour model's methods by reflection. */
    public static final class VisorModel extends GeoModel<VisorHelmet> {
        /**
         * These resource paths must exist in the test assets; the texture path is the one the test
         * filters on when reading the helmet's vertices.
         */
        @Override
        public ResourceLocation getModelResource(VisorHelmet h) { return new ResourceLocation("caamtest", "geo/visor_helmet.geo.json"); }

        @Override
        public ResourceLocation getTextureResource(VisorHelmet h) { return new ResourceLocation("caamtest", "textures/visor_helmet.png"); }
    }

    @Test
    void geckoLibArmourIsDrawnByItsOwnRendererFittedToTheBone() {
        ServerPlayer alex = alexWearing("squire");
        unequippedClientCopy(alex).m_8061_(EquipmentSlot.HEAD, new ItemStack(new VisorHelmet()));
        TestHost.host().runTicks(1);

        List<BufferBuilder.Vertex> f = frame();
        // The helmet model's 8 px armorHead bone, fitted as the vanilla 8 px head onto the dummy's
        // 10 px armor_helmet cube, then pushed out by 1%.
        float[] bone = size(bounds(drawn(f, "armor_helmet", "caamtest:textures/squire.png")));
        List<BufferBuilder.Vertex> helmet = drawn(f, "armorHead", "caamtest:textures/visor_helmet.png");
        assertEquals(24, helmet.size());
        // The 8 px bone scaled by cube/8 comes out at the cube's own size, so for a 10 px cube, 8
        // * 10/8 * 1.01 = 10.1 on each axis.
        assertArrayEquals(new float[] { bone[0] * 1.01F, bone[1] * 1.01F, bone[2] * 1.01F }, size(bounds(helmet)), 1e-5F);
        // No texture under models/armor/ was drawn, so the vanilla path did not also run.
        assertTrue(armourDrawn(f).isEmpty(), "no vanilla armour instead");
    }

    /**
     * Requires an active fit, scales within 1e-5 and all three translations exactly zero, as new
     * float[3] is all zeros and no delta is given.
     */
    private static void assertScale(float x, float y, float z, CAAMArmorFit fit) {
        assertTrue(fit.isActive());
        assertArrayEquals(new float[] { x, y, z }, new float[] { fit.scaleX(), fit.scaleY(), fit.scaleZ() }, 1e-5F);
        assertArrayEquals(new float[3], new float[] { fit.translateX(), fit.translateY(), fit.translateZ() });
    }

    @Test
    void fitScalesTheArmourBoxToTheBonesCubesWithinItsLimits() {
        TestHost.host();
        BakedGeoModel fits = new GeoDummies.Model("fits").getBakedModel(new ResourceLocation("caamtest", "geo/fits.geo.json"));
        GeoBone wide = fits.getBone("wide").get();
        // The vanilla body box is 8x12x4 px; the bones' cubes are in blocks and measured in pixels.
        assertScale(2, 1, 1, CAAMArmorFitCalculator.createGeoArmorFit(wide, wide, "armorbody"));
        // Scale 2 on y means 24 px against the body box's 12.
        assertScale(1, 2, 1, CAAMArmorFitCalculator.createGeoArmorFit(wide, fits.getBone("split").get(), "armorbody"));
        assertScale(5, 1, 1, CAAMArmorFitCalculator.createGeoArmorFit(wide, fits.getBone("long").get(), "armorbody"));
        assertScale(0.15F, 1, 1, CAAMArmorFitCalculator.createGeoArmorFit(wide, fits.getBone("thin").get(), "armorbody"));
        // 8.1 / 8 = 1.0125, inside the 2.5% band, so the shared IDENTITY instance comes back
        // rather than a new fit.
        assertSame(CAAMArmorFit.IDENTITY, CAAMArmorFitCalculator.createGeoArmorFit(wide, fits.getBone("near").get(), "armorbody"),
                "8.1 px is within 2.5% of 8: no scaling");
        // A locator bone, an unrecognised part name and a null armour bone each give the shared
        // IDENTITY.
        assertSame(CAAMArmorFit.IDENTITY, CAAMArmorFitCalculator.createGeoArmorFit(wide, fits.getBone("locator").get(), "armorbody"));
        assertSame(CAAMArmorFit.IDENTITY, CAAMArmorFitCalculator.createGeoArmorFit(wide, wide, "armortail"));
        assertSame(CAAMArmorFit.IDENTITY, CAAMArmorFitCalculator.createGeoArmorFit(null, wide, "armorbody"));

        // A vanilla part's cubes are not read under the names the game gives them, so the fixed box
        // (8x12x4 px for the body) stands for the outer armour body.
        ModelPart outerBody = Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171165_).m_171324_("body");
        // The fixed 8x12x4 body box is used in place of this part's cubes, so against the 16 px
        // wide bone the result is again 2 on x.
        assertScale(2, 1, 1, CAAMArmorFitCalculator.createFit(outerBody, wide, "armorbody"));
    }
}
