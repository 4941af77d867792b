// Part of the stand-in host (see README): loads the mods the way Forge does. Each mods.toml on the
// class path marks a mod root; its classes are read with ASM, the @Mod class is constructed with
// the mod's event bus, and every @Mod.EventBusSubscriber class for the client is registered on the
// bus it names.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A loaded mod: its id, its @Mod class and instance, its bus and its subscriber classes. */
    public static final class LoadedMod {
        public final String modId;
        public final EventBus modBus = new EventBus();
        public Object instance;
        public final List<Class<?>> forgeSubscribers = new ArrayList<>();
        public final List<Class<?>> modSubscribers = new ArrayList<>();

        LoadedMod(String modId) { this.modId = modId; }
    }

    private static final class Scanned {
        String className, modValue, subscriberModId = "", bus = "FORGE";
        boolean subscriber, clientDist = true;
    }

    private ModLoader() {}

    public static List<LoadedMod> loadAll() throws Exception {
        List<LoadedMod> mods = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            // Resources inside jars are skipped, so only mods in class-path directories load,
            // whereas Forge also loads mods packed as jars.
            if (!"file".equals(url.getProtocol())) continue;
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the first modId in the file is read, whereas Forge loads each [[mods]] entry of
            // a mods.toml.
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            if (!m.find()) continue;
            LoadedMod mod = new LoadedMod(m.group(1));
            ModList.get().add(mod.modId);
            Path root = Paths.get(url.toURI()).getParent().getParent();
            load(mod, scan(root));
            mods.add(mod);
        }
        return mods;
    }

    private static void load(LoadedMod mod, List<Scanned> classes) throws Exception {
        for (Scanned s : classes) {
            if (!mod.modId.equals(s.modValue)) continue;
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(mod.modBus));
            mod.instance = Class.forName(s.className).getDeclaredConstructor().newInstance();
            FMLJavaModLoadingContext.set(null);
        }
        if (mod.instance == null) throw new IllegalStateException("No @Mod(\"" + mod.modId + "\") class");
        for (Scanned s : classes) {
            if (!s.subscriber || !s.clientDist) continue;
            if (!s.subscriberModId.isEmpty() && !s.subscriberModId.equals(mod.modId)) continue;
            Class<?> c = Class.forName(s.className);
            if ("MOD".equals(s.bus)) {
                mod.modBus.register(c);
                mod.modSubscribers.add(c);
            } else {
                MinecraftForge.EVENT_BUS.register(c);
                mod.forgeSubscribers.add(c);
            }
        }
    }

    private static List<Scanned> scan(Path root) throws IOException {
        List<Scanned> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                Scanned s = read(Files.readAllBytes(p));
                if (s.modValue != null || s.subscriber) out.add(s);
            }
        }
        return out;
    }

    private static Scanned read(byte[] bytes) {
        Scanned s = new Scanned();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int v, int access, String name, String sig, String sup, String[] itf) {
                s.className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (MOD.equals(desc)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String n, Object value) { s.modValue = (String) value; }
                    };
                }
                if (!SUBSCRIBER.equals(desc)) return null;
                s.subscriber = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String n, Object value) { if ("modid".equals(n)) s.subscriberModId = (String) value; }

                    @Override
                    public void visitEnum(String n, String d, String value) { if ("bus".equals(n)) s.bus = value; }

                    @Override
                    public AnnotationVisitor visitArray(String n) {
                        if (!"value".equals(n)) return null;
                        s.clientDist = false;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n2, String d, String value) { if ("CLIENT".equals(value)) s.clientDist = true; }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return s;
    }
}
