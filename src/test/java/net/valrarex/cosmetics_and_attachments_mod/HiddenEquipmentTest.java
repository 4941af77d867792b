/*
 * Checks that hidden-mask bits set on the server stop armour layers and held items from being
 * drawn, in third person and in first person. Equipment is put directly on the client's local
 * player. equipmentDrawn passes a camera type, draws one frame, and collects armour layer names
 * from texture paths along with parts named "item:". The after-each hook puts ItemStack.f_41583_
 * in every slot and passes THIRD_PERSON_BACK, so no state carries over into the next test.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.CameraType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;

class HiddenEquipmentTest {
    @AfterEach
    void takeOffDevsEquipmentInThirdPerson() {
        for (EquipmentSlot s : EquipmentSlot.values()) TestHost.host().client.f_91074_.m_8061_(s, ItemStack.f_41583_);
        TestHost.host().client.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /** The armour layers and the items a frame drew. */
    private static Set<String> equipmentDrawn(CameraType camera) {
        TestHost.host().client.f_91066_.m_92157_(camera);
        Set<String> out = new TreeSet<>();
        for (BufferBuilder.Vertex v : TestHost.host().renderFrame(0.0F).vertices()) {
            String type = v.renderType();
            // The name is taken from after the last '/' up to ".png". For example,
            // "…/models/armor/gold_layer_1.png" gives "gold_layer_1".
            if (type.contains("models/armor/")) out.add(type.substring(type.lastIndexOf('/') + 1, type.indexOf(".png")));
            if (v.part().startsWith("item:")) out.add(v.part());
        }
        return out;
    }

    @Test
    void hiddenArmourAndHeldItemsAreNotDrawn() {
        ServerPlayer dev = TestHost.dev();
        var client = TestHost.host().client.f_91074_;
        // Helmet and chestplate both use layer 1, so each material shows up as its own "_layer_1"
        // name.
        client.m_8061_(EquipmentSlot.HEAD, new ItemStack(new ArmorItem("caamtest:gold_helmet", () -> "caamtest:gold", EquipmentSlot.HEAD)));
        client.m_8061_(EquipmentSlot.CHEST, new ItemStack(new ArmorItem("caamtest:plate_chestplate", () -> "caamtest:plate", EquipmentSlot.CHEST)));
        client.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(new Item("caamtest:sword")));
        client.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(new Item("caamtest:shield")));
        assertEquals(Set.of("gold_layer_1", "plate_layer_1", "item:caamtest:sword", "item:caamtest:shield"), equipmentDrawn(CameraType.THIRD_PERSON_BACK));
        // First person draws the held items but never the armour layers.
        assertEquals(Set.of("item:caamtest:sword", "item:caamtest:shield"), equipmentDrawn(CameraType.FIRST_PERSON));

        // One call sets two bits at once: the helmet and the offhand item disappear, while the
        // chestplate and the sword stay.
        CAAMApi.setHiddenMaskBitsServer(dev, CAAMApi.HIDE_ARMOR_HELM | CAAMApi.HIDE_ITEM_OFFHAND, true);
        TestHost.host().runTicks(1);
        assertEquals(Set.of("plate_layer_1", "item:caamtest:sword"), equipmentDrawn(CameraType.THIRD_PERSON_BACK));
        assertEquals(Set.of("item:caamtest:sword"), equipmentDrawn(CameraType.FIRST_PERSON));

        CAAMApi.setHiddenMaskBitsServer(dev, CAAMApi.HIDE_ARMOR_ALL, true);
        TestHost.host().runTicks(1);
        // The shield stays absent along with all the armour, leaving only the sword.
        assertEquals(Set.of("item:caamtest:sword"), equipmentDrawn(CameraType.THIRD_PERSON_BACK));
    }
}
