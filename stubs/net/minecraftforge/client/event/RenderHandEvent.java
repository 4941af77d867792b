// Stand-in for Forge's RenderHandEvent (part of the stand-in host, see README): fired before a
// first-person hand and its item are drawn; cancelling it skips that hand.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class RenderHandEvent extends Event {
    private final InteractionHand hand;
    private final ItemStack stack;

    public RenderHandEvent(InteractionHand hand, ItemStack stack) {
        this.hand = hand;
        this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }

    public ItemStack getItemStack() { return stack; }
}
