/*
 * Invokes client-side packet handlers by reflection, so the handler class named in HANDLERS is
 * loaded only on the first dispatch. Each public method finds a handler by name and by the
 * message's class, caches the class and the Method in AtomicReferences, and invokes it with a null
 * receiver. Lookup and invocation failures reach the caller as exceptions.
 */
package net.valrarex.cosmetics_and_attachments_mod.net;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reflection bridge that looks up the client packet handlers lazily by name.
 */
public final class ClientDispatch {
    private ClientDispatch() {}

    private static final String HANDLERS = "net.valrarex.cosmetics_and_attachments_mod.client.net.CAAMClientPacketHandlers";

    private static final AtomicReference<Class<?>> CLS = new AtomicReference<>();
    private static final AtomicReference<Method> VIS = new AtomicReference<>();
    private static final AtomicReference<Method> ATT = new AtomicReference<>();
    private static final AtomicReference<Method> DUR = new AtomicReference<>();

    /**
     * Callers racing on the first use may each load the class, but compareAndSet keeps the first
     * stored value and every caller returns that one.
     */
    private static Class<?> cls() throws Exception {
        Class<?> c = CLS.get();
        if (c != null) return c;
        c = Class.forName(HANDLERS);
        CLS.compareAndSet(null, c);
        return CLS.get();
    }

    /**
     * msgType must be the exact parameter type of a public one-argument handler, and that handler
     * must be static because it is invoked with a null target.
     */
    public static void visuals(Object msg, Class<?> msgType) throws Exception {
        Method m = VIS.get();
        if (m == null) {
            m = cls().getMethod("handlePlayerVisualsSync", msgType);
            VIS.compareAndSet(null, m);
            m = VIS.get();
        }
        m.invoke(null, msg);
    }

    public static void attachmentAnim(Object msg, Class<?> msgType) throws Exception {
        Method m = ATT.get();
        if (m == null) {
            m = cls().getMethod("handleAttachmentAnim", msgType);
            ATT.compareAndSet(null, m);
            m = ATT.get();
        }
        m.invoke(null, msg);
    }

    public static void animDuration(Object msg, Class<?> msgType) throws Exception {
        Method m = DUR.get();
        if (m == null) {
            m = cls().getMethod("handleAnimDuration", msgType);
            DUR.compareAndSet(null, m);
            m = DUR.get();
        }
        m.invoke(null, msg);
    }
}
