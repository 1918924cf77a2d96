// Stand-in for Minecraft 1.20.1's ServerboundMovePlayerPacket: the position the client moved to.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Always carries a position here; the game's packet may carry only rotation.
 */
public record ServerboundMovePlayerPacket(double x, double y, double z) implements Packet<Object> {
}
