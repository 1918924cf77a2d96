// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl: applies the packets that reach the
// server, sends packets to the client (printed) and disconnects. Not the game's code.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    /** The network connection. */
    public final Connection f_9742_;
    public ServerPlayer player;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.player = player;
        connection.setListener(this);
    }

    private String prefix() { return "[" + player.m_7755_().getString() + "] "; }

    /** Disconnects with a reason; the player leaves on the server thread. Safe from any thread. */
    public synchronized void m_9942_(Component reason) {
        if (disconnected) return;
        disconnected = true;
        server.print(prefix() + "disconnected: " + reason.getString());
        server.execute(() -> server.remove(player));
    }

    /** Sends a packet to the client. */
    public void m_9829_(Packet<?> packet) { server.print(prefix() + "<" + packet.getClass().getSimpleName() + ">"); }

    public void handle(Packet<?> packet) {
        if (packet instanceof ServerboundChatCommandPacket command) {
            server.performCommand(player.createCommandSourceStack(), command.command());
        }
    }
}
