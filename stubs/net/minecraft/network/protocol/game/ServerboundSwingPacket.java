// Stand-in for Minecraft 1.20.1's ServerboundSwingPacket: an arm swing, a packet the mod's filter
// doesn't name (the console's "packet" line sends it to show strictPacketMode).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's carries the hand that swung.
 */
public class ServerboundSwingPacket implements Packet<Object> {
}
