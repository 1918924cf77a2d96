// Stand-in for Minecraft 1.20.1's InventoryMenu: the player's slots, the carried stack and the state
// id. Not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class InventoryMenu {
    /** The container id. */
    public final int f_38840_ = 0;
    /**
     * Stacks sit in a growing list here; the game has fixed slots.
     */
    public final List<ItemStack> slots = new ArrayList<>();
    private int stateId;

    public int m_182425_() { return ++stateId; }

    /** A copy of the items. */
    public List<ItemStack> m_38927_() { return new ArrayList<>(slots); }

    /** The stack carried by the cursor: nothing, here. */
    public ItemStack m_142621_() { return ItemStack.EMPTY; }
}
