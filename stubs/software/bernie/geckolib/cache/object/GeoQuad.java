// Stand-in for GeckoLib 4's GeoQuad (part of the stand-in host, see README): one face of a baked
// cube, its four vertices.
package software.bernie.geckolib.cache.object;

public record GeoQuad(GeoVertex[] vertices) {}
