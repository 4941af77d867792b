// Stand-in for GeckoLib 4's GeoModel (part of the stand-in host, see README): a mod's model says
// where an animatable's geo.json and texture are; the model is baked from the geo.json (a
// resource, read through the client's ResourceManager) once and shared, as GeckoLib's cache does.
// Baking mirrors X, as GeckoLib does: a bone keeps the file's pivot (pixels) with X negated and its
// rotation (degrees, baked to radians) with X and Y negated; each cube's origin X becomes
// -(origin X + size X), its pivot and rotation are mirrored likewise, and it becomes six quads
// whose vertices are its corners in blocks, grown by its inflate.
package software.bernie.geckolib.model;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3f;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Bakes on first use and keeps it; GeckoLib bakes every model on resource reload and
        // throws for one it lacks.
        return BAKED.computeIfAbsent(location, GeoModel::bake);
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        Resource res = Minecraft.m_91087_().m_91098_().m_213713_(location)
                .orElseThrow(() -> new IllegalArgumentException("No geo model " + location));
        JsonObject geometry;
        try (Reader in = new InputStreamReader(res.m_215507_(), StandardCharsets.UTF_8)) {
            geometry = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Can't read geo model " + location, e);
        }
        Map<String, GeoBone> bones = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (JsonElement el : geometry.getAsJsonArray("bones")) {
            JsonObject b = el.getAsJsonObject();
            float[] pivot = vec(b, "pivot");
            GeoBone bone = new GeoBone(b.get("name").getAsString(), -pivot[0], pivot[1], pivot[2]);
            Vec3 rot = rotation(b);
            bone.setRotX((float) rot.f_82479_);
            bone.setRotY((float) rot.f_82480_);
            bone.setRotZ((float) rot.f_82481_);
            if (b.has("cubes")) {
                for (JsonElement c : b.getAsJsonArray("cubes")) bone.getCubes().add(cube(c.getAsJsonObject()));
            }
            bones.put(bone.getName(), bone);
            if (b.has("parent")) parents.put(bone.getName(), b.get("parent").getAsString());
        }
        List<GeoBone> top = new ArrayList<>();
        for (GeoBone bone : bones.values()) {
            GeoBone parent = bones.get(parents.get(bone.getName()));
            if (parent != null) parent.getChildBones().add(bone);
            else top.add(bone);
        }
        return new BakedGeoModel(top);
    }

    private static GeoCube cube(JsonObject c) {
        float[] s = vec(c, "size");
        float[] o = vec(c, "origin");
        o[0] = -(o[0] + s[0]);
        float g = c.has("inflate") ? c.get("inflate").getAsFloat() : 0.0F;
        float[] min = { (o[0] - g) / 16.0F, (o[1] - g) / 16.0F, (o[2] - g) / 16.0F };
        float[] max = { (o[0] + s[0] + g) / 16.0F, (o[1] + s[1] + g) / 16.0F, (o[2] + s[2] + g) / 16.0F };
        Vector3f[] corner = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corner[i] = new Vector3f((i & 1) == 0 ? min[0] : max[0], (i & 2) == 0 ? min[1] : max[1], (i & 4) == 0 ? min[2] : max[2]);
        }
        int[][] faces = { {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3} };
        GeoQuad[] quads = new GeoQuad[6];
        for (int f = 0; f < 6; f++) {
            GeoVertex[] v = new GeoVertex[4];
            for (int i = 0; i < 4; i++) v[i] = new GeoVertex(new Vector3f(corner[faces[f][i]]));
            quads[f] = new GeoQuad(v);
        }
        float[] pivot = vec(c, "pivot");
        return new GeoCube(quads, new Vec3(-pivot[0], pivot[1], pivot[2]), rotation(c));
    }

    /** The mirrored rotation in radians: X and Y negated. */
    private static Vec3 rotation(JsonObject o) {
        float[] r = vec(o, "rotation");
        return new Vec3(Math.toRadians(-r[0]), Math.toRadians(-r[1]), Math.toRadians(r[2]));
    }

    /** A [x, y, z] member, zero when absent. */
    private static float[] vec(JsonObject o, String key) {
        JsonArray a = o.has(key) ? o.getAsJsonArray(key) : null;
        if (a == null) return new float[3];
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }
}
