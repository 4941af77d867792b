// Stand-in for Forge's PacketDistributor (part of the stand-in host, see README): each target
// names the server players a packet goes to. A player tracks every player in its level.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
    /**
     * Resolves to the players the entity's server level lists, with no range or tracking check,
     * and to none when the level is not a ServerLevel, unlike Forge, which sends only to players
     * tracking the entity, plus the entity itself when it is a player.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e ->
            e.m_9236_() instanceof ServerLevel sl ? sl.m_6907_() : List.of());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(t -> {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : MinecraftServer.current().allPlayers()) {
            if (!p.m_9236_().m_46472_().equals(t.dim)) continue;
            double dx = p.m_20185_() - t.x, dy = p.m_20186_() - t.y, dz = p.m_20189_() - t.z;
            if (dx * dx + dy * dy + dz * dz < t.r2) out.add(p);
        }
        return out;
    });

    public static final class TargetPoint {
        final double x, y, z, r2;
        final ResourceKey<Level> dim;

        public TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r * r;
            this.dim = dim;
        }
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        public List<ServerPlayer> players() { return players.get(); }
    }

    private final Function<T, List<ServerPlayer>> resolve;

    private PacketDistributor(Function<T, List<ServerPlayer>> resolve) { this.resolve = resolve; }

    public PacketTarget with(Supplier<T> arg) { return new PacketTarget(() -> resolve.apply(arg.get())); }
}
