// Stand-in for Minecraft's client, Minecraft (part of the stand-in host, see README).
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;

    public Minecraft() { instance = this; }

    /** getInstance. */
    public static Minecraft m_91087_() { return instance; }
}
