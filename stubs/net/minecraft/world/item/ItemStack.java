// Stand-in for Minecraft 1.20.1's ItemStack: an item name and a count.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    public final String item;
    /**
     * Final here, while Minecraft's ItemStack count can change.
     */
    public final int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    @Override
    public String toString() { return count + " " + item; }
}
