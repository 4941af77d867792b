/*
 * Checks the rules for how visuals state is keyed and merged. Ids are normalised the same way by
 * the client cache, the first-person and bone-mounted registries and the server attachment map.
 * Each hidden-mask setter changes only its own bits, except when the whole player is hidden. A
 * sync packet merges into the client cache, and an update packet applies only the fields named by
 * its mask bits. Server state is read straight from PlayerVisualsCapability, so no ticks are
 * needed.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonMode;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsSyncS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsUpdateC2S;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;

class VisualsRulesTest {
    @Test
    void idsAreNormalised() {
        // The id is trimmed, and a bare id is given the minecraft namespace while a namespaced one
        // is kept as it is.
        assertEquals("minecraft:wings", ClientPlayerVisualsCache.normId(" wings "));
        assertEquals("mod:wings", ClientPlayerVisualsCache.normId("mod:wings"));
        // The id is lowercased, but because of the space it gets no namespace: "Big Wings" becomes
        // "big wings", not "minecraft:big wings".
        assertEquals("big wings", ClientPlayerVisualsCache.normId("Big Wings"));
        // "null" in any case and with surrounding spaces normalises to the empty id.
        assertEquals("", ClientPlayerVisualsCache.normId(" NULL "));
        // An id with no namespace finds its entry in any case.
        assertEquals("minecraft:wings", ClientPlayerVisualsCache.normId("Wings"));
        FirstPersonAttachmentRegistry.set("fp_case", FirstPersonAttachmentConfig.fullBody());
        // Registry lookups normalise their keys too, so "FP_Case" finds the entry stored as
        // "fp_case".
        assertEquals(FirstPersonMode.FULL_BODY, FirstPersonAttachmentRegistry.get("FP_Case").mode);
        BoneMountedRegistry.register(new BoneMountedProfile("mount_case", GeoDummies.type("shell"), PlayerBone.RIGHT_ARM));
        assertNotNull(BoneMountedRegistry.get("Mount_Case"));

        ServerPlayer sp = TestHost.dev();
        CAAMApi.addAttachmentServer(sp, "Big Wings", null);
        // "null" normalises to the empty id and is not stored, which leaves "big wings" as the
        // only key.
        CAAMApi.addAttachmentServer(sp, "null", null);
        assertEquals(List.of("big wings"), List.copyOf(PlayerVisualsCapability.store(sp).get().attachments.keySet()));
        // Removal normalises its id in the same way, so "BIG WINGS" removes "big wings".
        CAAMApi.removeAttachmentServer(sp, "BIG WINGS");
        assertEquals(0, PlayerVisualsCapability.store(sp).get().attachments.size());
    }

    @Test
    void maskBitsSetAndClearOnlyTheirOwnBits() {
        ServerPlayer sp = TestHost.dev();
        CAAMApi.setHideVanillaServer(sp, false, CAAMApi.HIDE_HAT);
        CAAMApi.setHideItemInHandsServer(sp, true, true);
        CAAMApi.setHideOffhandItemServer(sp, false);
        CAAMApi.setHiddenMaskBitsServer(sp, CAAMApi.HIDE_ARMOR_HELM, true);
        // Each setter touches only its own bits: the offhand bit set by the second call is cleared
        // again by the third, so only the mainhand bit is left of the two.
        assertEquals(CAAMApi.HIDE_HAT | CAAMApi.HIDE_ITEM_MAINHAND | CAAMApi.HIDE_ARMOR_HELM, PlayerVisualsCapability.store(sp).get().hiddenParts);
        // With hidePlayer true, the stored mask ends up equal to HIDE_ALL_VANILLA whatever -5 and
        // the earlier calls had set.
        CAAMApi.setHideVanillaServer(sp, true, -5);
        assertEquals(CAAMApi.HIDE_ALL_VANILLA, PlayerVisualsCapability.store(sp).get().hiddenParts);

        // A sync that says hidePlayer forces the body bits on and keeps the armour and item bits.
        PlayerVisualsSyncS2C sync = PlayerVisualsSyncS2C.from(sp.m_19879_(),
                new PlayerVisuals(null, java.util.Map.of(), CAAMApi.HIDE_ALL_VANILLA | CAAMApi.HIDE_ITEM_OFFHAND, List.of(), java.util.Map.of()));
        // Calls the client handler directly, as if the sync had arrived over the network.
        net.valrarex.cosmetics_and_attachments_mod.client.net.CAAMClientPacketHandlers.handlePlayerVisualsSync(sync);
        assertEquals(CAAMApi.HIDE_ALL_VANILLA | CAAMApi.HIDE_ITEM_OFFHAND, ClientPlayerVisualsCache.get(sp.m_19879_()).hiddenParts);
    }

    @Test
    void updatePacketAppliesOnlyTheFieldsItsMaskNames() {
        ServerPlayer sp = TestHost.dev();
        CAAMApi.setBaseSkinServer(sp, "skins:textures/a.png");
        CAAMApi.addAttachmentServer(sp, "mod:a", null);
        CAAMApi.addAttachmentServer(sp, "mod:b", null);

        // Bits 0x10 and 0x20 select adding entries and removing ids, as the checks show: mod:a
        // goes, mod:c arrives, and the skin, the 7 and "x" are ignored.
        CAAMApi.applyUpdateServer(sp, new PlayerVisualsUpdateC2S(0x10 | 0x20, "ignored", 7, List.of("x"),
                List.of(new PlayerVisualsSyncS2C.Entry("mod:c", "skins:textures/c.png")), List.of("mod:a")));
        PlayerVisuals v = PlayerVisualsCapability.store(sp).get();
        assertEquals(new ResourceLocation("skins", "textures/a.png"), v.baseSkin);
        assertEquals(List.of("mod:b", "mod:c"), List.copyOf(v.attachments.keySet()));
        assertEquals(0, v.hiddenParts);
        assertEquals(List.of(), v.hiddenBones);

        // 0x08 replaces the whole attachment list with mod:d, 0x02 sets hidden parts to 3 and 0x04
        // sets hidden bones to ["x"].
        CAAMApi.applyUpdateServer(sp, new PlayerVisualsUpdateC2S(0x08 | 0x02 | 0x04, "", 3, List.of("x"),
                List.of(new PlayerVisualsSyncS2C.Entry("mod:d", "")), List.of()));
        v = PlayerVisualsCapability.store(sp).get();
        assertEquals(List.of("mod:d"), List.copyOf(v.attachments.keySet()));
        assertEquals(3, v.hiddenParts);
        assertEquals(List.of("x"), v.hiddenBones);

        // With 0x40 in the mask, the checks below find skin, hidden parts and attachments all
        // cleared, the packet's skin and mask of 5 notwithstanding.
        CAAMApi.applyUpdateServer(sp, new PlayerVisualsUpdateC2S(0x40 | 0x01, "skins:textures/z.png", 5, List.of(), List.of(), List.of()));
        v = PlayerVisualsCapability.store(sp).get();
        assertNull(v.baseSkin);
        assertEquals(0, v.hiddenParts);
        assertEquals(0, v.attachments.size());
    }
}
