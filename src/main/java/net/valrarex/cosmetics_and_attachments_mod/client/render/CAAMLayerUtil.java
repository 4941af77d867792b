package net.valrarex.cosmetics_and_attachments_mod.client.render;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

/**
 * Small reflective helper so this jar runs across mappings/toolchains where
 * PlayerRenderer layer registration method naming differs.
 *
 * Tries, in order:
 *  1) pr.m_115326_ directly
 *  2) a public method with exactly 1 arg (RenderLayer subtype) returning void/boolean named "addLayer" or "m_115326_"
 *  3) the first public method with exactly 1 arg (RenderLayer subtype) returning void/boolean
 */
public final class CAAMLayerUtil {
    private CAAMLayerUtil() {}

    /**
     * Never throws: every failure is caught, and in the worst case the layer is simply not added.
     */
    public static void addLayerCompat(PlayerRenderer pr, RenderLayer layer) {
        try {
            // Try the strongly-typed route first
            pr.m_115326_(layer);
            return;
        } catch (Throwable ignored) {
            // fall through to reflection
        }

        try {
            Method best = null;

            for (Method m : pr.getClass().getMethods()) {
                if (m.getParameterCount() != 1) continue;

                Class<?> paramType = m.getParameterTypes()[0];
                if (!RenderLayer.class.isAssignableFrom(paramType)) continue;

                // Only methods returning void/boolean
                Class<?> rt = m.getReturnType();
                if (rt != void.class && rt != boolean.class) continue;

                // Prefer the known names, otherwise keep the first candidate
                if ("addLayer".equals(m.getName()) || "m_115326_".equals(m.getName())) {
                    best = m;
                    break;
                }

                if (best == null) best = m;
            }

            if (best == null) {
                throw new NoSuchMethodException("No compatible addLayer/m_115326_ found on PlayerRenderer");
            }

            best.setAccessible(true);
            best.invoke(pr, layer);
        } catch (Throwable t) {
            // Don't crash the client over layer registration.
            // This is best-effort: visibility breaks, but the game keeps running.
            t.printStackTrace();
        }
    }
}
