// Stand-in for Minecraft's ResourceManager (part of the stand-in host, see README): serves
// assets/<namespace>/<path> from the class path, as a resource pack would.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    /** getResource. */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = ClassLoader.getSystemResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /** listResources: every file under assets/<any namespace>/<folder> whose id passes the filter. */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            Enumeration<URL> roots = ClassLoader.getSystemClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Roots that are not plain folders, such as assets inside a jar, are skipped, so
                // this stub lists only files on disk, while m_213713_ can still open a jar's
                // asset; Minecraft's manager lists resources from every pack, zipped or not.
                if (!"file".equals(root.getProtocol())) continue;
                Path assets = Paths.get(root.toURI());
                try (Stream<Path> files = Files.walk(assets)) {
                    files.filter(Files::isRegularFile).forEach(f -> {
                        Path rel = assets.relativize(f);
                        if (rel.getNameCount() < 2) return;
                        String ns = rel.getName(0).toString();
                        String path = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
                        if (!path.startsWith(folder + "/")) return;
                        ResourceLocation id = ResourceLocation.m_135820_(ns + ":" + path);
                        if (id == null || !filter.test(id)) return;
                        try {
                            out.put(id, new Resource(f.toUri().toURL()));
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
