// Stand-in for Minecraft 1.20.1's LevelResource: a path inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    public final String id;

    private LevelResource(String id) { this.id = id; }
}
