// Part of the stand-in host (see README): the start. Boots the host with the mod, joins a player,
// runs a few ticks, prints what loaded, renders a frame and prints what it drew.
package standin.host;

import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        StandInHost host = StandInHost.boot();
        for (ModLoader.LoadedMod m : host.mods) {
            System.out.println("mod " + m.modId + ": " + m.instance.getClass().getName());
            for (Class<?> c : m.modSubscribers) System.out.println("  MOD bus subscriber: " + c.getName());
            for (Class<?> c : m.forgeSubscribers) System.out.println("  FORGE bus subscriber: " + c.getName());
        }
        for (Map.Entry<ResourceLocation, SimpleChannel> c : NetworkRegistry.channels().entrySet()) {
            System.out.println("channel " + c.getKey() + " (protocol " + c.getValue().version() + "): "
                    + c.getValue().messageCount() + " messages");
        }
        ServerPlayer player = host.joinLocalPlayer("Dev", false);
        host.runTicks(5);
        System.out.println("player " + player.m_6302_() + " id " + player.m_19879_() + " joined; capabilities: "
                + player.capabilityKeys());
        System.out.println("client player: " + host.client.f_91074_.getClass().getSimpleName() + " id "
                + host.client.f_91074_.m_19879_() + ", ticks " + host.client.f_91074_.f_19797_);
        System.out.println("FORGE bus listeners: " + MinecraftForge.EVENT_BUS.describeListeners().size());
        System.out.println("mixin configs: " + standin.host.mixin.HostMixinAgent.CONFIGS
                + (standin.host.mixin.HostMixinAgent.FAILURES.isEmpty() ? "" : ", FAILURES: " + standin.host.mixin.HostMixinAgent.FAILURES));

        // One frame in third person: what it drew, per render type and model part.
        Map<String, Integer> drawn = new TreeMap<>();
        for (BufferBuilder.Vertex v : host.renderFrame(0.0F).vertices()) drawn.merge(v.renderType() + " " + v.part(), 1, Integer::sum);
        System.out.println("frame drew " + drawn.values().stream().mapToInt(Integer::intValue).sum() + " vertices:");
        drawn.forEach((k, n) -> System.out.println("  " + k + ": " + n));
    }
}
