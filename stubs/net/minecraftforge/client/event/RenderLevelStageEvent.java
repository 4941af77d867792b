// Stand-in for Forge's RenderLevelStageEvent (part of the stand-in host, see README).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    /**
     * This enum has only two stages; Forge's Stage is a class with many more, such as AFTER_SKY
     * and AFTER_WEATHER.
     */
    public enum Stage { AFTER_ENTITIES, AFTER_PARTICLES }

    private final Stage stage;
    private final PoseStack poseStack;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, float partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }

    public PoseStack getPoseStack() { return poseStack; }

    public float getPartialTick() { return partialTick; }
}
