// Stand-in for GeckoLib 4's GeoCube (part of the stand-in host, see README): a baked cube, as the
// quads of its six faces, with its pivot (pixels) and rotation (radians).
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation) {}
