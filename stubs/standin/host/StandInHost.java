// Part of the stand-in host (see README): a local game, an integrated server and its one client.
// It loads the mods and posts the lifecycle events, joins players (the local one, whose client this
// is, and others the client sees as remote players), carries packets between the two sides and
// runs their ticks, and fires the player events Forge fires at login, respawn, dimension change
// and start of tracking.
package standin.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class StandInHost implements NetworkRegistry.Transport {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.of(new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.of(new ResourceLocation("minecraft", "the_nether"));

    private static StandInHost instance;

    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = new Minecraft();
    public final List<ModLoader.LoadedMod> mods;

    private final ConcurrentLinkedQueue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Runnable> clientTasks = new ConcurrentLinkedQueue<>();
    private final Executor serverThread = serverTasks::add;
    private final Executor clientThread = clientTasks::add;
    private final Map<UUID, List<byte[]>> sentToOthers = new HashMap<>();
    private ServerPlayer localPlayer;

    private StandInHost() throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.get().add("minecraft");
        ModList.get().add("forge");
        if (StandInHost.class.getClassLoader().getResource("software/bernie/geckolib/GeckoLib.class") != null) ModList.get().add("geckolib");
        NetworkRegistry.setTransport(this);
        mods = ModLoader.loadAll();
        for (ModLoader.LoadedMod m : mods) m.modBus.post(new RegisterCapabilitiesEvent());
        for (ModLoader.LoadedMod m : mods) {
            FMLCommonSetupEvent common = new FMLCommonSetupEvent();
            m.modBus.post(common);
            common.runEnqueuedWork();
        }
        for (ModLoader.LoadedMod m : mods) {
            FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
            m.modBus.post(clientSetup);
            clientSetup.runEnqueuedWork();
        }
        createRenderers();
    }

    /** As a resource reload does: the player renderers are built, then the mods add their layers. */
    private void createRenderers() {
        EntityRenderDispatcher d = client.m_91290_();
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(d, client.m_91291_(), client.m_91289_(),
                d.m_234586_(), client.m_91098_(), client.m_167973_(), client.f_91062_);
        d.playerRenderers().put("default", new PlayerRenderer(ctx, false));
        d.playerRenderers().put("slim", new PlayerRenderer(ctx, true));
        for (ModLoader.LoadedMod m : mods) m.modBus.post(new EntityRenderersEvent.AddLayers(d.playerRenderers()));
    }

    /** As an addon mod registers the renderer of its entity type: the client builds it and draws that type with it. */
    public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        EntityRenderDispatcher d = client.m_91290_();
        d.renderers().put(type, provider.m_174009_(new EntityRendererProvider.Context(d, client.m_91291_(), client.m_91289_(),
                d.m_234586_(), client.m_91098_(), client.m_167973_(), client.f_91062_)));
    }

    // ---- frames ----

    /**
     * Draws one frame as the game does: the camera at the local player's eyes (or behind them in
     * third person), every entity of the client level but the camera's own in first person, the
     * level stages, then the first-person hand. Returns what the frame recorded.
     */
    public MultiBufferSource.BufferSource renderFrame(float partialTick) {
        client.setFrameTime(partialTick);
        client.m_91269_().newFrame();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        LocalPlayer lp = client.f_91074_;
        boolean firstPerson = client.f_91066_.m_92176_().m_90612_();
        // The eye height is fixed at 1.62, where the game uses the player's current eye height,
        // which is lower when crouching or swimming.
        Vec3 eye = new Vec3(Mth.m_14139_(partialTick, lp.f_19854_, lp.m_20185_()),
                Mth.m_14139_(partialTick, lp.f_19855_, lp.m_20186_()) + 1.62,
                Mth.m_14139_(partialTick, lp.f_19856_, lp.m_20189_()));
        // The third-person camera always stays 4 blocks back, where the game pulls it in when a
        // block is in the way.
        Vec3 camPos = firstPerson ? eye : eye.m_82546_(Vec3.m_82498_(lp.m_146909_(), lp.m_146908_()).m_82490_(4.0));
        Camera camera = client.f_91063_.m_109153_();
        camera.setup(camPos, lp.m_146908_(), lp.m_146909_());
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(partialTick, camera.m_90590_(), camera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setAngles(angles.getYaw(), angles.getPitch(), angles.getRoll());
        PoseStack poseStack = new PoseStack();
        // Every entity is lit at full light, where the game takes the level's light at each
        // entity.
        int light = 0xF000F0;
        // Entities are drawn with no frustum culling or distance check, unlike the game.
        for (Entity e : client.f_91073_.allEntities()) {
            if (e == lp && firstPerson) continue;
            double x = Mth.m_14139_(partialTick, e.f_19854_, e.m_20185_()) - camPos.f_82479_;
            double y = Mth.m_14139_(partialTick, e.f_19855_, e.m_20186_()) - camPos.f_82480_;
            double z = Mth.m_14139_(partialTick, e.f_19856_, e.m_20189_()) - camPos.f_82481_;
            client.m_91290_().m_114384_(e, x, y, z, e.m_146908_(), partialTick, poseStack, buffers, light);
        }
        // Only these two stages are posted, where the game posts many more stages in each frame.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, partialTick));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, partialTick));
        if (firstPerson) client.m_91290_().m_234586_().m_109314_(partialTick, new PoseStack(), buffers, lp, light);
        buffers.m_109911_();
        return buffers;
    }

    /** Boots the host once per JVM: mods load and their setup events run a single time, as in a game. */
    public static synchronized StandInHost boot() throws Exception {
        if (instance == null) instance = new StandInHost();
        return instance;
    }

    public static StandInHost get() { return instance; }

    // ---- players ----

    /** Joins the player this client plays. */
    public ServerPlayer joinLocalPlayer(String name, boolean slim) {
        if (localPlayer != null) throw new IllegalStateException("The local player has joined already");
        localPlayer = join(name, slim, true);
        return localPlayer;
    }

    /** Joins another player, seen on this client as a remote player. */
    public ServerPlayer joinOtherPlayer(String name, boolean slim) {
        return join(name, slim, false, null);
    }

    /** Joins another player from the data the server saved for it. */
    public ServerPlayer joinOtherPlayer(String name, boolean slim, CompoundTag saved) {
        return join(name, slim, false, saved);
    }

    private ServerPlayer join(String name, boolean slim, boolean local) {
        return join(name, slim, local, null);
    }

    private ServerPlayer join(String name, boolean slim, boolean local, CompoundTag saved) {
        ServerLevel level = server.m_129880_(OVERWORLD);
        // The UUID is made from the name alone, where an offline server hashes "OfflinePlayer:"
        // with the name.
        ServerPlayer sp = new ServerPlayer(level, UUID.nameUUIDFromBytes(name.getBytes()), name, local);
        sp.gatherCapabilities();
        if (saved != null) sp.m_20258_(saved);
        level.addEntity(sp);
        slimByPlayer.put(sp.m_20148_(), slim);
        namesByPlayer.put(sp.m_20148_(), name);
        mirrorOnClient(sp);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        startTrackingPairs(sp);
        return sp;
    }

    private final Map<UUID, Boolean> slimByPlayer = new HashMap<>();
    private final Map<UUID, String> namesByPlayer = new HashMap<>();

    private void startTrackingPairs(ServerPlayer sp) {
        for (ServerPlayer other : ((ServerLevel) sp.m_9236_()).m_6907_()) {
            if (other == sp) continue;
            // Every pair of players in one level starts tracking, where the server only tracks
            // players within tracking range.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, sp));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(sp, other));
        }
    }

    /** The client's copy of a server player: same id and UUID, in the client's level. */
    private void mirrorOnClient(ServerPlayer sp) {
        if (localPlayer == null || localPlayer == sp) {
            if (client.f_91073_ == null || !client.f_91073_.m_46472_().equals(sp.m_9236_().m_46472_())) {
                client.f_91073_ = new ClientLevel(sp.m_9236_().m_46472_());
                for (ServerPlayer other : ((ServerLevel) sp.m_9236_()).m_6907_()) if (other != sp) mirrorOnClient(other);
            }
        }
        if (!client.f_91073_.m_46472_().equals(sp.m_9236_().m_46472_())) return;
        UUID id = sp.m_20148_();
        String name = namesByPlayer.get(id);
        boolean slim = slimByPlayer.get(id);
        AbstractClientPlayer cp = sp.hasClientConnection()
                ? new LocalPlayer(client.f_91073_, id, name, slim)
                : new RemotePlayer(client.f_91073_, id, name, slim);
        cp.m_20234_(sp.m_19879_());
        cp.gatherCapabilities();
        Entity old = client.f_91073_.m_6815_(sp.m_19879_());
        if (old != null) client.f_91073_.removeEntity(old);
        copyPose(sp, cp);
        client.f_91073_.addEntity(cp);
        if (cp instanceof LocalPlayer lp) client.f_91074_ = lp;
    }

    /** Death and respawn: a new server player with the same id and UUID; the old one's capabilities are invalidated. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerLevel level = (ServerLevel) old.m_9236_();
        ServerPlayer sp = new ServerPlayer(level, old.m_20148_(), namesByPlayer.get(old.m_20148_()), old.hasClientConnection());
        sp.m_20234_(old.m_19879_());
        sp.gatherCapabilities();
        old.invalidateCaps();
        level.removeEntity(old);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(sp, old));
        level.addEntity(sp);
        if (old == localPlayer) localPlayer = sp;
        mirrorOnClient(sp);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(sp));
        return sp;
    }

    /** Moves a player to another dimension; the client rebuilds its player entity there. */
    public void changeDimension(ServerPlayer sp, ResourceKey<Level> to) {
        ResourceKey<Level> from = sp.m_9236_().m_46472_();
        ((ServerLevel) sp.m_9236_()).removeEntity(sp);
        server.m_129880_(to).addEntity(sp);
        if (sp == localPlayer) mirrorOnClient(sp);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(sp, from, to));
    }

    /** A player leaves; when it is the local player, the client posts its logout and drops its level. */
    public void logout(ServerPlayer sp) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        ((ServerLevel) sp.m_9236_()).removeEntity(sp);
        if (sp == localPlayer) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91074_));
            localPlayer = null;
            client.f_91074_ = null;
            client.f_91073_ = null;
        } else if (client.f_91073_ != null) client.f_91073_.removeEntity(client.f_91073_.m_6815_(sp.m_19879_()));
    }

    /** Saves a player as the server does (its NBT with the capabilities). */
    public CompoundTag save(ServerPlayer sp) { return sp.m_20240_(new CompoundTag()); }

    public ServerPlayer localPlayer() { return localPlayer; }

    /** Spawns an entity in the overworld of the server and, as the game does for what it tracks, its twin (same id and UUID) on the client. */
    public <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        ServerLevel level = server.m_129880_(OVERWORLD);
        T e = type.m_20615_(level);
        e.m_6034_(x, y, z);
        level.addEntity(e);
        if (client.f_91073_ != null && client.f_91073_.m_46472_().equals(OVERWORLD)) {
            T twin = type.m_20615_(client.f_91073_);
            twin.m_20234_(e.m_19879_());
            twin.m_20084_(e.m_20148_());
            copyPose(e, twin);
            client.f_91073_.addEntity(twin);
        }
        return e;
    }

    /** Removes a spawned entity from the server and its twin from the client. */
    public void despawn(Entity e) {
        ((ServerLevel) e.m_9236_()).removeEntity(e);
        if (client.f_91073_ != null) client.f_91073_.removeEntity(client.f_91073_.m_6815_(e.m_19879_()));
    }

    // ---- ticks and packets ----

    public void tick() {
        runAll(serverTasks);
        // No ServerTickEvent or LevelTickEvent is posted, as Forge does each tick; only the player
        // ticks are posted.
        for (ServerLevel l : server.allLevels()) {
            l.tickTime();
            for (Entity e : l.allEntities()) {
                if (e instanceof ServerPlayer sp) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, sp));
                e.m_8119_();
                if (e instanceof ServerPlayer sp) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, sp));
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        runAll(clientTasks);
        if (client.f_91073_ != null) {
            client.f_91073_.tickTime();
            for (Entity e : client.f_91073_.allEntities()) {
                Entity s = serverCopy(e);
                if (s != null) copyPose(s, e);
                e.m_8119_();
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void runTicks(int n) { for (int i = 0; i < n; i++) tick(); }

    private static void runAll(ConcurrentLinkedQueue<Runnable> q) {
        for (Runnable r; (r = q.poll()) != null; ) r.run();
    }

    private Entity serverCopy(Entity clientEntity) {
        for (ServerLevel l : server.allLevels()) {
            Entity s = l.m_6815_(clientEntity.m_19879_());
            if (s != null && s.m_20148_().equals(clientEntity.m_20148_())) return s;
        }
        return null;
    }

    private static void copyPose(Entity from, Entity to) {
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
    }

    @Override
    public void toClient(ServerPlayer player, SimpleChannel channel, byte[] bytes) {
        if (player.hasClientConnection()) {
            clientTasks.add(() -> channel.receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null, clientThread));
        } else {
            sentToOthers.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(bytes);
        }
    }

    @Override
    public void toServer(SimpleChannel channel, byte[] bytes) {
        ServerPlayer sender = localPlayer;
        serverTasks.add(() -> channel.receive(bytes, NetworkDirection.PLAY_TO_SERVER, sender, serverThread));
    }

    /** How many packets went to a player that has no client here. */
    public int packetsSentTo(ServerPlayer other) {
        List<byte[]> l = sentToOthers.get(other.m_20148_());
        return l == null ? 0 : l.size();
    }
}
