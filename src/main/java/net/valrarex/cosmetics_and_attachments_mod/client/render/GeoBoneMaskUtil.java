/*
 * Temporarily limits which bones and cubes of a GeckoLib BakedGeoModel are drawn. snapshot records
 * the hidden flag of the bones and cubes reachable from the model's roots in one identity map.
 * applyMask or applyHiddenBones then rewrite those flags, and restore writes the recorded values
 * back, so callers snapshot before masking and restore after rendering. All bone and cube access
 * goes through reflection with failures swallowed, so bones or cubes without the expected
 * accessors are simply left unchanged.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public final class GeoBoneMaskUtil {

    private GeoBoneMaskUtil() {}

    public static Map<Object, Boolean> snapshot(BakedGeoModel model) {
        // Identity keys keep each bone and cube object distinct even if their classes define
        // equals, and bones and cubes share this one map.
        Map<Object, Boolean> snap = new IdentityHashMap<>();
        for (CoreGeoBone root : model.getBones()) snapRec(root, snap);
        return snap;
    }

    public static void restore(BakedGeoModel model, Map<Object, Boolean> snap) {
        // Only objects found in snap are written back, so a bone or cube that was not present at
        // snapshot time keeps whatever state masking left on it.
        for (CoreGeoBone root : model.getBones()) restoreRec(root, snap);
    }

    /**
     * Strict mask: show ONLY bones in targetNames (and their descendants). Everything else is hidden.
     */
    public static void applyMask(BakedGeoModel model, String targetNames) {
        // Each name is stored both as given and lowercased, which makes matching case-insensitive:
        // targetNames "Head, leftArm" yields {Head, head, leftArm, leftarm}, and a bone named HEAD
        // matches through its lowercased form.
        Set<String> allow = parseNameSet(targetNames);
        // If nothing is specified, do NOT mutate (prevents accidental full-body hide in unknown/empty cases).
        if (allow.isEmpty()) return;
        for (CoreGeoBone root : model.getBones()) applyMaskRec(root, allow, false);
    }

    /**
     * Hides every bone whose name matches one of hiddenBones, together with its subtree and cubes.
     */
    public static void applyHiddenBones(BakedGeoModel model, Iterable<String> hiddenBones) {
        if (hiddenBones == null) return;
        for (String name : hiddenBones) {
            if (name == null) continue;
            String t = name.trim();
            if (t.isEmpty()) continue;
            // Every root is searched once per name, so duplicate names only repeat work; this
            // method only hides and never makes a bone visible again.
            for (CoreGeoBone root : model.getBones()) hideBoneByName(root, t);
        }
    }

    /**
     * Strong invariant: if a bone is NOT in allowlist and has no allowed descendants => hide it (and its cube list).
     * A bone that is not allowlisted but has allowed descendants stays visible, but its own cubes are hidden.
     */
    private static boolean applyMaskRec(Object bone, Set<String> allow, boolean ancestorAllowed) {
        // A name that could not be read is empty, and the parsed set never holds an empty string,
        // so such a bone counts as not allowed.
        String n = name(bone);
        boolean selfAllowed = allow.contains(n) || allow.contains(n.toLowerCase(Locale.ROOT));
        boolean allowedNow = ancestorAllowed || selfAllowed;

        Object kids = children(bone);

        // Once a bone is allowed, its whole subtree is shown with ancestorAllowed true, whatever
        // the children's own names are.
        if (allowedNow) {
            setHidden(bone, false);
            setBoneCubesHidden(bone, false);
            if (kids instanceof Iterable<?> it) for (Object child : it) applyMaskRec(child, allow, true);
            return true;
        }

        // Children are visited before this bone decides its own state, so the result reflects
        // whether anything below is allowed. For example, with body -> arm -> hand and allow
        // {hand}, hand is shown with its cubes and returns true, then arm and body stay visible as
        // connectors with their own cubes hidden.
        boolean childHas = false;
        if (kids instanceof Iterable<?> it) {
            for (Object child : it) {
                if (applyMaskRec(child, allow, false)) childHas = true;
            }
        }

        if (childHas) {
            setHidden(bone, false);
            setBoneCubesHidden(bone, true);
            return true;
        }

        // Nothing in this subtree is allowed, so the bone and its cubes are hidden, and false
        // tells the parent not to stay visible on this bone's account.
        setHidden(bone, true);
        setBoneCubesHidden(bone, true);
        return false;
    }

    private static void hideBoneByName(Object bone, String target) {
        // If equal: hide whole subtree + their cube meshes.
        if (equalsBoneName(bone, target)) {
            // Descent stops at a match because hideRecursive already covers every descendant.
            hideRecursive(bone);
            return;
        }

        Object kids = children(bone);
        if (kids instanceof Iterable<?> it) {
            for (Object child : it) {
                hideBoneByName(child, target);
            }
        }
    }

    private static void hideRecursive(Object bone) {
        setHidden(bone, true);
        setBoneCubesHidden(bone, true);

        Object kids = children(bone);
        if (kids instanceof Iterable<?> it) {
            for (Object child : it) {
                hideRecursive(child);
            }
        }
    }

    private static boolean equalsBoneName(Object bone, String target) {
        String n = name(bone);
        if (n.equals(target)) return true;
        // case-insensitive safety
        return n.equalsIgnoreCase(target);
    }

    private static Set<String> parseNameSet(String s) {
        if (s == null) return Set.of();
        // IMPORTANT: treat literal "null" as empty.
        String t = s.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) return Set.of();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Parts are trimmed, and empty or null-text parts are dropped; " Head , ,NULL, Arm" gives
        // Head, head, Arm, arm in insertion order.
        for (String part : t.split(",")) {
            if (part == null) continue;
            String p = part.trim();
            if (p.isEmpty()) continue;
            // IMPORTANT: treat "null" as empty.
            if ("null".equalsIgnoreCase(p)) continue;
            out.add(p);
            out.add(p.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private static void snapRec(Object bone, Map<Object, Boolean> out) {
        out.put(bone, isHidden(bone));
        snapshotCubeHidden(bone, out);
        Object kids = children(bone);
        if (kids instanceof Iterable<?> it) {
            for (Object child : it) snapRec(child, out);
        }
    }

    private static void restoreRec(Object bone, Map<Object, Boolean> snap) {
        Boolean was = snap.get(bone);
        // A missing entry means snapshot never saw this bone, so its current state is kept.
        if (was != null) setHidden(bone, was);
        restoreCubeHidden(bone, snap);
        Object kids = children(bone);
        if (kids instanceof Iterable<?> it) {
            for (Object child : it) restoreRec(child, snap);
        }
    }

    private static String name(Object bone) {
        try {
            Object v = bone.getClass().getMethod("getName").invoke(bone);
            // A null result becomes the text null through String.valueOf, and any reflective
            // failure yields the empty string.
            return String.valueOf(v);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static Object children(Object bone) {
        // Bone types differ in how they expose children; try both accessors.
        try {
            // getChildren is tried only if this lookup or call throws; the raw result is returned,
            // and callers iterate it only when it is an Iterable.
            return bone.getClass().getMethod("getChildBones").invoke(bone);
        } catch (Throwable ignored) { }

        try {
            return bone.getClass().getMethod("getChildren").invoke(bone);
        } catch (Throwable ignored) { }

        return null;
    }

    private static boolean isHidden(Object bone) {
        try {
            Object v = bone.getClass().getMethod("isHidden").invoke(bone);
            return (v instanceof Boolean b) && b;
        } catch (Throwable ignored) { }
        return false;
    }

    private static void setHidden(Object bone, boolean hidden) {
        try {
            bone.getClass().getMethod("setHidden", boolean.class).invoke(bone, hidden);
        } catch (Throwable ignored) { }
    }

    private static Iterable<?> cubes(Object bone) {
        if (bone == null) return null;
        try {
            // getCubeList is tried when getCubes is missing, throws, or returns something that is
            // not Iterable.
            Method m = bone.getClass().getMethod("getCubes");
            Object v = m.invoke(bone);
            if (v instanceof Iterable<?> it) return it;
        } catch (Throwable ignored) {}
        try {
            Method m = bone.getClass().getMethod("getCubeList");
            Object v = m.invoke(bone);
            if (v instanceof Iterable<?> it) return it;
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean cubeIsHidden(Object cube) {
        if (cube == null) return false;
        try {
            Method m = cube.getClass().getMethod("isHidden");
            Object v = m.invoke(cube);
            if (v instanceof Boolean b) return b;
        } catch (Throwable ignored) {}
        try {
            // The fallback reads a field named hidden declared directly on the cube's class,
            // because getDeclaredField does not search superclasses; if setAccessible is refused,
            // false is returned.
            Field f = cube.getClass().getDeclaredField("hidden");
            f.setAccessible(true);
            Object v = f.get(cube);
            return (v instanceof Boolean b) && b;
        } catch (Throwable ignored) {}
        return false;
    }

    private static void cubeSetHidden(Object cube, boolean hidden) {
        if (cube == null) return;
        try {
            Method m = cube.getClass().getMethod("setHidden", boolean.class);
            m.invoke(cube, hidden);
            // Returning after a successful setter call keeps the field path from writing a second
            // time.
            return;
        } catch (Throwable ignored) {}
        try {
            Field f = cube.getClass().getDeclaredField("hidden");
            f.setAccessible(true);
            // The field is only written when its type is boolean or Boolean, so an unrelated field
            // named hidden is left alone.
            if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                f.set(cube, hidden);
            }
        } catch (Throwable ignored) {}
    }

    private static void setBoneCubesHidden(Object bone, boolean hidden) {
        Iterable<?> it = cubes(bone);
        if (it == null) return;
        for (Object cube : it) cubeSetHidden(cube, hidden);
    }

    private static void snapshotCubeHidden(Object bone, Map<Object, Boolean> snap) {
        Iterable<?> it = cubes(bone);
        if (it == null) return;
        for (Object cube : it) snap.put(cube, cubeIsHidden(cube));
    }

    private static void restoreCubeHidden(Object bone, Map<Object, Boolean> snap) {
        Iterable<?> it = cubes(bone);
        if (it == null) return;
        for (Object cube : it) {
            // Only cubes recorded by snapshotCubeHidden are restored; if the cube list now returns
            // different objects, none of them match.
            Boolean was = snap.get(cube);
            if (was != null) cubeSetHidden(cube, was);
        }
    }
}
