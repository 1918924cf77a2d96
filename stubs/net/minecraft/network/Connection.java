// Stand-in for Minecraft 1.20.1's Connection: the player's remote address and a real Netty channel
// (an EmbeddedChannel, no socket) whose "packet_handler" hands each packet that reaches it to the
// game's packet listener. Not the game's code.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.SocketAddress;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final SocketAddress address;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private ServerGamePacketListenerImpl listener;
    private boolean received;

    public Connection(SocketAddress address) {
        this.address = address;
        channel.pipeline().addLast("packet_handler", this);
    }

    /** The remote address. */
    public SocketAddress m_129523_() { return address; }

    public EmbeddedChannel channel() { return channel; }

    public void setListener(ServerGamePacketListenerImpl listener) { this.listener = listener; }

    /** Host part: a packet from the client goes through the pipeline; false when a handler dropped it. */
    public boolean receive(Packet<?> packet) {
        received = false;
        channel.writeInbound(packet);
        return received;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        received = true;
        // The game passes a packet on only while the channel is open, and counts it; this stub
        // always passes it on.
        listener.handle(packet);
    }
}
