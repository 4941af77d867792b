// Stand-in for Minecraft's AnimationDefinition (part of the stand-in host, see README).
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;

/** lengthInSeconds, looping, boneAnimations. */
public record AnimationDefinition(float f_232255_, boolean f_232256_, Map<String, List<AnimationChannel>> f_232257_) {}
