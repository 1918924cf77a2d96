// Stand-in for Minecraft 1.20.1's ServerboundClientCommandPacket: respawn and statistics requests.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's packet holds its action.
 */
public class ServerboundClientCommandPacket implements Packet<Object> {
}
