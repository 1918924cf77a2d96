// Stand-in for Minecraft 1.20.1's ServerboundChatPacket: a chat message.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * The game's record also carries time, salt and signature.
 */
public record ServerboundChatPacket(String message) implements Packet<Object> {
}
