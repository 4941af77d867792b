// Stand-in host (part of the stand-in for Minecraft/Forge): the Mixin platform agent of the stand-in
// host. Its only job is to tell the Mixin library the side: the host is a client (with an
// integrated server), so the "client" list of a mixin config is applied as well as "mixins".
package standin.host.mixin;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public class HostPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {

    @Override public void init() { }
    @Override public String getSideName() { return "CLIENT"; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
}
