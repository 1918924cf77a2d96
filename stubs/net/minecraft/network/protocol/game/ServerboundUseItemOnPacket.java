// Stand-in for Minecraft 1.20.1's ServerboundUseItemOnPacket: a right click on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/**
 * Only the position here; the game's carries a hand and a hit result.
 */
public record ServerboundUseItemOnPacket(BlockPos pos) implements Packet<Object> {
}
