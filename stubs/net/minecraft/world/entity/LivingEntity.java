// Stand-in for Minecraft's LivingEntity (part of the stand-in host, see README).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO. */
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    /** walkAnimation. */
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private boolean fallFlying;
    private int fallFlyingTicks;
    private float swimAmount, swimAmountO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** getItemBySlot, setItemSlot. */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** isBaby. */
    public boolean m_6162_() { return false; }

    /** getYHeadRot. */
    public float m_6080_() { return f_20885_; }

    /** isDeadOrDying: nothing takes damage in the host. */
    public boolean m_21224_() { return false; }

    /** getAttackAnim at a partial tick: nothing swings an arm in the host. */
    public float m_21324_(float partialTick) { return 0.0F; }

    /** isFallFlying, getFallFlyingTicks. */
    public boolean m_21255_() { return fallFlying; }

    public int m_21256_() { return fallFlyingTicks; }

    /** Host side: starts or stops gliding. */
    public void setFallFlying(boolean b) { fallFlying = b; }

    /** getSwimAmount at a partial tick. */
    public float m_20998_(float partialTick) { return swimAmountO + (swimAmount - swimAmountO) * partialTick; }

    /** isVisuallySwimming. */
    public boolean m_6067_() { return m_6069_(); }

    @Override
    public void m_8119_() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        swimAmountO = swimAmount;
        // The swim amount follows the swimming flag here, not the SWIMMING pose as in Minecraft,
        // so setting only the pose leaves it at 0.
        swimAmount = Math.max(0.0F, Math.min(1.0F, swimAmount + (m_6067_() ? 0.09F : -0.09F)));
        fallFlyingTicks = fallFlying ? fallFlyingTicks + 1 : 0;
        double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
        f_267362_.m_267566_((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4.0, 1.0), 0.4F);
        super.m_8119_();
    }
}
