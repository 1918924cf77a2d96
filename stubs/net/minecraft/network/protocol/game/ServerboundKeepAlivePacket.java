// Stand-in for Minecraft 1.20.1's ServerboundKeepAlivePacket: the client's keep-alive answer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries the answered id.
 */
public class ServerboundKeepAlivePacket implements Packet<Object> {
}
