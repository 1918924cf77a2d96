// Stand-in for Minecraft 1.20.1's ServerboundEditBookPacket: a book edit.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries slot, pages and title.
 */
public class ServerboundEditBookPacket implements Packet<Object> {
}
