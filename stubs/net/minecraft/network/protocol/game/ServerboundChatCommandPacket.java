// Stand-in for Minecraft 1.20.1's ServerboundChatCommandPacket: a command, without its slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * The game's record also carries time, salt and signatures.
 */
public record ServerboundChatCommandPacket(String command) implements Packet<Object> {
}
