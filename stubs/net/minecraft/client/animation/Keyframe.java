// Stand-in for Minecraft's Keyframe (part of the stand-in host, see README).
package net.minecraft.client.animation;

import org.joml.Vector3f;

/** timestamp, target. */
public record Keyframe(float f_232283_, Vector3f f_232284_) {}
