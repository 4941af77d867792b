// Stand-in for Forge's CapabilityManager (part of the stand-in host, see README): one Capability
// per type name, registered by RegisterCapabilitiesEvent.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPS = new ConcurrentHashMap<>();

    private CapabilityManager() {}

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return (Capability<T>) CAPS.computeIfAbsent(token.typeName(), Capability::new);
    }

    static void register(Class<?> type) {
        CAPS.computeIfAbsent(type.getName(), Capability::new).registered = true;
    }
}
