/*
 * Checks, through the host's tick loop, that player visuals set through CAAMApi travel between
 * server and client and outlast respawn, dimension change and rejoin. Server setters are followed
 * by one host.runTicks, after which ClientPlayerVisualsCache, keyed by the player's m_19879_, must
 * hold the same data. Client setters go up as requests and get two ticks to come back. Before each
 * resend check the client cache is emptied, so a filled entry afterwards proves the visuals were
 * sent again.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;
import net.valrarex.cosmetics_and_attachments_mod.util.PlayerVisualsUtil;
import standin.host.StandInHost;

class VisualsSyncTest {
    /**
     * The string "skins:textures/hero.png" passed to the setters is expected to parse to this same
     * location.
     */
    private static final ResourceLocation SKIN = new ResourceLocation("skins", "textures/hero.png");

    @Test
    void serverSettersReachTheClientCache() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        // The id is given with spaces and capitals. The keys asserted below show it stored trimmed
        // and lower-cased, while the bare "tail" gains the "minecraft" namespace.
        CAAMApi.setAttachmentsServer(sp, List.of(new PlayerVisuals.Attachment(" Wings:Feathered ", SKIN)));
        CAAMApi.addAttachmentServer(sp, "tail", "skins:textures/tail.png");
        CAAMApi.setHiddenMaskBitsServer(sp, CAAMApi.HIDE_HEAD | CAAMApi.HIDE_ITEM_MAINHAND, true);
        CAAMApi.setBaseSkinServer(sp, "skins:textures/hero.png");
        CAAMApi.setHiddenBonesServer(sp, List.of("left_wing"));
        CAAMApi.setBoneTintServer(sp, "tail", "tip", 0xFF00FF00);
        host.runTicks(1);

        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(sp.m_19879_());
        assertNotNull(v);
        assertEquals(SKIN, v.baseSkin);
        // Copying keySet into a list checks order as well: attachments are expected in the order
        // they were added.
        assertEquals(List.of("wings:feathered", "minecraft:tail"), List.copyOf(v.attachments.keySet()));
        assertEquals(SKIN, v.attachments.get("wings:feathered").texture);
        assertEquals(new ResourceLocation("skins", "textures/tail.png"), v.attachments.get("minecraft:tail").texture);
        assertEquals(CAAMApi.HIDE_HEAD | CAAMApi.HIDE_ITEM_MAINHAND, v.hiddenParts);
        assertEquals(List.of("left_wing"), v.hiddenBones);
        // The tint is read back with the bare id "tail", and a later test uses "minecraft:tail",
        // so boneTintsFor is expected to accept both forms.
        assertEquals(0xFF00FF00, v.boneTintsFor("tail").get("tip"));

        CAAMApi.removeAttachmentServer(sp, "wings:feathered");
        host.runTicks(1);
        assertEquals(List.of("minecraft:tail"), List.copyOf(ClientPlayerVisualsCache.get(sp.m_19879_()).attachments.keySet()));

        CAAMApi.clearAllServer(sp);
        host.runTicks(1);
        // Clearing everything removes the cache entry rather than leaving an empty one.
        assertNull(ClientPlayerVisualsCache.get(sp.m_19879_()));
    }

    @Test
    void clientRequestTravelsToTheServerAndBack() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        PlayerVisualsUtil.setBaseSkin(host.client.f_91074_, "skins:textures/hero.png");
        CAAMApi.addAttachmentClient(host.client.f_91074_, "wings:feathered", null);
        // Two ticks, because the request must reach the server before the change can come back to
        // the cache.
        host.runTicks(2);

        assertEquals(SKIN, PlayerVisualsCapability.store(sp).get().baseSkin);
        assertTrue(PlayerVisualsCapability.store(sp).get().hasAttachment("wings:feathered"));
        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(sp.m_19879_());
        assertEquals(SKIN, v.baseSkin);
        assertTrue(v.attachments.containsKey("wings:feathered"));

        // Two bit setters before the server answers: the second builds on the first.
        CAAMApi.setHiddenMaskBitsClient(host.client.f_91074_, CAAMApi.HIDE_LEFT_ARM, true);
        CAAMApi.setHideMainhandItemClient(host.client.f_91074_, true);
        host.runTicks(2);
        // If the second request had started from the server's last answer, the HIDE_LEFT_ARM bit
        // would be lost. The union of both bits is expected.
        assertEquals(CAAMApi.HIDE_LEFT_ARM | CAAMApi.HIDE_ITEM_MAINHAND, ClientPlayerVisualsCache.get(sp.m_19879_()).hiddenParts);
        // A client may only ask for its own player.
        CAAMApi.setBaseSkinClient(host.client.f_91073_.m_6815_(TestHost.alex().m_19879_()) instanceof net.minecraft.world.entity.player.Player p ? p : null, "skins:textures/other.png");
        host.runTicks(2);
        // The request named Alex's entity, or null if that entity is not a Player, and it leaves
        // the stored skin unchanged.
        assertEquals(SKIN, PlayerVisualsCapability.store(sp).get().baseSkin);
    }

    @Test
    void visualsPersistAndAreResent() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        CAAMApi.addAttachmentServer(sp, "wings:feathered", "skins:textures/w.png");
        // The third argument is 0. The dimension-change check below expects the mask to be exactly
        // HIDE_ALL_VANILLA.
        CAAMApi.setHideVanillaServer(sp, true, 0);
        host.runTicks(1);

        ServerPlayer respawned = host.respawn(sp);
        // Emptying the cache before the tick means the entry found afterwards was sent after the
        // respawn, not left over.
        ClientPlayerVisualsCache.clearAll();
        host.runTicks(1);
        assertTrue(PlayerVisualsCapability.store(respawned).get().hasAttachment("wings:feathered"));
        assertTrue(ClientPlayerVisualsCache.get(respawned.m_19879_()).attachments.containsKey("wings:feathered"));

        // Emptied again so that only the dimension change can refill the entry.
        ClientPlayerVisualsCache.clearAll();
        host.changeDimension(respawned, StandInHost.NETHER);
        host.runTicks(1);
        assertEquals(CAAMApi.HIDE_ALL_VANILLA, ClientPlayerVisualsCache.get(respawned.m_19879_()).hiddenParts);
        host.changeDimension(respawned, StandInHost.OVERWORLD);

        // Another player's visuals are saved with it, come back when it joins again, and reach
        // this client when it starts tracking that player.
        ServerPlayer steve = host.joinOtherPlayer("Steve", false);
        // A null texture is accepted. The bone name "Tip" below is expected back with its capital
        // kept.
        CAAMApi.addAttachmentServer(steve, "tail", null);
        CAAMApi.setBoneTintServer(steve, "tail", "Tip", 0x80102030);
        CompoundTag saved = host.save(steve);
        host.logout(steve);
        ClientPlayerVisualsCache.clearAll();
        // Counted before the rejoin, so a higher count afterwards shows packets were sent on
        // login.
        int before = host.packetsSentTo(steve);
        ServerPlayer back = host.joinOtherPlayer("Steve", false, saved);
        host.runTicks(1);
        // A fresh save's ForgeCaps compound must equal the loaded one, so the capability data
        // comes back unchanged.
        assertEquals(saved.m_128469_("ForgeCaps"), host.save(back).m_128469_("ForgeCaps"));
        assertEquals(0x80102030, ClientPlayerVisualsCache.get(back.m_19879_()).boneTintsFor("minecraft:tail").get("Tip"));
        assertTrue(host.packetsSentTo(back) > before, "login resends the player's own visuals");
        host.logout(back);
    }
}
