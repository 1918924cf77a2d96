// Stand-in for Minecraft 1.20.1's Level: a dimension, always on the server side here.
package net.minecraft.world.level;

public class Level {
    /**
     * Minecraft's Level gives its dimension as a ResourceKey, not a String.
     */
    public final String dimension;

    public Level(String dimension) { this.dimension = dimension; }

    /** Whether this is the client side: never, on the stand-in server. */
    public boolean m_5776_() { return false; }
}
