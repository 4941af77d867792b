// Stand-in for Minecraft's com.mojang.math.Axis (part of the stand-in host, see README).
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis that makes JOML quaternions. */
@FunctionalInterface
public interface Axis {
    /** XP: +X axis */
    Axis f_252529_ = rad -> new Quaternionf().rotationX(rad);
    /** YP: +Y axis */
    Axis f_252436_ = rad -> new Quaternionf().rotationY(rad);
    /** ZP: +Z axis */
    Axis f_252403_ = rad -> new Quaternionf().rotationZ(rad);

    /** rotation(radians) */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees(degrees) */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
