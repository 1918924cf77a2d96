// Stand-in for Minecraft 1.20.1's Player: a living entity with an inventory menu.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

import java.util.UUID;

/**
 * There is no inventory object here, only the menu.
 */
public class Player extends LivingEntity {
    /** The inventory menu. */
    public final InventoryMenu f_36095_ = new InventoryMenu();

    public Player(Level level, UUID uuid, String name) { super(level, uuid, name); }
}
