// Stand-in for Forge's event bus (part of the stand-in host, see README): listeners by event type
// and priority; generic events match on their type argument; cancelled events skip listeners that
// don't receive cancelled ones.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> call, Object owner) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // A lambda's parameter type can't be read back, so the listener is offered every event and
        // a ClassCastException thrown by the lambda's own cast means "not this type".
        Consumer<Event> c = (Consumer<Event>) consumer;
        listeners.add(new Listener(Event.class, null, EventPriority.NORMAL, false, e -> {
            try {
                c.accept(e);
            } catch (ClassCastException cce) {
                StackTraceElement[] st = cce.getStackTrace();
                // Lambda frames are hidden from stack traces, so the cast shows up in this frame; a
                // hot cast may throw with no stack trace at all.
                String top = st.length == 0 ? EventBus.class.getName() : st[0].getClassName();
                if (!top.equals(consumer.getClass().getName()) && !top.equals(EventBus.class.getName())) throw cce;
            }
        }, consumer));
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // Annotated methods with the wrong parameter count are silently skipped here, where
            // Forge throws IllegalArgumentException.
            if (sub == null || m.getParameterCount() != 1) continue;
            if (isClass != Modifier.isStatic(m.getModifiers())) continue;
            Class<?> type = m.getParameterTypes()[0];
            Type p = m.getGenericParameterTypes()[0];
            Type generic = p instanceof ParameterizedType pt ? pt.getActualTypeArguments()[0] : null;
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            listeners.add(new Listener(type, generic, sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(receiver, e);
                } catch (java.lang.reflect.InvocationTargetException ite) {
                    Throwable t = ite.getCause();
                    if (t instanceof RuntimeException re) throw re;
                    if (t instanceof Error err) throw err;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException iae) {
                    throw new RuntimeException(iae);
                }
            }, cls));
        }
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener l : listeners) {
            if (!l.type.isInstance(event)) continue;
            if (l.generic != null && event instanceof GenericEvent<?> ge && !l.generic.equals(ge.getGenericType())) continue;
            matching.add(l);
        }
        matching.sort(Comparator.comparing(Listener::priority));
        for (Listener l : matching) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.call.accept(event);
        }
        return event.isCanceled();
    }

    /** Host side: the classes and objects registered, for the start's report. */
    public List<String> describeListeners() {
        List<String> out = new ArrayList<>();
        for (Listener l : listeners) {
            String owner = l.owner instanceof Class<?> c ? c.getSimpleName() : "lambda";
            out.add(owner + " <- " + l.type.getSimpleName());
        }
        return out;
    }
}
