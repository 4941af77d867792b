// Stand-in for GeckoLib 4's GeoCube (part of the stand-in host, see README): a baked cube, as the
// quads of its six faces.
package software.bernie.geckolib.cache.object;

public record GeoCube(GeoQuad[] quads) {}
