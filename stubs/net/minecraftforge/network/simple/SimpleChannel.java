// Stand-in for Forge's SimpleChannel (part of the stand-in host, see README): each message is
// encoded to bytes behind its id, carried by the host's transport, decoded and handed to its handler.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(id, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byId.containsKey(id) || byType.containsKey(type)) throw new IllegalStateException("Duplicate message " + id + " " + type);
        Message<M> m = new Message<>(id, type, encoder, decoder, handler, direction);
        byId.put(id, m);
        byType.put(type, m);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        byte[] bytes = encode(message);
        for (ServerPlayer p : target.players()) NetworkRegistry.transport().toClient(p, this, bytes);
    }

    public void sendToServer(Object message) {
        NetworkRegistry.transport().toServer(this, encode(message));
    }

    @SuppressWarnings("unchecked")
    private byte[] encode(Object message) {
        Message<Object> m = (Message<Object>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.id);
        m.encoder.accept(message, buf);
        byte[] out = new byte[buf.unwrap().readableBytes()];
        buf.unwrap().readBytes(out);
        return out;
    }

    /** Host side: decodes bytes that arrived and runs the handler; a message sent the wrong way is dropped. */
    @SuppressWarnings("unchecked")
    public void receive(byte[] bytes, NetworkDirection arrival, ServerPlayer sender, Executor mainThread) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Message<Object> m = (Message<Object>) byId.get(buf.m_130242_());
        // A message id with nothing registered under it throws here, unlike Forge, which logs the
        // bad id and drops the packet.
        if (m == null) throw new IllegalStateException("Unknown message id on " + name);
        if (m.direction.isPresent() && m.direction.get() != arrival) return;
        Object msg = m.decoder.apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(arrival, sender, mainThread);
        m.handler.accept(msg, () -> ctx);
    }

    public ResourceLocation name() { return name; }

    public String version() { return version; }

    /** Host side: how many messages are registered. */
    public int messageCount() { return byId.size(); }
}
