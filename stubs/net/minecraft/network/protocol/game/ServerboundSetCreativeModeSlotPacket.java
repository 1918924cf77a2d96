// Stand-in for Minecraft 1.20.1's ServerboundSetCreativeModeSlotPacket: a creative inventory slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries the slot and the item.
 */
public class ServerboundSetCreativeModeSlotPacket implements Packet<Object> {
}
