// Stand-in for GeckoLib 4's BakedGeoModel (part of the stand-in host, see README): the top-level
// bones of a model baked from its geo.json.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public List<GeoBone> getBones() { return topLevelBones; }

    /** The bone of that name anywhere in the model. */
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone b : topLevelBones) {
            GeoBone found = find(b, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
