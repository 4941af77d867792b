// Stand-in for GeckoLib 4's GeoEntity (part of the stand-in host, see README): an entity GeckoLib
// animates; an animation is triggered on one of its controllers by name.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        // Only records it here; GeckoLib sends a server-side trigger to the tracking clients.
        getAnimatableInstanceCache().triggerAnimation(controllerName, animName);
    }
}
