// Stand-in for Minecraft 1.20.1's ServerboundSignUpdatePacket: a sign's new text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries the position and the lines.
 */
public class ServerboundSignUpdatePacket implements Packet<Object> {
}
