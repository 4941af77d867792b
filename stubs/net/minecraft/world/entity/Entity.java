// Stand-in for Minecraft's Entity with Forge's capability and persistent-data additions (part of
// the stand-in host, see README).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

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

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** One game tick: the old position and rotation are kept for interpolation. */
    public void m_8119_() {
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
