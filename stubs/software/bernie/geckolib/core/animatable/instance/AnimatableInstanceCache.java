// Stand-in for GeckoLib 4's AnimatableInstanceCache (part of the stand-in host, see README): the
// animation state of one animatable, here the animation each controller was last made to play.
package software.bernie.geckolib.core.animatable.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnimatableInstanceCache {
    private final Map<String, String> playing = new ConcurrentHashMap<>();

    /** Host side: a controller starts the named animation over. */
    public void triggerAnimation(String controllerName, String animName) {
        if (controllerName != null && animName != null) playing.put(controllerName, animName);
    }

    /** Host side: what a controller plays, "" when it was never triggered. */
    public String currentAnimation(String controllerName) { return playing.getOrDefault(controllerName, ""); }
}
