// Stand-in for Minecraft 1.20.1's DamageSource: the entity behind the damage, or null.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * There is no damage type, unlike the game's.
 */
public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) { this.entity = entity; }

    public Entity m_7639_() { return entity; }
}
