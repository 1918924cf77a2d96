// Stand-in for Forge's PlayerInteractEvent and the clicks the mod cancels.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Forge's interact events also give the hand, the held item and the level, and they give positions
 * and targets through getters, not fields.
 */
public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) { super(player); }

    public static class RightClickBlock extends PlayerInteractEvent {
        public final BlockPos pos;

        public RightClickBlock(Player player, BlockPos pos) {
            super(player);
            this.pos = pos;
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public final BlockPos pos;

        public LeftClickBlock(Player player, BlockPos pos) {
            super(player);
            this.pos = pos;
        }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player) { super(player); }
    }

    public static class EntityInteract extends PlayerInteractEvent {
        public final Entity target;

        public EntityInteract(Player player, Entity target) {
            super(player);
            this.target = target;
        }
    }
}
