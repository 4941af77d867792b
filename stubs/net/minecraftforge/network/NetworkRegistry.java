// Stand-in for Forge's NetworkRegistry (part of the stand-in host, see README): channels by name,
// and the host's transport that carries their bytes between the integrated server and the client.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** Host side: carries a channel's bytes to the client of a player, or to the server. */
    public interface Transport {
        void toClient(ServerPlayer player, SimpleChannel channel, byte[] bytes);

        void toServer(SimpleChannel channel, byte[] bytes);
    }

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static Transport transport;

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        SimpleChannel ch = new SimpleChannel(name, version.get());
        if (!clientAccepts.test(ch.version()) || !serverAccepts.test(ch.version())) {
            throw new IllegalStateException("Channel " + name + " refuses its own version " + ch.version());
        }
        if (CHANNELS.putIfAbsent(name, ch) != null) throw new IllegalStateException("Duplicate channel " + name);
        return ch;
    }

    /** Host side: every channel made so far. */
    public static Map<ResourceLocation, SimpleChannel> channels() { return CHANNELS; }

    public static void setTransport(Transport t) { transport = t; }

    public static Transport transport() { return transport; }
}
