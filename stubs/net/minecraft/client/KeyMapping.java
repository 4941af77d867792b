// Stand-in for Minecraft's KeyMapping (part of the stand-in host, see README): whether a key is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) { this.name = name; }

    /** isDown. */
    public boolean m_90857_() { return down; }

    /** Host side: presses or releases the key. */
    public void setDown(boolean down) { this.down = down; }

    /** Host side: the key's name, as "key.forward". */
    public String name() { return name; }
}
