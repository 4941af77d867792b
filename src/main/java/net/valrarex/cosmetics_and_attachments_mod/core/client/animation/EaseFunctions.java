/*
 * Maps a linear progress value onto a named easing curve, after clamping the input to [0, 1]. Name
 * matching ignores case, surrounding spaces, underscores and hyphens, so "ease_in_out" and
 * "EaseInOut" pick the same curve. Unknown, null or empty names give the clamped value unchanged,
 * which is linear.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import java.util.Locale;

import net.minecraft.util.Mth;

public final class EaseFunctions {
    private EaseFunctions() {}

    public static float apply(String easing, float value) {
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        if (easing == null || easing.isEmpty()) {
            return x;
        }

        String clean = easing.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (clean) {
            // Holds at 0 until progress reaches exactly 1, then jumps.
            case "step", "constant" -> x >= 1.0F ? 1.0F : 0.0F;
            case "easein", "easeinsine" -> 1.0F - (float) Math.cos((x * Math.PI) / 2.0D);
            case "easeout", "easeoutsine" -> (float) Math.sin((x * Math.PI) / 2.0D);
            case "easeinout", "easeinoutsine" -> -((float) Math.cos(Math.PI * x) - 1.0F) / 2.0F;
            case "easeincubic" -> x * x * x;
            case "easeoutcubic" -> 1.0F - (float) Math.pow(1.0F - x, 3.0D);
            // Each half is a cubic scaled to meet at 0.5. For example, x = 0.25 gives 4 × 0.015625
            // = 0.0625, and x = 0.75 gives 1 − 0.5³/2 = 0.9375.
            case "easeinoutcubic" -> x < 0.5F
                    ? 4.0F * x * x * x
                    : 1.0F - (float) Math.pow(-2.0F * x + 2.0F, 3.0D) / 2.0F;
            default -> x;
        };
    }

    /**
     * Evaluates 6x⁵ − 15x⁴ + 10x³ in nested form. For example, x = 0.5 gives 0.125 × (0.5 × −12 +
     * 10) = 0.5.
     */
    public static float smoothStep(float value) {
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }
}
