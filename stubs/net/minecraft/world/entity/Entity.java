// Stand-in for Minecraft's Entity with Forge's capability and persistent-data additions (part of
// the stand-in host, see README).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Map<ResourceLocation, ICapabilityProvider> caps;
    private boolean capsValid = true;
    private CompoundTag persistentData;

    public int f_19797_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    private double x, y, z;
    private float yRot, xRot;
    /**
     * crouching is its own flag here, while Minecraft's isCrouching is true exactly when the pose
     * is CROUCHING.
     */
    private boolean crouching, removed, invulnerable, noGravity, silent, onGround, sprinting, swimming, invisible, inWater;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private Pose pose = Pose.STANDING;
    /** walkDist, walkDistO. */
    public float f_19787_, f_19867_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** Forge gathers the capabilities once the entity is built; the host calls this after construction. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Entity gatherCapabilities() {
        AttachCapabilitiesEvent<Entity> e = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(e);
        caps = e.getCapabilities();
        return this;
    }

    public EntityType<?> m_6095_() { return type; }

    public int m_19879_() { return id; }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public Level m_9236_() { return level; }

    /** Host side: moves the entity to another level. */
    public void setLevel(Level level) { this.level = level; }

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** getPosition at a partial tick: between the old and the current position. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick, f_19856_ + (z - f_19856_) * partialTick);
    }

    /** getEyePosition at a partial tick. */
    public Vec3 m_20299_(float partialTick) { return m_20318_(partialTick).m_82520_(0.0D, m_20192_(), 0.0D); }

    /** getEyeHeight in the current pose. */
    public float m_20192_() { return m_20206_() * 0.85F; }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** isCrouching. */
    public boolean m_6047_() { return crouching; }

    /** Host side: crouches or stands. */
    public void setCrouching(boolean crouching) { this.crouching = crouching; }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** blockPosition. */
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /** getDeltaMovement, setDeltaMovement. */
    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 v) { deltaMovement = v; }

    public void m_20334_(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    /** getViewVector: where the entity looks. */
    public Vec3 m_20252_(float partialTick) { return Vec3.m_82498_(m_146909_(), m_146908_()); }

    /** getDimensions of a pose: players are 0.6 by 1.8, 1.5 crouching, 0.6 swimming or flying. */
    public EntityDimensions m_6972_(Pose p) {
        // Every entity gets player sizes here, while Minecraft's Entity takes its size from its
        // type.
        return switch (p) {
            case CROUCHING -> new EntityDimensions(0.6F, 1.5F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> new EntityDimensions(0.6F, 0.6F);
            case SLEEPING -> new EntityDimensions(0.2F, 0.2F);
            default -> new EntityDimensions(0.6F, 1.8F);
        };
    }

    /** getBbHeight: the height in the current pose. */
    public float m_20206_() { return m_6972_(pose).f_20378_; }

    /** getBbWidth: the width in the current pose. */
    public float m_20205_() { return m_6972_(pose).f_20377_; }

    /** getPose, setPose. */
    public Pose m_20089_() { return pose; }

    public void m_20124_(Pose p) { pose = p; }

    /** isRemoved. */
    public boolean m_213877_() { return removed; }

    /** Host side: marks the entity removed from its level. */
    public void setRemoved(boolean removed) { this.removed = removed; }

    /** isAlive. */
    public boolean m_6084_() { return !removed; }

    public void m_20331_(boolean b) { invulnerable = b; }

    public void m_20242_(boolean b) { noGravity = b; }

    public void m_20225_(boolean b) { silent = b; }

    /** onGround, setOnGround. */
    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean b) { onGround = b; }

    /** isSprinting, setSprinting. */
    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean b) { sprinting = b; }

    /** isSwimming, setSwimming. */
    public boolean m_6069_() { return swimming; }

    public void m_20282_(boolean b) { swimming = b; }

    /** isInvisible. */
    public boolean m_20145_() { return invisible; }

    /** isInWater. */
    public boolean m_20069_() { return inWater; }

    /** isPassenger: nothing rides here. */
    public boolean m_20159_() { return false; }

    /** isSpectator: the host has no game modes, so no one spectates. */
    public boolean m_5833_() { return false; }

    /** One game tick: the old position and rotation are kept for interpolation. */
    public void m_8119_() {
        // walkDistO is not copied from walkDist here, while Minecraft's baseTick copies it.
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
    }

    // ---- Forge additions ----

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capsValid || caps == null) return LazyOptional.empty();
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> o = p.getCapability(cap, side);
            if (o.isPresent()) return o;
        }
        return LazyOptional.empty();
    }

    public void reviveCaps() { capsValid = true; }

    public void invalidateCaps() { capsValid = false; }

    /** saveWithoutId: UUID, the capabilities under "ForgeCaps" and the persistent data under "ForgeData". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag m_20240_(CompoundTag tag) {
        // The UUID is written as a string here, while Minecraft writes an int array, so m_20258_
        // skips Minecraft's UUIDs. Position, motion and rotation are not saved.
        tag.m_128359_("UUID", uuid.toString());
        if (caps != null) {
            CompoundTag forgeCaps = new CompoundTag();
            for (Map.Entry<ResourceLocation, ICapabilityProvider> c : caps.entrySet()) {
                if (c.getValue() instanceof INBTSerializable s) forgeCaps.m_128365_(c.getKey().toString(), s.serializeNBT());
            }
            tag.m_128365_("ForgeCaps", forgeCaps);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        return tag;
    }

    /** load: the reverse of m_20240_. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128425_("UUID", 8)) uuid = UUID.fromString(tag.m_128461_("UUID"));
        if (caps != null && tag.m_128425_("ForgeCaps", 10)) {
            CompoundTag forgeCaps = tag.m_128469_("ForgeCaps");
            for (Map.Entry<ResourceLocation, ICapabilityProvider> c : caps.entrySet()) {
                String key = c.getKey().toString();
                if (c.getValue() instanceof INBTSerializable s && forgeCaps.m_128441_(key)) s.deserializeNBT(forgeCaps.m_128423_(key));
            }
        }
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
    }

    /** Host side: the keys of the attached capabilities. */
    public List<ResourceLocation> capabilityKeys() {
        return caps == null ? List.of() : new ArrayList<>(caps.keySet());
    }
}
