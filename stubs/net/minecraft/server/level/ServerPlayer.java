// Stand-in for Minecraft's ServerPlayer (part of the stand-in host, see README). A player with a
// connection is the one whose packets reach the host's client.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final boolean connected;

    public ServerPlayer(ServerLevel level, UUID uuid, String name, boolean connected) {
        super(level, uuid, name);
        this.connected = connected;
    }

    /** Host side: whether this player is the one the local client plays. */
    public boolean hasClientConnection() { return connected; }
}
