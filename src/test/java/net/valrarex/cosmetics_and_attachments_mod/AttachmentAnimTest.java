/*
 * Exercises attachment animations end to end: a server call that adds an attachment and plays an
 * animation reaches the client cache after one tick, CAAMApi queries answer from the client and,
 * with the dist switched, from the server, and a client request plays only for an attachment the
 * sender wears.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientAttachmentAnimCache;
import standin.host.StandInHost;

class AttachmentAnimTest {
    @Test
    void serverAnimReachesClientCacheAndQueriesAnswerOnBothSides() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        LocalPlayer lp = host.client.f_91074_;
        CAAMApi.addAttachmentServer(sp, "wings:feathered", null);
        host.runTicks(1);
        // Queried with different letter case than it was added with, so this lookup must not
        // depend on case.
        assertTrue(CAAMApi.hasAttachment(lp, "Wings:Feathered"));

        CAAMApi.playAttachmentAnimServer(sp, "wings:feathered", "flap", 2, false, true);
        host.runTicks(1);
        ClientAttachmentAnimCache.Entry e = ClientAttachmentAnimCache.getActive(lp.m_20148_(), "wings:feathered", lp.f_19797_);
        assertNotNull(e);
        assertEquals("flap", e.anim);
        assertTrue(e.restart);
        assertEquals(40, e.endTick - e.startTick);
        assertTrue(CAAMApi.isAttachmentAnimPlaying(lp, "wings:feathered", "flap"));
        assertEquals("flap", CAAMApi.getAnyActiveAttachmentAnim(lp));

        // Switching FMLEnvironment.dist makes the API answer as a dedicated server; finally
        // restores CLIENT so later tests see the usual dist.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        try {
            assertEquals("flap", CAAMApi.getActiveAttachmentAnim(sp, "wings:feathered"));
            // 41 ticks goes one past the 40-tick span checked above, so the server reports no
            // animation left.
            host.runTicks(41);
            assertFalse(CAAMApi.isAnyAttachmentAnimPlaying(sp));
        } finally {
            FMLEnvironment.dist = Dist.CLIENT;
        }
        // Back on the client dist, the client side agrees that the animation has ended.
        assertFalse(CAAMApi.isAttachmentAnimPlaying(lp, "wings:feathered"));
    }

    @Test
    void clientRequestPlaysOnlyForAnAttachmentTheSenderHas() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        LocalPlayer lp = host.client.f_91074_;
        CAAMApi.addAttachmentServer(sp, "wings:feathered", null);
        host.runTicks(1);

        // The sender has no horns attachment, so after two ticks no entry is active for it.
        CAAMApi.playAttachmentAnimClient("horns", "wiggle", 1, false, false);
        host.runTicks(2);
        assertNull(ClientAttachmentAnimCache.getAnyActive(lp.m_20148_(), lp.f_19797_));

        CAAMApi.registerAnimDurationClient("wings:feathered", "flap", 15);
        // 100 is requested after registering a 15-tick length; the expected span is 15 * 64 = 960
        // ticks.
        CAAMApi.playAttachmentAnimClient("wings:feathered", "flap", 100, true, false);
        host.runTicks(2);
        ClientAttachmentAnimCache.Entry e = ClientAttachmentAnimCache.getActive(lp.m_20148_(), "wings:feathered", lp.f_19797_);
        assertNotNull(e);
        assertEquals(15 * 64, e.endTick - e.startTick, "the server caps a client's loops at 64 and the client uses the registered length");
    }
}
