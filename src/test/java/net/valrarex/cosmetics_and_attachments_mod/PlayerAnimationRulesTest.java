package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMCoreAPI;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.ClientPlayerAnimationManager;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.PlayerAnimationDefinition;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.PlayerAnimationLoader;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.PlayerAnimationLoopType;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.PlayerAnimationPart;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.PoseAccumulator;
import net.valrarex.cosmetics_and_attachments_mod.core.network.PlayerAnimationSyncPacket;
import standin.host.StandInHost;

/**
 * Animation loading, keyframe sampling, loop types, speed, fades and sync rules, read from the
 * pose the player model was drawn with.
 */
class PlayerAnimationRulesTest {
    /**
     * A fresh accumulator at weight 1.0, so no other animation mixes into the sampled pose.
     */
    private static PoseAccumulator.PartPose sample(String name, float seconds, PlayerAnimationPart part) {
        TestHost.host();
        PoseAccumulator acc = new PoseAccumulator();
        PlayerAnimationLoader.get(name).orElseThrow().sample(seconds, acc, 1.0F);
        return acc.get(part);
    }

    private static float degrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    /** The local player's model as the frame drew it. */
    private static PlayerModel<AbstractClientPlayer> drawn(float partialTick) {
        StandInHost host = TestHost.host();
        host.renderFrame(partialTick);
        // The shared model keeps the pose of the last draw, so reading it after the frame gives
        // what was drawn.
        return ((PlayerRenderer) host.client.m_91290_().playerRenderers().get("default")).m_7200_();
    }

    @Test
    void loaderFindsFilesByNameInEachFolderAndForm() {
        TestHost.host();
        // A namespaced name tries getResource in each folder; a bare one searches every namespace.
        PlayerAnimationDefinition wave = PlayerAnimationLoader.get("caamtest:wave").orElseThrow();
        assertEquals("animation.player.wave", wave.getName(), "a wrapper with no matching key gives its first animation");
        assertEquals(PlayerAnimationLoopType.LOOP, wave.getLoopType());
        assertEquals(20.0F, wave.getLengthTicks());
        // Names are trimmed and matched regardless of case: " WAVE " finds "wave".
        assertTrue(PlayerAnimationLoader.get(" WAVE ").isPresent());

        // player_animations/ and the .animation.json form; a bare file whose bones are its own keys.
        assertEquals(PlayerAnimationLoopType.HOLD, PlayerAnimationLoader.get("spin").orElseThrow().getLoopType());

        // In a sub-folder of animations/ only a bare name finds it, by its file name, or the full path.
        PlayerAnimationDefinition bow = PlayerAnimationLoader.get("deep_bow").orElseThrow();
        assertEquals("deep_bow", bow.getName());
        assertEquals(PlayerAnimationLoopType.PLAY_ONCE, bow.getLoopType());
        assertEquals(1.0F, bow.getLengthSeconds());
        // In a sub-folder the namespaced short name fails; only the full path under the namespace
        // finds it.
        assertFalse(PlayerAnimationLoader.get("caamtest:deep_bow").isPresent());
        assertTrue(PlayerAnimationLoader.get("caamtest:emotes/deep_bow").isPresent());

        // A file with no known bone gives nothing.
        assertFalse(PlayerAnimationLoader.get("unknown_bones").isPresent());
        // Nor does a name that is no resource id.
        assertFalse(PlayerAnimationLoader.get("caamtest:bad name").isPresent());
    }

    @Test
    void keyframesEaseIntoTheirDestinationAndTurnTheShortWay() {
        // Wave at 0.25 s puts the right arm at 45 degrees about z.
        assertEquals(45.0F, degrees(sample("wave", 0.25F, PlayerAnimationPart.RIGHT_ARM).rotation.z()), 1e-3F);
        // 170 to -170 degrees goes through 180, not through 0.
        assertEquals(175.0F, degrees(sample("spin", 0.25F, PlayerAnimationPart.TORSO).rotation.x()), 1e-3F);
        // At 0.5 s the torso reaches 180 or -180, the same angle, hence the absolute value.
        assertEquals(180.0F, Math.abs(degrees(sample("spin", 0.5F, PlayerAnimationPart.TORSO).rotation.x())), 1e-3F);
        // The destination's easing shapes the segment; times past the end hold the last frame.
        assertEquals(40.0F * 0.125F, degrees(sample("deep_bow", 0.5F, PlayerAnimationPart.HEAD).rotation.x()), 1e-3F);
        assertEquals(40.0F, degrees(sample("deep_bow", 3.0F, PlayerAnimationPart.HEAD).rotation.x()), 1e-3F);
        // Positions keep X and Z and turn Y over; a step holds until its frame.
        Vector3f pos = sample("deep_bow", 0.5F, PlayerAnimationPart.LEFT_LEG).position;
        assertEquals(-2.0F, pos.y());
        // The step holds -2 until its frame at 1.0 s gives -6.
        assertEquals(-6.0F, sample("deep_bow", 1.0F, PlayerAnimationPart.LEFT_LEG).position.y());
    }

    @Test
    void loopTypesSpeedAndFadesSetTheDrawnPose() {
        StandInHost host = TestHost.host();
        LocalPlayer lp = host.client.f_91074_;
        int id = lp.m_19879_();
        try {
            // LOOP wraps: 1.25 s in is 0.25 s in; the same frame drawn twice poses the same.
            ClientPlayerAnimationManager.startLocal(id, "wave", 0, 0, 1.0F);
            // 25 ticks is 1.25 s; wave is 20 ticks long, so it wraps to 0.25 s, which is 45
            // degrees.
            host.runTicks(25);
            assertEquals(45.0F, degrees(drawn(0.0F).f_102811_.f_104205_), 1e-3F);
            // Drawing the same partial tick again must not advance the animation.
            assertEquals(45.0F, degrees(drawn(0.0F).f_102811_.f_104205_), 1e-3F);

            // Speed 2 is twice as far along. A new start replaces the current one (here with no fade).
            ClientPlayerAnimationManager.startLocal(id, "caamtest:wave", 0, 0, 2.0F);
            assertFalse(ClientPlayerAnimationManager.isPlaying(id, "wave"));
            host.runTicks(5);
            // At speed 2, 5 ticks read as 10, or 0.5 s, which is 90 degrees.
            assertEquals(90.0F, degrees(drawn(0.0F).f_102811_.f_104205_), 1e-3F);

            // HOLD stays on its last frame and keeps playing.
            ClientPlayerAnimationManager.startLocal(id, "spin", 0, 0, 1.0F);
            host.runTicks(30);
            // 30 ticks is past spin's end, so it holds its last frame at -170 degrees.
            assertEquals(-170.0F, degrees(drawn(0.0F).f_102810_.f_104203_), 1e-3F);
            assertTrue(ClientPlayerAnimationManager.isPlaying(id, "spin"));

            // PLAY_ONCE ends at its length, then fades out from its last frame.
            ClientPlayerAnimationManager.startLocal(id, "nod", 0, 4, 1.0F);
            host.runTicks(10);
            assertFalse(ClientPlayerAnimationManager.isPlaying(id, "nod"));
            assertEquals(30.0F, degrees(drawn(0.0F).f_102808_.f_104203_), 1e-3F);
            assertEquals(30.0F, degrees(drawn(0.0F).f_102809_.f_104203_), 1e-3F, "the hat follows the head");
            host.runTicks(2);
            assertEquals(15.0F, degrees(drawn(0.0F).f_102808_.f_104203_), 1e-3F);
            host.runTicks(2);
            assertEquals(0.0F, drawn(0.0F).f_102808_.f_104203_);

            // A fade-in weighs the pose: halfway through 10 ticks, half of 45 degrees.
            ClientPlayerAnimationManager.startLocal(id, "wave", 10, 10, 1.0F);
            host.runTicks(5);
            // 5 ticks is 0.25 s, 45 degrees, at half the fade-in weight: 22.5.
            assertEquals(22.5F, degrees(drawn(0.0F).f_102811_.f_104205_), 1e-3F);
            // Starting another crossfades: the old one (at 0.75 s, 45 degrees) fades out over its own 10 ticks.
            host.runTicks(5);
            ClientPlayerAnimationManager.startLocal(id, "nod", 10, 10, 1.0F);
            host.runTicks(5);
            // Wave is 5 ticks into its 10-tick fade-out, so it keeps half weight.
            assertEquals(0.5F * 45.0F, degrees(drawn(0.0F).f_102811_.f_104205_), 1e-3F);
            assertTrue(ClientPlayerAnimationManager.isPlaying(id, "nod"));
            // An end with no name ends whatever plays; with no fade at once.
            ClientPlayerAnimationManager.endLocal(id, "", 0);
            host.runTicks(10);
            assertEquals(0.0F, drawn(0.0F).f_102811_.f_104205_);
        } finally {
            ClientPlayerAnimationManager.endLocal(id, "", 0);
            // The 10 ticks let any fade finish before the next test.
            host.runTicks(10);
        }
    }

    @Test
    void aWorldManyDaysOldStillCountsEveryTickAndItsParts() {
        StandInHost host = TestHost.host();
        int id = host.client.f_91074_.m_19879_();
        // Saved so the world's game time can be restored.
        long before = host.client.f_91073_.m_46467_();
        try {
            // At game time 300,000,000 a float holds only every 32nd tick.
            host.client.f_91073_.setGameTime(300_000_000L);
            ClientPlayerAnimationManager.startLocal(id, "nod", 0, 0, 1.0F);
            host.runTicks(1);
            assertTrue(ClientPlayerAnimationManager.isPlaying(id, "nod"), "a 10-tick PLAY_ONCE plays on after one tick");
            ClientPlayerAnimationManager.startLocal(id, "wave", 0, 0, 1.0F);
            host.runTicks(4);
            // 4 ticks plus a partial tick of 1.0 is 5 ticks, or 0.25 s: 45 degrees.
            assertEquals(45.0F, degrees(drawn(1.0F).f_102811_.f_104205_), 1e-3F, "4 ticks and a whole partial tick in: 0.25 s");
        } finally {
            ClientPlayerAnimationManager.endLocal(id, "", 0);
            host.runTicks(1);
            // Game time is restored only after the animation has ended.
            host.client.f_91073_.setGameTime(before);
        }
    }

    @Test
    void syncsIgnoreARepeatedStartAndAnEndOfAnotherName() {
        StandInHost host = TestHost.host();
        LocalPlayer lp = host.client.f_91074_;
        int id = lp.m_19879_();
        try {
            ClientPacketHandlers.handlePlayerAnimationSync(new PlayerAnimationSyncPacket(id, true, "wave", 0, 0, 1.0F));
            host.runTicks(5);
            // "Wave" differs from the playing "wave" only by case, so it counts as a repeat; 5
            // ticks in is still 45 degrees.
            ClientPacketHandlers.handlePlayerAnimationSync(new PlayerAnimationSyncPacket(id, true, "Wave", 0, 0, 1.0F));
            assertEquals(45.0F, degrees(drawn(0.0F).f_102811_.f_104205_), 1e-3F, "not restarted");
            // An end naming another animation leaves wave playing.
            ClientPacketHandlers.handlePlayerAnimationSync(new PlayerAnimationSyncPacket(id, false, "nod", 0, 0, 1.0F));
            assertEquals("wave", CAAMCoreAPI.getCurrentPlayerAnimation(lp));
            // An end with an empty name stops whatever plays.
            ClientPacketHandlers.handlePlayerAnimationSync(new PlayerAnimationSyncPacket(id, false, "", 0, 0, 1.0F));
            assertFalse(CAAMCoreAPI.isPlayerAnimationPlaying(lp));
            assertEquals(0.0F, drawn(0.0F).f_102811_.f_104205_);

            // A start of a name with no animation file stops what plays, as any start does.
            ClientPacketHandlers.handlePlayerAnimationSync(new PlayerAnimationSyncPacket(id, true, "spin", 0, 0, 1.0F));
            host.runTicks(5);
            ClientPacketHandlers.handlePlayerAnimationSync(new PlayerAnimationSyncPacket(id, true, "no_such_animation", 0, 0, 1.0F));
            assertFalse(CAAMCoreAPI.isPlayerAnimationPlaying(lp));
            assertEquals(0.0F, drawn(0.0F).f_102810_.f_104203_);
        } finally {
            ClientPlayerAnimationManager.endLocal(id, "", 0);
            host.runTicks(1);
        }
    }
}
