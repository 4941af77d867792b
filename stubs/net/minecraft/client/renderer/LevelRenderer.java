// Stand-in for Minecraft's LevelRenderer (part of the stand-in host, see README): the host has no
// lighting, so every position is fully lit.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class LevelRenderer {
    private LevelRenderer() {}

    /** getLightColor: sky and block light at full. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) { return 0xF000F0; }
}
