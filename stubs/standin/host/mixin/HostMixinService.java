// Stand-in host (part of the stand-in for Minecraft/Forge): the Mixin service of the stand-in host.
// It lets the real Mixin library run on a plain JVM: classes and their bytes come from the system
// class loader, and the transformer the library offers is kept for HostMixinAgent.
package standin.host.mixin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IClassTracker {

    /** The transformer the library offered (set during MixinBootstrap.init()). */
    static volatile IMixinTransformer transformer;

    /** Names (dotted) of classes that went through HostMixinAgent, and of classes Mixin forbids. */
    static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    static final Set<String> INVALID = ConcurrentHashMap.newKeySet();

    private static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    // ---- IMixinService ----

    @Override public String getName() { return "StandInHost"; }
    @Override public boolean isValid() { return true; }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
    }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }

    /** One platform agent: it gives the side ("CLIENT"), since getSideName() is final in the base class. */
    @Override public Collection<String> getPlatformAgents() { return List.of(HostPlatformAgent.class.getName()); }

    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    /**
     * Warnings and errors of the library go to stderr (the library's default logger drops everything).
     * Stack traces are printed for errors only; a warning with a throwable (e.g. the expected
     * ClassNotFoundException for an absent @Pseudo target) is printed on one line.
     */
    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name) {
            @Override public void log(Level level, String message, Object... params) {
                if (level.ordinal() <= Level.WARN.ordinal()) super.log(level, message, params);
            }
            @Override public void log(Level level, String message, Throwable t) {
                if (level.ordinal() <= Level.ERROR.ordinal()) super.log(level, message, t);
                else if (level == Level.WARN) super.log(level, "{} ({})", message, String.valueOf(t));
            }
            @Override public void catching(Level level, Throwable t) {
                log(level, "Catching " + t.getClass().getName(), t);
            }
        };
    }

    // ---- IClassProvider ----

    @Override
    @SuppressWarnings("deprecation")
    public URL[] getClassPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (IOException ignored) {
                // not a usable path
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    // ---- IClassBytecodeProvider ----

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * The runTransformers flag is ignored in this stub, so the node is always read from the
     * unchanged class-file bytes. A Forge host's service can instead return bytes that have
     * already gone through its transformers when the flag is true.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    // ---- IClassTracker ----

    @Override public void registerInvalidClass(String className) { INVALID.add(className.replace('/', '.')); }
    @Override public boolean isClassLoaded(String className) { return LOADED.contains(className.replace('/', '.')); }
    @Override public String getClassRestrictions(String className) { return ""; }
}
