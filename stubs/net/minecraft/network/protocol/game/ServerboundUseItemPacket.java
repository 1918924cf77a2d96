// Stand-in for Minecraft 1.20.1's ServerboundUseItemPacket: a right click with the held item.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries hand and sequence.
 */
public class ServerboundUseItemPacket implements Packet<Object> {
}
