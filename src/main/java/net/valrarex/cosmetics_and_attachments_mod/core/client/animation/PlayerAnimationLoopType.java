/*
 * Lists how an animation behaves at its end, parsed from a JSON "loop" value. fromJsonValue
 * ignores case and surrounding spaces, and unrecognized, null or empty values become PLAY_ONCE.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

public enum PlayerAnimationLoopType {
    PLAY_ONCE,
    LOOP,
    HOLD;

    public static PlayerAnimationLoopType fromJsonValue(String value) {
        if (value == null || value.isEmpty()) {
            return PLAY_ONCE;
        }

        String clean = value.trim().toLowerCase();
        return switch (clean) {
            case "loop", "true" -> LOOP;
            case "hold", "hold_on_last_frame", "holdonlastframe" -> HOLD;
            default -> PLAY_ONCE;
        };
    }
}
