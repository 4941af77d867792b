package net.valrarex.cosmetics_and_attachments_mod;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * What an addon mod brings for bone-mounted attachments: a GeckoLib dummy entity, an entity type per
 * model (assets/caamtest/geo/NAME.geo.json) and the GeckoLib renderer it registers for it.
 */
final class GeoDummies {
    private GeoDummies() {}

    /**
     * A GeckoLib entity with one animatable cache per instance, enough for the GeckoLib renderer
     * to draw it.
     */
    static final class Dummy extends Mob implements GeoEntity {
        private final AnimatableInstanceCache cache = new AnimatableInstanceCache();

        Dummy(EntityType<Dummy> type, Level level) { super(type, level); }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    }

    static final class Model extends GeoModel<Dummy> {
        private final String name;

        Model(String name) { this.name = name; }

        @Override
        public ResourceLocation getModelResource(Dummy d) { return new ResourceLocation("caamtest", "geo/" + name + ".geo.json"); }

        @Override
        public ResourceLocation getTextureResource(Dummy d) { return new ResourceLocation("caamtest", "textures/" + name + ".png"); }
    }

    private static final Map<String, EntityType<Dummy>> TYPES = new ConcurrentHashMap<>();

    /** The dummy type drawing that model, registered with its renderer the first time. */
    static EntityType<Dummy> type(String model) {
        // The renderer is registered inside computeIfAbsent, so each model gets one type and one
        // registration however often it is asked for.
        return TYPES.computeIfAbsent(model, m -> {
            EntityType<Dummy> type = new EntityType<>("caamtest:" + m, Dummy::new);
            TestHost.host().registerEntityRenderer(type, ctx -> new GeoEntityRenderer<>(ctx, new Model(m)));
            return type;
        });
    }

    /** The vertices a bone or part drew, with a render type naming that text. */
    static List<BufferBuilder.Vertex> drawn(List<BufferBuilder.Vertex> frame, String part, String renderType) {
        return frame.stream().filter(v -> v.part().equals(part) && v.renderType().contains(renderType)).toList();
    }

    /**
     * Both take the bounds layout {min x, y, z, max x, y, z}.
     */
    static float[] size(float[] box) { return new float[] { box[3] - box[0], box[4] - box[1], box[5] - box[2] }; }

    static float[] center(float[] box) { return new float[] { (box[0] + box[3]) / 2, (box[1] + box[4]) / 2, (box[2] + box[5]) / 2 }; }
}
