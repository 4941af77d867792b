/*
 * Checks in one test that the host has loaded the mod with its wiring in place. This covers both
 * network channels with their message counts, the visuals capability on server and client players,
 * the event subscribers, GeckoLib, the mixins, and the attachments layer on both player renderers.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.valrarex.cosmetics_and_attachments_mod.compat.GeckolibCompatBootstrap;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;
import standin.host.ModLoader;
import standin.host.StandInHost;

class ModLoadTest {
    @Test
    void modLoadsWithChannelCapabilityAndSubscribers() {
        StandInHost host = TestHost.host();
        ModLoader.LoadedMod mod = host.mods.get(0);
        assertTrue(mod.instance instanceof CosmeticsAndAttachmentsMod);
        // The "caam" channel must carry exactly 5 message types; adding or removing one changes
        // this count.
        assertEquals(5, NetworkRegistry.channels().get(new ResourceLocation("cosmetics_and_attachments_mod", "caam")).messageCount());
        assertTrue(PlayerVisualsCapability.CAP.isRegistered());
        // A store exists for the server-side player and for the client's local player.
        assertNotNull(PlayerVisualsCapability.store(TestHost.dev()));
        assertNotNull(PlayerVisualsCapability.store(host.client.f_91074_));
        assertTrue(mod.forgeSubscribers.contains(PlayerVisualsCapability.class));
        assertTrue(mod.modSubscribers.contains(GeckolibCompatBootstrap.class));

        // The core channel carries 8 message types.
        assertEquals(8, NetworkRegistry.channels().get(new ResourceLocation("cosmetics_and_attachments_mod", "caam_core")).messageCount());
        assertTrue(software.bernie.geckolib.GeckoLib.isInitialized());
        // An empty failure list means every mixin applied.
        assertTrue(standin.host.mixin.HostMixinAgent.FAILURES.isEmpty());
        // Both skin models are checked, since each has its own renderer. Each must implement the
        // accessor mixin and hold a PlayerAttachmentsLayer.
        for (String skin : new String[] { "default", "slim" }) {
            var renderer = (net.minecraft.client.renderer.entity.player.PlayerRenderer) host.client.m_91290_().playerRenderers().get(skin);
            assertTrue(renderer instanceof net.valrarex.cosmetics_and_attachments_mod.mixin.client.accessor.LivingEntityRendererAccessor, "mixins applied");
            assertTrue(renderer.layers().stream().anyMatch(l -> l instanceof net.valrarex.cosmetics_and_attachments_mod.client.render.PlayerAttachmentsLayer));
        }
    }
}
