// Stand-in for Minecraft's RemotePlayer, another player as the client sees it (part of the
// stand-in host, see README).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, UUID uuid, String name, boolean slim) {
        super(level, uuid, name, slim);
    }
}
