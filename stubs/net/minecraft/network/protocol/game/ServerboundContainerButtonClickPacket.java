// Stand-in for Minecraft 1.20.1's ServerboundContainerButtonClickPacket: a button in an open container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries container and button ids.
 */
public class ServerboundContainerButtonClickPacket implements Packet<Object> {
}
