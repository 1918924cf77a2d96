// Stand-in for Minecraft 1.20.1's Packet: what travels through a player's channel.
package net.minecraft.network.protocol;

/**
 * The game's Packet also declares write and handle.
 */
public interface Packet<T> {
}
