package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.valrarex.cosmetics_and_attachments_mod.core.animation.HeroPlayerAnimationSystem;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;
import net.valrarex.cosmetics_and_attachments_mod.core.network.PlayerAnimationFinishedPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.PlayerAnimationSyncPacket;

import org.joml.Vector3f;

/**
 * Client-only player animation state: per entity id one current animation plus the ones still
 * fading out. Layers are keyed by the requested name, never by the name inside the JSON.
 */
@Mod.EventBusSubscriber(
        modid = "cosmetics_and_attachments_mod",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public final class ClientPlayerAnimationManager {
    /**
     * Plain HashMap keyed by entity id, so it should only be touched from the client thread.
     */
    private static final Map<Integer, EntityAnimState> STATES = new HashMap<>();

    private ClientPlayerAnimationManager() {
    }

    /**
     * The owner gets every sync twice (near and direct) and has already started its own requests
     * locally, so a start of what already plays is ignored, as is an end naming another animation.
     */
    public static void handleSync(PlayerAnimationSyncPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        int entityId = packet.getEntityId();
        String name = packet.getAnimationName();
        // The entity may not be loaded here; the state is still kept by id and only the tags are
        // skipped.
        Entity entity = minecraft.f_91073_.m_6815_(entityId);

        if (packet.isStart()) {
            if (!isPlaying(entityId, name)) {
                startLocal(entityId, name, packet.getFadeInTicks(), packet.getFadeOutTicks(), packet.getSpeed());
            }
            // Read back after the start, so a name with no definition leaves the tags cleared
            // rather than naming it.
            setClientTags(entity, isPlaying(entityId, name), name);
            return;
        }

        EntityAnimState state = STATES.get(entityId);
        // With nothing current, a named end compares against the empty string and is dropped; an
        // empty name always reaches endLocal.
        String current = state == null || state.current == null ? "" : state.current.name;
        if (!name.isEmpty() && !name.equals(current)) return;

        endLocal(entityId, name, packet.getFadeOutTicks());
        // Cleared even when endLocal found nothing to end.
        setClientTags(entity, false, "");
    }

    /**
     * True only for the current animation of that name; one that is fading out no longer counts.
     */
    public static boolean isPlaying(int entityId, String animationName) {
        EntityAnimState state = STATES.get(entityId);
        return state != null && state.current != null && state.current.name.equals(animationName);
    }

    /**
     * The current animation fades out while the new one fades in. The definition is looked up once
     * here; with none the start is refused and nothing plays.
     */
    public static void startLocal(int entityId, String animationName, int fadeInTicks, int fadeOutTicks, float speed) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || animationName == null || animationName.isEmpty()) return;

        long now = minecraft.f_91073_.m_46467_();
        // The entry is made before the lookup, so a failed start still leaves one, which the next
        // client tick removes once it is empty.
        EntityAnimState state = STATES.computeIfAbsent(entityId, ignored -> new EntityAnimState());
        // The old animation fades out before the lookup, so starting an unknown name still stops
        // what was playing. -1 keeps that layer's own fade-out.
        state.fadeOutCurrent(now, 0.0F, -1);

        Optional<PlayerAnimationDefinition> definition = PlayerAnimationLoader.get(animationName);
        if (definition.isEmpty()) return;

        state.current = new Layer(animationName, definition.get(), now, fadeInTicks, fadeOutTicks, speed);
    }

    /**
     * An empty name ends whatever is current, a name only that animation. A fade of 0 removes it
     * at once.
     */
    public static void endLocal(int entityId, String animationName, int fadeOutTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        EntityAnimState state = STATES.get(entityId);
        if (minecraft.f_91073_ == null || state == null || state.current == null) return;

        String name = animationName == null ? "" : animationName;
        if (!name.isEmpty() && !name.equals(state.current.name)) return;

        state.fadeOutCurrent(minecraft.f_91073_.m_46467_(), 0.0F, fadeOutTicks);
    }

    /**
     * Mirrors HeroPlayerAnimationSystem's server tags, which are the client's only view of the state
     * for its queries.
     */
    public static void setClientTags(Entity entity, boolean active, String animationName) {
        if (entity == null) return;

        entity.getPersistentData().m_128379_(HeroPlayerAnimationSystem.TAG_ANIMATION_ACTIVE, active);
        entity.getPersistentData().m_128359_(HeroPlayerAnimationSystem.TAG_ANIMATION_NAME, active ? animationName : "");
    }

    /**
     * Puts the animated parts back to their initial pose, so last frame's offsets don't pile up on
     * pivots vanilla setupAnim leaves alone.
     */
    public static void resetModelPivotsBeforeSetupAnim(PlayerModel<AbstractClientPlayer> model) {
        if (model == null) return;

        model.f_102808_.m_233569_();
        model.f_102809_.m_233569_();
        model.f_102810_.m_233569_();
        model.f_102811_.m_233569_();
        model.f_102812_.m_233569_();
        model.f_102813_.m_233569_();
        model.f_102814_.m_233569_();
    }

    /**
     * Adds the weighted animation pose on top of the vanilla pose. It reads the state without
     * advancing it, since it runs several times a frame.
     */
    public static void applyToModel(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == null || model == null || minecraft.f_91073_ == null) return;

        // No entry means no animation: the pose is left as setupAnim made it.
        EntityAnimState state = STATES.get(player.m_19879_());
        if (state == null) return;

        long gameTime = minecraft.f_91073_.m_46467_();
        // A fresh accumulator per call: get() averages the sums in place.
        PoseAccumulator accumulator = new PoseAccumulator();
        for (Layer layer : state.layers()) {
            float age = layer.age(gameTime, partialTick);
            float weight = layer.weight(age);
            if (weight > 0.0F) {
                layer.definition.sample(layer.seconds(age), accumulator, weight);
            }
        }

        // BODY_ROOT has no part on the vanilla model and is left out.
        addPose(accumulator, PlayerAnimationPart.HEAD, model.f_102808_);
        addPose(accumulator, PlayerAnimationPart.TORSO, model.f_102810_);
        addPose(accumulator, PlayerAnimationPart.RIGHT_ARM, model.f_102811_);
        addPose(accumulator, PlayerAnimationPart.LEFT_ARM, model.f_102812_);
        addPose(accumulator, PlayerAnimationPart.RIGHT_LEG, model.f_102813_);
        addPose(accumulator, PlayerAnimationPart.LEFT_LEG, model.f_102814_);
        // setupAnim copied the head to the hat before this runs, so the hat is copied again.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Checked on the client tick rather than while drawing, since first person draws no body. A
     * play-once animation that reached its length fades out, and the local player reports it to
     * the server once.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || STATES.isEmpty()) return;

        long now = minecraft.f_91073_.m_46467_();
        Iterator<Map.Entry<Integer, EntityAnimState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, EntityAnimState> entry = it.next();
            EntityAnimState state = entry.getValue();
            Layer current = state.current;
            // The tick decides at whole ticks with partialTick 0, while drawing previews the same
            // end through weight().
            if (current != null && current.playedOnce(current.age(now, 0.0F))) {
                // The fade starts where the animation ends: its start plus its length.
                state.fadeOutCurrent(current.startTime, current.endAge(), -1);
                Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
                setClientTags(entity, false, "");
                // Reported only once, since current was cleared just above and the next tick finds
                // nothing.
                if (minecraft.f_91074_ != null && entity == minecraft.f_91074_) {
                    ModMessages.sendToServer(new PlayerAnimationFinishedPacket(current.name));
                }
            }
            // Fading layers always have fadeStart set, so age minus fadeStart is their time since
            // the fade began.
            state.fading.removeIf(layer -> layer.faded(layer.age(now, 0.0F)));
            // Entries go once nothing plays or fades, so the map holds only entities with
            // something to draw.
            if (state.current == null && state.fading.isEmpty()) {
                it.remove();
            }
        }
    }

    private static void addPose(PoseAccumulator accumulator, PlayerAnimationPart part, ModelPart modelPart) {
        PoseAccumulator.PartPose pose = accumulator.get(part);
        if (pose == null) return;

        // Values are added, not assigned, so the vanilla pose stays underneath; parts the
        // animation leaves alone keep it unchanged.
        if (pose.hasRotation()) {
            Vector3f rotation = pose.rotation;
            float weight = pose.rotationWeight();
            modelPart.f_104203_ += rotation.x() * weight;
            modelPart.f_104204_ += rotation.y() * weight;
            modelPart.f_104205_ += rotation.z() * weight;
        }
        if (pose.hasPosition()) {
            Vector3f position = pose.position;
            float weight = pose.positionWeight();
            modelPart.f_104200_ += position.x() * weight;
            modelPart.f_104201_ += position.y() * weight;
            modelPart.f_104202_ += position.z() * weight;
        }
    }

    /**
     * At most one current layer; every fading layer has fadeStart set and a positive fadeOutTicks.
     */
    private static final class EntityAnimState {
        private Layer current;
        private final List<Layer> fading = new ArrayList<>();

        /**
         * The fade starts from the weight the layer has at that moment, so a layer still fading in
         * does not jump. A negative fade keeps the layer's own fade-out.
         */
        private void fadeOutCurrent(long gameTime, float partialTick, int fadeOutTicks) {
            if (current == null) return;

            Layer layer = current;
            current = null;
            layer.fadeStart = layer.age(gameTime, partialTick);
            layer.fadeStartWeight = layer.fadeInWeight(layer.fadeStart);
            if (fadeOutTicks >= 0) {
                layer.fadeOutTicks = fadeOutTicks;
            }
            // A fade of 0 or less drops the layer at once instead of keeping it at weight 0.
            if (layer.fadeOutTicks > 0) {
                fading.add(layer);
            }
        }

        /**
         * A fresh list, fading layers first and current last.
         */
        private List<Layer> layers() {
            List<Layer> layers = new ArrayList<>(fading);
            if (current != null) layers.add(current);
            return layers;
        }
    }

    private static final class Layer {
        private final String name;
        private final PlayerAnimationDefinition definition;
        private final long startTime;
        private final int fadeInTicks;
        private int fadeOutTicks;
        private final float speed;
        /**
         * The age at which the fade-out began; NaN while the layer is current.
         */
        private float fadeStart = Float.NaN;
        /**
         * The weight at fadeStart, which the fade-out falls from.
         */
        private float fadeStartWeight;

        private Layer(String name, PlayerAnimationDefinition definition, long startTime, int fadeInTicks, int fadeOutTicks, float speed) {
            this.name = name;
            this.definition = definition;
            this.startTime = startTime;
            this.fadeInTicks = fadeInTicks;
            this.fadeOutTicks = fadeOutTicks;
            this.speed = speed;
        }

        /**
         * Ticks since the start. Game time stays a long, as a float no longer holds every tick in
         * an old world; only the difference, plus the partial tick, becomes a float.
         */
        private float age(long gameTime, float partialTick) {
            // Negative if gameTime is before startTime; seconds() clamps that to 0.
            return (gameTime - startTime) + partialTick;
        }

        /**
         * Animation time in seconds: LOOP wraps, HOLD and PLAY_ONCE stay on the last frame, since
         * sample() clamps.
         */
        private float seconds(float age) {
            // Example: age 30 at speed 2 is 3 s; a 2.5 s LOOP then plays at 0.5 s.
            float seconds = Math.max(0.0F, age) * speed / 20.0F;
            if (definition.getLoopType() == PlayerAnimationLoopType.LOOP) {
                seconds %= definition.getLengthSeconds();
            }
            return seconds;
        }

        private boolean playedOnce(float age) {
            return definition.getLoopType() == PlayerAnimationLoopType.PLAY_ONCE && age >= endAge();
        }

        /**
         * The age at which a play-once animation reaches its length.
         */
        private float endAge() {
            // Length in ticks divided by speed: 30 ticks at speed 1.5 end at age 20. Speed 0 gives
            // infinity, so the animation never counts as played once.
            return definition.getLengthTicks() / speed;
        }

        private float fadeInWeight(float age) {
            // No fade-in means full weight from the first frame. Otherwise age 5 of 10 fade-in
            // ticks passes 0.5 to smoothStep.
            if (fadeInTicks <= 0) return 1.0F;
            return EaseFunctions.smoothStep(age / fadeInTicks);
        }

        /**
         * A current play-once animation past its length already fades from its end, so frames drawn
         * before the next tick match what the tick decides.
         */
        private float weight(float age) {
            float start = fadeStart;
            float from = fadeStartWeight;
            // NaN marks a current layer; comparisons with NaN are always false, hence isNaN.
            if (Float.isNaN(start)) {
                if (!playedOnce(age)) return fadeInWeight(age);
                start = endAge();
                from = fadeInWeight(start);
            }
            // Once a fade has begun, no fade-out time means the layer contributes nothing.
            if (fadeOutTicks <= 0) return 0.0F;
            // Falls from the weight at the fade's start: a layer stopped at 0.6 eases down from
            // 0.6 rather than from 1.
            return from * (1.0F - EaseFunctions.smoothStep((age - start) / fadeOutTicks));
        }

        private boolean faded(float age) {
            // With fadeStart NaN the difference is NaN and the test is false, so a current layer
            // never counts as faded.
            return age - fadeStart >= fadeOutTicks;
        }
    }
}
