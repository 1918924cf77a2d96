// Stand-in for Minecraft 1.20.1's ServerboundInteractPacket: an attack on or a right click at an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Empty here; the game's names the entity and the action.
 */
public class ServerboundInteractPacket implements Packet<Object> {
}
