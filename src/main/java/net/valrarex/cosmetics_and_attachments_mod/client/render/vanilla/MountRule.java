package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;

/**
 * Mounts one named part of an attachment model on a player bone. Offsets are in pixels (divided
 * by 16 where used), rotations in degrees, applied X then Y then Z, then a uniform scale.
 */
public record MountRule(String modelPartName, PlayerBone mountTo,
                        float offX, float offY, float offZ,
                        float rotX, float rotY, float rotZ,
                        float scale) {}
