// Stand-in for Minecraft's AnimationChannel (part of the stand-in host, see README).
package net.minecraft.client.animation;

/** target, keyframes. */
public record AnimationChannel(AnimationChannel.Target f_232211_, Keyframe... f_232212_) {
    /**
     * Targets are empty markers; Minecraft's apply a vector to a model part.
     */
    public interface Target {}

    public static final class Targets {
        private Targets() {}

        /** POSITION, ROTATION, SCALE. */
        public static final Target f_232250_ = new Target() {};
        public static final Target f_232251_ = new Target() {};
        public static final Target f_232252_ = new Target() {};
    }
}
