// Stand-in for GeckoLib 4's GeoVertex (part of the stand-in host, see README): a corner of a baked
// cube, its position in the model's space in blocks.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position) {}
