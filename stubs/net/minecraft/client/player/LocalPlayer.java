// Stand-in for Minecraft's LocalPlayer (part of the stand-in host, see README).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name, boolean slim) {
        super(level, uuid, name, slim);
    }
}
