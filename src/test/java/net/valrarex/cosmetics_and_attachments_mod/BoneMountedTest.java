/*
 * Renders frames and measures the vertices drawn per model and texture to check GeckoLib
 * attachments mounted through BoneMountedRegistry. A BODY profile must land on the body pivot with
 * its offset, rotation and scale, follow its owner and run the attachment animation; a DETACHED
 * profile draws once in world space; and the entity kept per wearer is reused, rebuilt for a new
 * type and dropped at logout.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static net.valrarex.cosmetics_and_attachments_mod.Frames.bounds;
import static net.valrarex.cosmetics_and_attachments_mod.GeoDummies.drawn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import software.bernie.geckolib.GeckoLib;
import standin.host.StandInHost;

class BoneMountedTest {
    /** One pixel of the player model, in blocks (the player renderer scales by 0.9375). */
    private static final float PX = 0.9375F / 16.0F;

    /**
     * Renders at partial tick 0, so vertex positions match whole-tick state, and returns every
     * vertex of that frame.
     */
    private static List<BufferBuilder.Vertex> frame() {
        return TestHost.host().renderFrame(0.0F).vertices();
    }

    /**
     * The entity the registry keeps for this owner and attachment id, or null when none exists.
     */
    private static Entity mounted(ServerPlayer owner, String id) {
        return BoneMountedRegistry.getMountedEntity(owner.m_20148_(), id);
    }

    @Test
    void dummyIsPosedOnTheOwnersBoneFollowsThemAndPlaysTheAttachmentAnimation() {
        TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        StandInHost host = TestHost.host();
        assertTrue(GeckoLib.isInitialized(), "GeckoLib is loaded, so the mod set it up on client setup");
        // Offset 0.25 on Y, a 90 degree turn about Y and scale 2 are what shape the expected box
        // below.
        BoneMountedRegistry.register(new BoneMountedProfile("caamtest:shell", GeoDummies.type("shell"), PlayerBone.BODY)
                .offset(0, 0.25F, 0).rotate(0, 90, 0).scale(2));
        alex.m_6034_(-3, 0, 2);
        CAAMApi.addAttachmentServer(alex, "caamtest:shell", null);
        host.runTicks(1);

        List<BufferBuilder.Vertex> f = frame();
        float[] body = bounds(drawn(f, "body", "slim/alex.png"));
        float[] shell = bounds(drawn(f, "shell", "caamtest:textures/shell.png"));
        // From the body's pivot (the top centre of the body), the 1x2x3 px cube of the model (X mirrored
        // as GeckoLib bakes it), turned to the player's facing, doubled, turned a quarter about Y and
        // lifted 4 px (0.25 block).
        float[] pivot = { (body[0] + body[3]) / 2, body[4], (body[2] + body[5]) / 2 };
        // Worked box: the 1x2x3 px cube doubled is 2x4x6, the quarter turn swaps X and Z extents
        // to 6 and 2, and the lift puts Y at 4 to 8.
        float[] expected = { -6, 4, -2, 0, 8, 0 };
        // Index i goes to pivot axis i % 3 after scaling by PX, so 0 and 3 are X, 1 and 4 Y, 2 and
        // 5 Z; maxY is body top + 8 * PX = body top + 0.46875.
        for (int i = 0; i < 6; i++) expected[i] = pivot[i % 3] + expected[i] * PX;
        assertArrayEquals(expected, shell, 1e-4F);

        // Only the third argument changes, from 2 to 4, and the shell's min Z must grow by exactly
        // 2 blocks.
        alex.m_6034_(-3, 0, 4);
        host.runTicks(1);
        assertEquals(shell[2] + 2, bounds(drawn(frame(), "shell", ""))[2], 1e-4, "it moves with its owner");

        CAAMApi.playAttachmentAnimServer(alex, "caamtest:shell", "spin", 1, false, true);
        host.runTicks(1);
        frame();
        // Cast to the dummy type so the animation its "controller" is running can be read
        // directly.
        GeoDummies.Dummy dummy = (GeoDummies.Dummy) mounted(alex, "caamtest:shell");
        assertEquals("spin", dummy.getAnimatableInstanceCache().currentAnimation("controller"));
    }

    @Test
    void detachedProfileIsDrawnInTheWorldAboveItsOwner() {
        TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        StandInHost host = TestHost.host();
        // Here the 2.5 offset acts in blocks above the feet, unlike the BODY case where 0.25
        // became 4 px.
        BoneMountedRegistry.register(new BoneMountedProfile("caamtest:orb", GeoDummies.type("shell"), PlayerBone.DETACHED)
                .offset(0, 2.5F, 0));
        alex.m_6034_(-3, 0, 2);
        CAAMApi.addAttachmentServer(alex, "caamtest:orb", null);
        host.runTicks(1);

        List<BufferBuilder.Vertex> shell = drawn(frame(), "shell", "");
        Vec3 cam = host.client.f_91063_.m_109153_().m_90583_();
        // 2.5 blocks above the owner's feet, the model's 1x2x3 px cube turned to the owner's facing: the
        // file's +X is the owner's left, +X when facing +Z.
        float[] feet = { (float) (-3 - cam.f_82479_), (float) (2.5 - cam.f_82480_), (float) (2 - cam.f_82481_) };
        float[] expected = { 0, 0, -3, 1, 2, 0 };
        // Divided by 16 rather than scaled by PX, so the player model's 0.9375 scale does not
        // apply to a detached model.
        for (int i = 0; i < 6; i++) expected[i] = feet[i % 3] + expected[i] / 16.0F;
        assertArrayEquals(expected, bounds(shell), 1e-4F);
        // One cube has six faces of four vertices, so 24 means the model was drawn exactly once.
        assertEquals(24, shell.size(), "drawn once, in the world and not on a bone");
    }

    @Test
    void oneDummyPerWearerIsReusedRebuiltForANewTypeAndDroppedAtLogout() {
        TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        StandInHost host = TestHost.host();
        BoneMountedRegistry.register(new BoneMountedProfile("caamtest:cape", GeoDummies.type("shell"), PlayerBone.BODY));
        CAAMApi.addAttachmentServer(alex, "caamtest:cape", null);
        host.runTicks(1);
        frame();
        Entity first = mounted(alex, "caamtest:cape");
        // Hiding a bone sends a visuals update; the kept dummy must survive it unchanged.
        CAAMApi.setHiddenBonesServer(alex, List.of("hood"));
        host.runTicks(1);
        frame();
        assertSame(first, mounted(alex, "caamtest:cape"), "the same dummy, frame after frame and across a visuals update");

        // Re-registering the same id with another type; one frame, with no tick between, must
        // replace the dummy.
        BoneMountedRegistry.register(new BoneMountedProfile("caamtest:cape", GeoDummies.type("knight"), PlayerBone.BODY));
        frame();
        Entity rebuilt = mounted(alex, "caamtest:cape");
        assertSame(GeoDummies.type("knight"), rebuilt.m_6095_());

        // Logging the local player out clears alex's dummy too, and after rejoining a different
        // instance is built.
        host.logout(host.localPlayer());
        assertNull(mounted(alex, "caamtest:cape"));
        host.joinLocalPlayer("Dev", false);
        host.runTicks(1);
        frame();
        assertNotSame(rebuilt, mounted(alex, "caamtest:cape"), "a new dummy after the client logged out");
    }
}
