/*
 * Keeps a per-thread stack of body hide masks, each optionally bound to a model object. Render
 * code pushes a mask before drawing and asks which mask applies to a given model. Pushes and pops
 * must be paired, and only the top entry is consulted.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

/**
 * Per-model body hide context.
 */
public final class CAAMRenderHideContext {
    private CAAMRenderHideContext() {}

    private static final ThreadLocal<Deque<Entry>> BODY_HIDE_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    public static void pushBodyMask(int mask, Object targetModel) {
        // Clamps negatives to 0 and keeps only vanilla body bits; for example, -1 becomes 0.
        mask = Math.max(0, mask) & PlayerVisuals.HIDE_ALL_VANILLA;
        BODY_HIDE_STACK.get().addLast(new Entry(mask, targetModel));
    }

    public static void popBodyMask() {
        Deque<Entry> stack = BODY_HIDE_STACK.get();
        if (!stack.isEmpty()) stack.removeLast();
        // Drops the thread's deque once empty; the next get creates a fresh one.
        if (stack.isEmpty()) BODY_HIDE_STACK.remove();
    }

    public static int currentBodyMaskForModel(Object model) {
        Deque<Entry> stack = BODY_HIDE_STACK.get();
        if (stack.isEmpty()) return 0;
        Entry entry = stack.peekLast();
        if (entry == null) return 0;
        // A null target applies to any model. Otherwise only the identical instance gets the mask,
        // and outer entries are not consulted when the top entry targets another model.
        if (entry.targetModel != null && entry.targetModel != model) return 0;
        return entry.bodyMask;
    }

    private static final class Entry {
        private final int bodyMask;
        private final Object targetModel;

        private Entry(int bodyMask, Object targetModel) {
            this.bodyMask = bodyMask;
            this.targetModel = targetModel;
        }
    }
}
