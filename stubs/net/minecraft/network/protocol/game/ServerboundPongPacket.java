// Stand-in for Minecraft 1.20.1's ServerboundPongPacket: the client's pong.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries the ping id.
 */
public class ServerboundPongPacket implements Packet<Object> {
}
