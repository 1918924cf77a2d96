// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl: applies the packets that reach the
// server, sends packets to the client (printed) and disconnects. Not the game's code.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import java.util.List;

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
        // The reason is only printed here; the game sends it to the client before closing.
        server.print(prefix() + "disconnected: " + reason.getString());
        server.execute(() -> server.remove(player));
    }

    /** Sends a packet to the client. */
    public void m_9829_(Packet<?> packet) { server.print(prefix() + "<" + packet.getClass().getSimpleName() + ">"); }

    /** Applies a packet that reached the packet_handler: what the game does with it, events included. */
    public void handle(Packet<?> packet) {
        String name = player.m_7755_().getString();
        if (packet instanceof ServerboundChatCommandPacket command) {
            server.performCommand(player.createCommandSourceStack(), command.command());
        } else if (packet instanceof ServerboundChatPacket chat) {
            // The message is printed once here; the game broadcasts chat to all players.
            server.print("<" + name + "> " + chat.message());
        } else if (packet instanceof ServerboundMovePlayerPacket move) {
            // No movement checks happen here, unlike the game, which rejects moves that are too
            // fast or invalid.
            player.setPos(move.x(), move.y(), move.z());
        } else if (packet instanceof ServerboundUseItemOnPacket use) {
            server.report(name, new PlayerInteractEvent.RightClickBlock(player, use.pos()));
        } else if (packet instanceof ServerboundUseItemPacket) {
            server.report(name, new PlayerInteractEvent.RightClickItem(player));
        } else if (packet instanceof ServerboundPlayerActionPacket action) {
            BlockPos pos = action.getPos();
            ServerLevel level = player.m_9236_();
            List<ItemStack> slots = player.f_36095_.slots;
            switch (action.m_134285_()) {
                case START_DESTROY_BLOCK -> server.report(name, new PlayerInteractEvent.LeftClickBlock(player, pos));
                case STOP_DESTROY_BLOCK -> {
                    if (server.report(name, new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player))) {
                        level.m_7731_(pos, BlockState.AIR, 3);
                    }
                }
                // Both actions remove the whole first stack here; the game drops a single item for
                // DROP_ITEM.
                case DROP_ITEM, DROP_ALL_ITEMS -> {
                    if (slots.isEmpty()) return;
                    server.print("* " + name + " dropped " + slots.remove(0));
                }
                default -> {
                }
            }
        }
    }
}
