// Stand-in for Minecraft 1.20.1's BlockState: a block name.
package net.minecraft.world.level.block.state;

public class BlockState {
    /**
     * Minecraft gets these from Blocks, not from BlockState.
     */
    public static final BlockState STONE = new BlockState("minecraft:stone");
    public static final BlockState AIR = new BlockState("minecraft:air");

    private final String name;

    public BlockState(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
