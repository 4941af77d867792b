// Stand-in for GeckoLib 4's GeoAnimatable (part of the stand-in host, see README): anything
// GeckoLib animates; it keeps its animation state in its instance cache.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;

public interface GeoAnimatable {
    AnimatableInstanceCache getAnimatableInstanceCache();
}
