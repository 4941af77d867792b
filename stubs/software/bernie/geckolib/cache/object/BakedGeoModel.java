// Stand-in for GeckoLib 4's BakedGeoModel (part of the stand-in host, see README).
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public List<GeoBone> getBones() { return topLevelBones; }
}
