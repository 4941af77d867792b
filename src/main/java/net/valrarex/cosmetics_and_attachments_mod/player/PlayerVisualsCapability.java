/*
 * Keeps each player's PlayerVisuals in a Forge capability and sends it to clients. attachCaps
 * gives every Player entity a Provider, whose store is saved and loaded as NBT through
 * PlayerVisuals.toTag and fromTag. onClone carries the store over when a player entity is
 * replaced. The login, respawn and dimension-change handlers send the owner their own state, and
 * onStartTracking sends a tracked player's state to the watcher. bootstrap must be called with the
 * mod event bus so that the store type gets registered through RegisterCapabilitiesEvent.
 */
package net.valrarex.cosmetics_and_attachments_mod.player;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.valrarex.cosmetics_and_attachments_mod.net.CAAMNetwork;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsSyncS2C;

@Mod.EventBusSubscriber(modid = "cosmetics_and_attachments_mod", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerVisualsCapability {

    /**
     * Id under which the provider is attached to each player, and under which its NBT is stored.
     */
    public static final ResourceLocation KEY = new ResourceLocation("cosmetics_and_attachments_mod", "player_visuals");

    public static final Capability<PlayerVisualsStore> CAP =
            CapabilityManager.get(new CapabilityToken<PlayerVisualsStore>() {});

    private PlayerVisualsCapability() {}

    public static void bootstrap(IEventBus modBus) {
        // This listener goes on the mod bus passed in, because the annotation on this class
        // subscribes only to the FORGE bus.
        modBus.addListener((RegisterCapabilitiesEvent e) -> e.register(PlayerVisualsStore.class));
    }

    @SubscribeEvent
    public static void attachCaps(AttachCapabilitiesEvent<Entity> e) {
        if (!(e.getObject() instanceof Player)) return;
        e.addCapability(KEY, new Provider());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        // The old entity's capabilities are revived so they can be read, and invalidated again
        // after the copy. If either entity lacks the capability, nothing is copied. The new store
        // then holds the same PlayerVisuals object as the old one, and its fields and collections
        // are all final or unmodifiable.
        e.getOriginal().reviveCaps();

        e.getOriginal().getCapability(CAP).ifPresent(oldStore ->
                e.getEntity().getCapability(CAP).ifPresent(newStore ->
                        newStore.set(oldStore.get())
                )
        );

        e.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            syncToSelf(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            syncToSelf(sp);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            syncToSelf(sp);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        // Both ends must be server players. The packet carries the target's entity id, so the
        // watcher's client applies it to that entity and not to itself.
        if (!(e.getEntity() instanceof ServerPlayer watcher)) return;
        if (!(e.getTarget() instanceof ServerPlayer target)) return;

        target.getCapability(CAP).ifPresent(store ->
                CAAMNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> watcher),
                        PlayerVisualsSyncS2C.from(target.m_19879_(), store.get())
                )
        );
    }

    /**
     * Sends the player's own visuals only to that player, keyed by their entity id. If the
     * capability is absent, nothing is sent.
     */
    public static void syncToSelf(ServerPlayer sp) {
        sp.getCapability(CAP).ifPresent(store ->
                CAAMNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        PlayerVisualsSyncS2C.from(sp.m_19879_(), store.get())
                )
        );
    }

    // ---------------------------------------------------------------------
    // Store
    // ---------------------------------------------------------------------

    public static final class PlayerVisualsStore {
        /**
         * Starts as empty so that get never returns null. set also maps null to empty, which keeps
         * that rule.
         */
        private PlayerVisuals visuals = PlayerVisuals.empty();

        public PlayerVisuals get() { return visuals; }

        public void set(PlayerVisuals visuals) {
            this.visuals = (visuals == null) ? PlayerVisuals.empty() : visuals;
        }
    }

    private static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerVisualsStore data = new PlayerVisualsStore();
        /**
         * Built once and returned only for CAP; any other capability gets an empty optional.
         */
        private final LazyOptional<PlayerVisualsStore> opt = LazyOptional.of(() -> data);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return (cap == CAP) ? opt.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return data.get().toTag();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Replaces the whole state. fromTag returns empty visuals for a null tag.
            data.set(PlayerVisuals.fromTag(nbt));
        }
    }

    public static PlayerVisualsStore store(Player p) {
        // Returns null instead of throwing when the player has no store, so callers must check for
        // null.
        return p.getCapability(CAP).orElse(null);
    }
}
