/*
 * Netty inbound handler that sits in one player's channel and decides, packet by packet, what
 * reaches the game while that player is not logged in. Each read resolves the stored UUID back to
 * a live player through the server and asks LoginManager whether that player is logged in; if so,
 * everything is forwarded. Otherwise isAllowedPacket applies a per-type allow list, and custom
 * payloads are checked against the configured blocked namespaces. A refused drop action also
 * schedules a full inventory resend on the server thread. Refused packets are simply not
 * forwarded, so no later handler sees them.
 */
package com.garvomex.safelogin.network;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.manager.LoginManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPongPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;

public class PacketFilterHandler extends ChannelInboundHandlerAdapter {

    /**
     * Only the UUID is kept, not the player object, so the live player is looked up again on every
     * read.
     */
    private final UUID playerUUID;

    public PacketFilterHandler(ServerPlayer player) {
        this.playerUUID = player.m_20148_();
    }

    /**
     * Returns null both when no server is available and when the UUID does not resolve;
     * channelRead treats the two cases the same.
     */
    private ServerPlayer getPlayer() {
        MinecraftServer server = SafeLoginMod.getServer();
        if (server == null) return null;
        return server.m_6846_().m_11259_(playerUUID);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The login check runs on every packet, so once LoginManager reports the player as logged
        // in, everything passes even though the handler stays in the pipeline.
        ServerPlayer player = getPlayer();
        if (player != null && LoginManager.isLoggedIn(player)) {
            // 已登录：直接放行
            ctx.fireChannelRead(msg);
            return;
        }

        // 玩家不存在：向下传递
        if (player == null) {
            // Both branches forward the message, because the adapter's default channelRead just
            // calls ctx.fireChannelRead; with no resolvable player, nothing is filtered at all.
            if (msg instanceof ServerboundCustomPayloadPacket) {
                ctx.fireChannelRead(msg);
            } else {
                super.channelRead(ctx, msg);
            }
            return;
        }

        // 未登录：白名单模式
        if (msg instanceof Packet<?> packet) {
            if (isAllowedPacket(packet, player)) {
                super.channelRead(ctx, msg);
            } else if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Dropped: {}",
                    packet.getClass().getSimpleName() +
                    (packet instanceof ServerboundCustomPayloadPacket cp ? " id=" + cp.m_179589_() : ""));
            }
            // 不放行：直接丢弃
        } else {
            // 非包对象：放行
            super.channelRead(ctx, msg);
        }
    }

    /**
     * Checks run in order and the first matching type decides. Keep-alive, pong, client-command,
     * chat-command, movement and item-use packets always pass, and plain chat depends on the
     * config. Interaction, container, creative-slot, book and sign packets are refused, and drop
     * actions are handled as described below. Any unlisted type passes unless strict packet mode
     * is on.
     */
    private boolean isAllowedPacket(Packet<?> packet, ServerPlayer player) {
        if (packet instanceof ServerboundKeepAlivePacket
                || packet instanceof ServerboundPongPacket
                || packet instanceof ServerboundClientCommandPacket) {
            return true;
        }
        if (packet instanceof ServerboundChatCommandPacket) {
            return true;
        }
        if (packet instanceof ServerboundMovePlayerPacket) {
            return true;
        }
        if (packet instanceof ServerboundChatPacket) {
            return Config.isChatAllowedBeforeLogin();
        }
        if (packet instanceof ServerboundUseItemOnPacket
                || packet instanceof ServerboundUseItemPacket) {
            return true;
        }
        // Drop actions are refused, but the client has already removed the item on its side, so
        // the server thread resends the whole inventory to put it back. All other actions pass.
        if (packet instanceof ServerboundPlayerActionPacket action) {
            ServerboundPlayerActionPacket.Action a = action.m_134285_();
            if (a == ServerboundPlayerActionPacket.Action.DROP_ITEM
                    || a == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) {
                // execute only queues the resend, so false is returned at once and the drop packet
                // is discarded before the resend runs.
                player.m_20194_().execute(() -> forceInventorySync(player));
                return false;
            }
            return true;
        }
        if (packet instanceof ServerboundInteractPacket) {
            return false;
        }
        if (packet instanceof ServerboundContainerClickPacket
                || packet instanceof ServerboundContainerButtonClickPacket) {
            return false;
        }
        if (packet instanceof ServerboundSetCreativeModeSlotPacket) {
            return false;
        }
        if (packet instanceof ServerboundEditBookPacket
                || packet instanceof ServerboundSignUpdatePacket) {
            return false;
        }
        // A custom payload passes unless its id matches a blocked entry; with an empty block list,
        // every payload passes.
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            ResourceLocation id = custom.m_179589_();
            if (isPayloadBlocked(id)) {
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Blocked blacklisted payload: {}", id);
                }
                return false;
            }
            return true;
        }
        // 严格模式：未登录时丢弃一切未明确白名单化的包
        return !Config.isStrictPacketMode();
    }

    /**
     * An entry matches either the value held in ns or the whole id string. So an entry "a" blocks
     * every id whose string form starts with "a:", while an entry "a:b" blocks only "a:b". An
     * empty list blocks nothing.
     */
    private boolean isPayloadBlocked(ResourceLocation id) {
        String ns = id.m_135827_();
        String full = id.toString();
        for (String blocked : Config.getBlockedPayloadNamespaces()) {
            if (ns.equals(blocked) || full.equals(blocked)) return true;
        }
        return false;
    }

    /**
     * Sends one packet carrying the whole inventory menu contents, so the client's copy, including
     * the item it removed locally on drop, is replaced in a single step. It runs on the server
     * thread through the execute call in isAllowedPacket.
     */
    private void forceInventorySync(ServerPlayer player) {
        InventoryMenu menu = player.f_36095_;
        player.f_8906_.m_9829_(new ClientboundContainerSetContentPacket(
            menu.f_38840_, menu.m_182425_(), menu.m_38927_(), menu.m_142621_()));
    }
}
