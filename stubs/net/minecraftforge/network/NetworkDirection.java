// Stand-in for Forge's NetworkDirection (part of the stand-in host, see README).
package net.minecraftforge.network;

/**
 * Only the play directions; Forge also has the two login ones.
 */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
