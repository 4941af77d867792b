/*
 * Collects every ModelPart-typed field of a model into a map keyed by field name, walking from the
 * runtime class up through its superclasses. Subclasses are visited first and putIfAbsent keeps
 * the first hit, so a subclass field hides a superclass field of the same name. Fields that cannot
 * be opened or read are skipped, and null values are left out.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class VanillaPartReflect {

    private VanillaPartReflect() {}

    public static Map<String, ModelPart> scan(EntityModel<?> model) {
        Map<String, ModelPart> out = new HashMap<>();
        if (model == null) return out;

        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(model);
                    if (v instanceof ModelPart mp) {
                        out.putIfAbsent(f.getName(), mp);
                    }
                } catch (Throwable ignored) {}
            }
        }
        return out;
    }
}
