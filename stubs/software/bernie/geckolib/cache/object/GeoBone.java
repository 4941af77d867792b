// Stand-in for GeckoLib 4's GeoBone (part of the stand-in host, see README).
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    private final String name;

    public GeoBone(String name) { this.name = name; }

    @Override
    public String getName() { return name; }
}
