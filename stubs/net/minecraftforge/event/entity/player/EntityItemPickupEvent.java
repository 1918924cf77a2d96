// Stand-in for Forge's EntityItemPickupEvent: a player is about to pick up an item.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class EntityItemPickupEvent extends PlayerEvent {
    /**
     * Forge's event also gives the ItemEntity through getItem().
     */
    public EntityItemPickupEvent(Player player) { super(player); }
}
