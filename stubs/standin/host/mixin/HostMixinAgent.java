// Stand-in host (part of the stand-in for Minecraft/Forge): the java agent that boots the real Mixin
// library before the game's classes load, as Forge does. It reads the mixin config names from the
// "MixinConfigs" attribute of every META-INF/MANIFEST.MF, and passes each class the system class
// loader defines through the Mixin transformer.
package standin.host.mixin;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class HostMixinAgent {

    /**
     * Every error Mixin threw while transforming a class. Such a class is defined with a static
     * initializer that throws (see poison), so its first use fails with that error as the message,
     * as the game would crash in production, instead of running without its mixins.
     */
    public static final List<Throwable> FAILURES = Collections.synchronizedList(new ArrayList<>());

    /** The mixin configs found in the manifests and handed to Mixin. */
    public static final List<String> CONFIGS = new ArrayList<>();

    /** Classes never passed to Mixin: the JDK, the libraries and this agent. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/asm/", "com/google/common/", "com/google/gson/",
        "org/joml/", "io/netty/", "org/apache/logging/", "org/junit/", "org/opentest4j/",
        "org/apiguardian/", "org/apache/maven/", "standin/host/mixin/"
    };

    private static volatile boolean active;

    private HostMixinAgent() { }

    /** True once premain has booted Mixin and the transformer is installed. */
    public static boolean isActive() {
        return active;
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        for (String config : findConfigs()) {
            CONFIGS.add(config);
            Mixins.addConfiguration(config);
        }
        if (CONFIGS.isEmpty()) {
            System.err.println("[StandInHost mixin] WARNING: no META-INF/MANIFEST.MF on the classpath names"
                + " any MixinConfigs: no mixin will be applied");
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = HostMixinService.transformer;
        if (transformer == null) {
            throw new IllegalStateException("Mixin did not offer a transformer to " + HostMixinService.class.getName()
                + " (is META-INF/services/org.spongepowered.asm.service.IMixinService on the classpath?)");
        }
        // Synthetic classes that Mixin makes (a mixin's @Unique inner classes) have no class file, so
        // the agent defines them in the system loader itself; java.lang is opened to it for that.
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
            Map.of("java.lang", Set.of(HostMixinAgent.class.getModule())), Set.of(), Map.of());
        DEFINE_CLASS = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        DEFINE_CLASS.setAccessible(true);
        inst.addTransformer(new Transformer(transformer));
        active = true;
    }

    /** The names in the "MixinConfigs" attribute (comma separated) of every manifest on the classpath. */
    static Set<String> findConfigs() throws Exception {
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> manifests = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (value == null) continue;
                for (String name : value.split(",")) {
                    if (!name.isBlank()) names.add(name.trim());
                }
            }
        }
        return names;
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        Transformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            // Only classes the system class loader defines pass through Mixin, where Forge runs
            // the game and mod classes through its own transforming class loader.
            if (internalName == null || redefined != null || loader != ClassLoader.getSystemClassLoader()) {
                return null;
            }
            for (String prefix : SKIPPED) {
                if (internalName.startsWith(prefix)) return null;
            }
            String name = internalName.replace('/', '.');
            HostMixinService.LOADED.add(name);
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                if (out == bytes) return null;
                defineSynthetics(loader, internalName, out);
                return out;
            } catch (Throwable t) {
                FAILURES.add(t);
                System.err.println("[StandInHost mixin] FAILED to apply mixins to " + name
                    + " (its first use will throw): " + t);
                t.printStackTrace();
                return poison(bytes, "Mixin failed on " + name + ": " + rootCause(t));
            }
        }
    }

    private static Method DEFINE_CLASS;

    /** Defines each inner class of a transformed class that Mixin generated and no class file holds. */
    static void defineSynthetics(ClassLoader loader, String internalName, byte[] transformed) throws Exception {
        Set<String> referenced = new LinkedHashSet<>();
        new ClassReader(transformed).accept(new org.objectweb.asm.commons.ClassRemapper(new ClassNode(),
            new org.objectweb.asm.commons.Remapper() {
                @Override
                public String map(String name) {
                    referenced.add(name);
                    return name;
                }
            }), 0);
        // The generated classes are defined as soon as their outer class is transformed, where
        // Forge's class loader asks Mixin for them only when they are first loaded.
        for (String inner : referenced) {
            if (!inner.startsWith(internalName + "$") || loader.getResource(inner + ".class") != null) continue;
            String dotted = inner.replace('/', '.');
            try {
                Class.forName(dotted, false, loader);
                continue;
            } catch (ClassNotFoundException notYetDefined) {
                // generated below
            }
            byte[] generated = HostMixinService.transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), dotted);
            if (generated != null) DEFINE_CLASS.invoke(loader, dotted, generated, 0, generated.length);
        }
    }

    /** The class as it was, but with a static initializer that only throws an Error with this message. */
    static byte[] poison(byte[] bytes, String message) {
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            MethodNode clinit = null;
            for (MethodNode method : node.methods) {
                if (method.name.equals("<clinit>")) clinit = method;
            }
            if (clinit == null) {
                clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
                node.methods.add(clinit);
            }
            clinit.tryCatchBlocks.clear();
            clinit.localVariables = null;
            clinit.visibleLocalVariableAnnotations = null;
            clinit.invisibleLocalVariableAnnotations = null;
            InsnList code = new InsnList();
            code.add(new TypeInsnNode(Opcodes.NEW, "java/lang/Error"));
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(message));
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/Error", "<init>", "(Ljava/lang/String;)V", false));
            code.add(new InsnNode(Opcodes.ATHROW));
            clinit.instructions = code;
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private static String rootCause(Throwable t) {
        StringBuilder text = new StringBuilder(String.valueOf(t));
        for (Throwable cause = t.getCause(); cause != null && cause != t; t = cause, cause = cause.getCause()) {
            text.append(" <- ").append(cause);
        }
        return text.toString();
    }
}
