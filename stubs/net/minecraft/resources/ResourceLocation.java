// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (part of the stand-in host, see README).
package net.minecraft.resources;

/**
 * A "namespace:path" id. Namespace chars: a-z 0-9 _ . -; path chars: the same plus '/'.
 * A missing (or empty) namespace means "minecraft".
 */
public final class ResourceLocation {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    /** Throws IllegalArgumentException when the namespace or path holds a character not allowed. */
    public ResourceLocation(String namespace, String path) {
        String ns = (namespace == null || namespace.isEmpty()) ? DEFAULT_NAMESPACE : namespace;
        if (!validNamespace(ns)) {
            // Minecraft throws its ResourceLocationException here, which is not an
            // IllegalArgumentException.
            throw new IllegalArgumentException(
                    "Non [a-z0-9_.-] character in namespace of location: " + ns + ":" + path);
        }
        if (path == null || !validPath(path)) {
            throw new IllegalArgumentException(
                    "Non [a-z0-9/._-] character in path of location: " + ns + ":" + path);
        }
        this.namespace = ns;
        this.path = path;
    }

    /** tryParse: "ns:path" or "path" (namespace minecraft); null when not a valid id. */
    public static ResourceLocation m_135820_(String text) {
        int colon = text.indexOf(':');
        String ns = colon >= 1 ? text.substring(0, colon) : DEFAULT_NAMESPACE;
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (!validNamespace(ns) || !validPath(path)) {
            return null;
        }
        return new ResourceLocation(ns, path);
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
