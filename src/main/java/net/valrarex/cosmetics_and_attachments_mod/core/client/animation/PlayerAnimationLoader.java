/*
 * Finds player animations in client JSON resources by name, parses them into
 * PlayerAnimationDefinitions and caches the results. get normalizes the name and checks the cache;
 * on a miss, load locates a resource through findResource and builds a definition through
 * parseDefinition. A file may hold a top-level "animations" object of several clips or be a single
 * animation object. Only successful loads are cached, and clearCache forces the next get to read
 * resources again.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

public final class PlayerAnimationLoader {
    private PlayerAnimationLoader() {
    }

    /**
     * Keyed by the trimmed, lowercased name from clean. It holds only present Optionals, and the
     * concurrent map allows lookups from several threads.
     */
    private static final Map<String, Optional<PlayerAnimationDefinition>> CACHE = new ConcurrentHashMap<>();

    public static Optional<PlayerAnimationDefinition> get(String animationName) {
        String cleanName = clean(animationName);
        if (cleanName.isEmpty()) {
            return Optional.empty();
        }

        Optional<PlayerAnimationDefinition> cached = CACHE.get(cleanName);
        // A null result means no entry, since the map never stores null.
        if (cached != null) {
            return cached;
        }

        Optional<PlayerAnimationDefinition> loaded = load(cleanName);
        // Failures are not cached, so a missing name is searched again on every call and can be
        // found once the resource exists.
        if (loaded.isPresent()) {
            CACHE.put(cleanName, loaded);
        }
        return loaded;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static Optional<PlayerAnimationDefinition> load(String animationName) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return Optional.empty();
        }

        ResourceManager manager = minecraft.m_91098_();
        if (manager == null) {
            return Optional.empty();
        }

        LocatedResource located = findResource(manager, animationName);
        if (located == null) {
            return Optional.empty();
        }

        // try-with-resources closes the reader. Any exception, whether I/O, malformed JSON or
        // parsing, ends in an empty result instead of propagating.
        try (InputStreamReader reader = new InputStreamReader(located.resource.m_215507_(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A top-level array or primitive cannot be an animation.
            if (!root.isJsonObject()) {
                return Optional.empty();
            }

            PlayerAnimationDefinition definition = parseDefinition(located.id, animationName, root.getAsJsonObject());
            // A clip with no recognized bones counts as not found.
            if (definition == null || definition.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(definition);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private record LocatedResource(ResourceLocation id, Resource resource) {
    }

    /**
     * With a namespace, tries each candidate path in that namespace in order and returns the first
     * that exists. Without one, it lists each candidate's top folder across all namespaces,
     * looking for that exact path. It then falls back to any file under "animations" with the same
     * file name. A null result means nothing matched.
     */
    private static LocatedResource findResource(ResourceManager manager, String animationName) {
        String namespace = null;
        String path = animationName;

        int colon = animationName.indexOf(':');
        // The test is colon > 0, so a leading colon stays part of the path instead of giving an
        // empty namespace.
        if (colon > 0) {
            namespace = animationName.substring(0, colon);
            path = animationName.substring(colon + 1);
        }

        path = path.toLowerCase(Locale.ROOT);

        if (namespace != null) {
            for (String candidatePath : candidatePaths(path)) {
                ResourceLocation id = id(namespace, candidatePath);
                // id can return null for invalid characters, and that candidate is then treated as
                // absent.
                Optional<Resource> resource = id == null ? Optional.empty() : manager.m_213713_(id);
                if (resource.isPresent()) {
                    return new LocatedResource(id, resource.get());
                }
            }
            return null;
        }

        // Without a namespace, search every namespace for a matching path, then fall back to the file name alone.
        String wantedFile = fileName(path);
        for (String candidatePath : candidatePaths(path)) {
            String root = rootFolder(candidatePath);
            // Paths without a folder, such as the bare "wave.json", have no root to list, so only
            // the prefixed candidates are searched this way.
            if (root.isEmpty()) {
                continue;
            }

            Map<ResourceLocation, Resource> resources = manager.m_214159_(root, resourceId ->
                    resourceId.m_135815_().equals(candidatePath)
            );
            if (!resources.isEmpty()) {
                // When several namespaces hold the same path, the first entry of the returned map
                // wins.
                var first = resources.entrySet().iterator().next();
                return new LocatedResource(first.getKey(), first.getValue());
            }
        }

        // Matches the file name at any depth under "animations" in any namespace. For example,
        // "emotes/wave" has wantedFile "wave.json" and finds "animations/player/wave.json".
        Map<ResourceLocation, Resource> resources = manager.m_214159_("animations", resourceId ->
                resourceId.m_135815_().endsWith("/" + wantedFile) || resourceId.m_135815_().equals("animations/" + wantedFile)
        );
        if (!resources.isEmpty()) {
            var first = resources.entrySet().iterator().next();
            return new LocatedResource(first.getKey(), first.getValue());
        }

        return null;
    }

    /** Null when the namespace or path holds a character a resource id does not allow. */
    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.m_135820_(namespace + ":" + path);
    }

    /**
     * Lists the search order. For example, "wave" gives "wave.json", "animations/wave.json",
     * "player_animations/wave.json" and "animations/player/wave.json", then the same four ending
     * in ".animation.json". That makes at most eight candidates, with duplicates dropped.
     */
    private static List<String> candidatePaths(String path) {
        String cleanPath = path.startsWith("/") ? path.substring(1) : path;
        String jsonPath = cleanPath.endsWith(".json") ? cleanPath : cleanPath + ".json";

        List<String> paths = new ArrayList<>();
        addPathCandidates(paths, jsonPath);
        if (!jsonPath.endsWith(".animation.json")) {
            // Swaps the ".json" suffix, so "wave.json" becomes "wave.animation.json".
            String animationJsonPath = jsonPath.substring(0, jsonPath.length() - ".json".length()) + ".animation.json";
            addPathCandidates(paths, animationJsonPath);
        }
        return paths;
    }

    private static void addPathCandidates(List<String> paths, String jsonPath) {
        addUnique(paths, jsonPath);
        // A prefix the path already starts with is not added again.
        if (!jsonPath.startsWith("animations/")) {
            addUnique(paths, "animations/" + jsonPath);
        }
        if (!jsonPath.startsWith("player_animations/")) {
            addUnique(paths, "player_animations/" + jsonPath);
        }
        if (!jsonPath.startsWith("animations/player/")) {
            addUnique(paths, "animations/player/" + jsonPath);
        }
    }

    private static void addUnique(List<String> paths, String path) {
        if (!paths.contains(path)) {
            paths.add(path);
        }
    }

    /**
     * Returns the text before the first slash: "animations/player/wave.json" gives "animations",
     * and a path without a slash gives "".
     */
    private static String rootFolder(String path) {
        int slash = path.indexOf('/');
        if (slash < 0) {
            return "";
        }
        return path.substring(0, slash);
    }

    /**
     * Appends ".json" if it is missing and keeps the part after the last slash, so "emotes/wave"
     * gives "wave.json".
     */
    private static String fileName(String path) {
        String jsonPath = path.endsWith(".json") ? path : path + ".json";
        int slash = jsonPath.lastIndexOf('/');
        if (slash < 0) {
            return jsonPath;
        }
        return jsonPath.substring(slash + 1);
    }

    /**
     * If the root has an "animations" object, one entry is selected and its key becomes the name.
     * Otherwise the root itself is the animation and the requested name is used. The length
     * defaults to 1.0 s when "animation_length" is missing or not a number. Bones that
     * PlayerAnimationPart.fromBoneName does not recognize, or that have no usable channel, are
     * dropped.
     */
    private static PlayerAnimationDefinition parseDefinition(
            ResourceLocation resourceId,
            String requestedName,
            JsonObject root
    ) {
        JsonObject animationObject = root;
        String definitionName = requestedName;

        if (root.has("animations") && root.get("animations").isJsonObject()) {
            JsonObject animations = root.getAsJsonObject("animations");
            Map.Entry<String, JsonElement> selected = selectAnimationObject(animations, requestedName, resourceId);
            if (selected == null || !selected.getValue().isJsonObject()) {
                return null;
            }
            definitionName = selected.getKey();
            animationObject = selected.getValue().getAsJsonObject();
        }

        float length = getFloat(animationObject, "animation_length", 1.0F);
        PlayerAnimationLoopType loopType = parseLoopType(animationObject);

        JsonObject bonesObject;
        if (animationObject.has("bones") && animationObject.get("bones").isJsonObject()) {
            bonesObject = animationObject.getAsJsonObject("bones");
        } else {
            // Without a "bones" object, every key of the animation object is tried as a bone. Keys
            // such as "loop" or "animation_length" are skipped because their values are not
            // objects.
            bonesObject = animationObject;
        }

        Map<PlayerAnimationPart, PlayerAnimationDefinition.BoneAnimation> bones =
                new EnumMap<>(PlayerAnimationPart.class);
        for (Map.Entry<String, JsonElement> entry : bonesObject.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            PlayerAnimationPart part = PlayerAnimationPart.fromBoneName(entry.getKey());
            if (part == null) {
                continue;
            }
            PlayerAnimationDefinition.BoneAnimation bone = parseBone(entry.getValue().getAsJsonObject());
            if (bone != null) {
                bones.put(part, bone);
            }
        }

        return new PlayerAnimationDefinition(definitionName, length, loopType, bones);
    }

    private static Map.Entry<String, JsonElement> selectAnimationObject(
            JsonObject animations,
            String requestedName,
            ResourceLocation resourceId
    ) {
        // Builds key candidates from the requested name. For example, "mymod:emotes/wave" gives
        // cleanPath "emotes.wave" and last "wave". The candidates are then the full name,
        // "emotes.wave", "wave", "animation.emotes.wave", "animation.wave" and one built from the
        // resource id, tried in that order.
        String cleanPath = requestedName;
        int colon = cleanPath.indexOf(':');
        if (colon >= 0) {
            cleanPath = cleanPath.substring(colon + 1);
        }
        cleanPath = cleanPath.replace(".json", "").replace('/', '.');
        String last = cleanPath;
        int dot = last.lastIndexOf('.');
        if (dot >= 0) {
            last = last.substring(dot + 1);
        }

        List<String> candidates = List.of(
                requestedName,
                cleanPath,
                last,
                "animation." + cleanPath,
                "animation." + last,
                "animation." + resourceId.m_135827_() + "." + cleanPath
        );

        for (String candidate : candidates) {
            if (animations.has(candidate)) {
                return Map.entry(candidate, animations.get(candidate));
            }
        }

        // No name matched: use the first animation in the file.
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            // Falls back to the first entry in file order, since Gson's JsonObject keeps insertion
            // order.
            return entry;
        }
        return null;
    }

    /**
     * A JSON boolean maps true to LOOP and false to PLAY_ONCE. Other primitives go through
     * fromJsonValue as text, so the number 1 becomes "1" and then PLAY_ONCE. A missing or
     * non-primitive value gives PLAY_ONCE.
     */
    private static PlayerAnimationLoopType parseLoopType(JsonObject object) {
        if (!object.has("loop")) {
            return PlayerAnimationLoopType.PLAY_ONCE;
        }

        JsonElement loop = object.get("loop");
        if (loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean()) {
            return loop.getAsBoolean() ? PlayerAnimationLoopType.LOOP : PlayerAnimationLoopType.PLAY_ONCE;
        }
        if (loop.isJsonPrimitive()) {
            return PlayerAnimationLoopType.fromJsonValue(loop.getAsString());
        }
        return PlayerAnimationLoopType.PLAY_ONCE;
    }

    private static PlayerAnimationDefinition.BoneAnimation parseBone(JsonObject boneObject) {
        List<PlayerAnimationDefinition.Keyframe> rotation =
                parseChannel(getChannel(boneObject, "rotation"));
        // Position is read from the first key present among "position", "translation" and "pos".
        List<PlayerAnimationDefinition.Keyframe> position =
                parseChannel(getChannel(boneObject, "position", "translation", "pos"));

        // A bone with neither channel returns null so parseDefinition leaves it out.
        if (rotation.isEmpty() && position.isEmpty()) {
            return null;
        }
        return new PlayerAnimationDefinition.BoneAnimation(rotation, position);
    }

    private static JsonElement getChannel(JsonObject object, String... names) {
        for (String name : names) {
            if (object.has(name)) {
                return object.get(name);
            }
        }
        return null;
    }

    /**
     * Accepts three forms. An array is one frame at time 0 with linear easing, and an object with
     * vector keys is one frame at time 0 with its own easing. Otherwise the object maps timestamps
     * to values. For example, {"0": [0,0,0], "0.5": {"post": [90,0,0], "easing": "easeOut"}} gives
     * two frames, the second eased out.
     */
    private static List<PlayerAnimationDefinition.Keyframe> parseChannel(JsonElement element) {
        List<PlayerAnimationDefinition.Keyframe> keyframes = new ArrayList<>();
        // A missing or JSON-null channel yields an empty list, which counts as no channel.
        if (element == null || element.isJsonNull()) {
            return keyframes;
        }

        if (element.isJsonArray()) {
            keyframes.add(new PlayerAnimationDefinition.Keyframe(0.0F, readVector(element), "linear"));
            return keyframes;
        }

        if (!element.isJsonObject()) {
            return keyframes;
        }

        JsonObject object = element.getAsJsonObject();
        if (looksLikeSingleVectorFrame(object)) {
            keyframes.add(new PlayerAnimationDefinition.Keyframe(0.0F, readVector(object), readEasing(object)));
            return keyframes;
        }

        // Keys are timestamps in seconds; non-numeric keys are skipped.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            float time;
            try {
                time = Float.parseFloat(entry.getKey());
            } catch (NumberFormatException ignored) {
                continue;
            }

            Vector3f vector = readVector(entry.getValue());
            String easing = entry.getValue().isJsonObject() ? readEasing(entry.getValue().getAsJsonObject()) : "linear";
            keyframes.add(new PlayerAnimationDefinition.Keyframe(time, vector, easing));
        }

        // sample needs ascending times, and JSON keys may come in any order. List.sort is stable,
        // so frames with the same time keep their file order.
        keyframes.sort(Comparator.comparing(PlayerAnimationDefinition.Keyframe::timeSeconds));
        return keyframes;
    }

    /**
     * Any of these keys marks the object as a single frame rather than a timestamp map.
     */
    private static boolean looksLikeSingleVectorFrame(JsonObject object) {
        return object.has("vector") || object.has("post") || object.has("pre")
                || object.has("x") || object.has("y") || object.has("z");
    }

    private static Vector3f readVector(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new Vector3f();
        }
        if (element.isJsonArray()) {
            return readVectorArray(element.getAsJsonArray());
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Precedence is "post", then "vector", then "pre", and each value is read recursively,
            // so it may be an array or an object.
            if (object.has("post")) {
                return readVector(object.get("post"));
            }
            if (object.has("vector")) {
                return readVector(object.get("vector"));
            }
            if (object.has("pre")) {
                return readVector(object.get("pre"));
            }
            // Missing components default to 0.
            float x = getFloat(object, "x", 0.0F);
            float y = getFloat(object, "y", 0.0F);
            float z = getFloat(object, "z", 0.0F);
            return new Vector3f(x, y, z);
        }
        return new Vector3f();
    }

    private static Vector3f readVectorArray(JsonArray array) {
        // Short arrays are padded with 0, extra elements are ignored, and non-numeric elements
        // read as 0.
        float x = array.size() > 0 ? readPrimitiveFloat(array.get(0), 0.0F) : 0.0F;
        float y = array.size() > 1 ? readPrimitiveFloat(array.get(1), 0.0F) : 0.0F;
        float z = array.size() > 2 ? readPrimitiveFloat(array.get(2), 0.0F) : 0.0F;
        return new Vector3f(x, y, z);
    }

    /**
     * "easing" takes precedence over "lerp_mode". The default "linear" has no case in
     * EaseFunctions, so it falls through to the linear default there.
     */
    private static String readEasing(JsonObject object) {
        if (object == null) {
            return "linear";
        }
        if (object.has("easing") && object.get("easing").isJsonPrimitive()) {
            return object.get("easing").getAsString();
        }
        if (object.has("lerp_mode") && object.get("lerp_mode").isJsonPrimitive()) {
            return object.get("lerp_mode").getAsString();
        }
        return "linear";
    }

    private static float readPrimitiveFloat(JsonElement element, float fallback) {
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            // A non-numeric string makes getAsFloat throw, and the catch turns that into the
            // fallback.
            return element.getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return readPrimitiveFloat(object.get(key), fallback);
    }

    private static String clean(String animationName) {
        if (animationName == null) {
            return "";
        }
        // Doubles as the cache key, so "Wave" and " wave " share one entry.
        return animationName.trim().toLowerCase(Locale.ROOT);
    }
}
