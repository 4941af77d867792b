/*
 * Client-side entry points for packets from the server. Each method hands its packet straight to
 * the subsystem that owns that effect: beams, screen shake, impact rings, flight visuals or player
 * animation sync. The class keeps no state of its own.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client;

import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.ClientPlayerAnimationManager;
import net.valrarex.cosmetics_and_attachments_mod.core.client.beam.ClientBeamRenderer;
import net.valrarex.cosmetics_and_attachments_mod.core.client.impact.ClientImpactRingRenderer;
import net.valrarex.cosmetics_and_attachments_mod.core.client.impact.ClientScreenShake;
import net.valrarex.cosmetics_and_attachments_mod.core.network.BeamRenderPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.FlightVisualPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ImpactRingPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.PlayerAnimationSyncPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ScreenShakePacket;

public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    public static void handleBeamRender(BeamRenderPacket packet) {
        ClientBeamRenderer.addBeam(packet);
    }

    public static void handleScreenShake(ScreenShakePacket packet) {
        ClientScreenShake.addShake(packet);
    }

    public static void handleImpactRing(ImpactRingPacket packet) {
        ClientImpactRingRenderer.addRing(packet);
    }

    /**
     * Creates or refreshes that entity's smoothing state in ClientFlightVisuals, keyed by entity
     * id.
     */
    public static void handleFlightVisual(FlightVisualPacket packet) {
        ClientFlightVisuals.handlePacket(packet);
    }

    public static void handlePlayerAnimationSync(PlayerAnimationSyncPacket packet) {
        ClientPlayerAnimationManager.handleSync(packet);
    }
}
