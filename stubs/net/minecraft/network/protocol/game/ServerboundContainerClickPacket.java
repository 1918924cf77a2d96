// Stand-in for Minecraft 1.20.1's ServerboundContainerClickPacket: a click in an open container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries slot and click type.
 */
public class ServerboundContainerClickPacket implements Packet<Object> {
}
