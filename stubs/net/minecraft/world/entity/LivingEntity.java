// Stand-in for Minecraft 1.20.1's LivingEntity: also the monster of the console's "targeted" line.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

/**
 * There is no health or attributes here.
 */
public class LivingEntity extends Entity {
    public LivingEntity(Level level, UUID uuid, String name) { super(level, uuid, name); }
}
