/*
 * Installs PacketFilterHandler into a player's Netty pipeline under FILTER_NAME, just before the
 * "packet_handler" stage, so the filter sees each inbound packet before that stage does. inject
 * adds a handler only if none is present, while reinject always swaps in a fresh handler built
 * from the given player. Both methods do the pipeline work as a task on the channel's event loop
 * and log only in debug mode.
 */
package com.garvomex.safelogin.network;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;

import io.netty.channel.Channel;

import net.minecraft.server.level.ServerPlayer;

public class PacketFilterManager {

    /**
     * This pipeline name is used both to detect an installed filter and to remove it, so inject
     * and reinject must use the same value.
     */
    public static final String FILTER_NAME = "safe_login_filter";

    public static void inject(ServerPlayer player) {
        if (player == null || player.f_8906_ == null || player.m_213877_()) return;
        try {
            Channel channel = player.f_8906_.f_9742_.channel();
            if (channel == null) return;
            // 注入在 Netty 的事件循环线程中执行
            channel.eventLoop().execute(() -> {
                // The presence check means repeated inject calls add at most one handler; a second
                // call finds the first handler and does nothing.
                if (channel.pipeline().get(FILTER_NAME) == null) {
                    channel.pipeline().addBefore("packet_handler", FILTER_NAME, new PacketFilterHandler(player));
                    if (Config.isDebugMode()) {
                        SafeLoginMod.LOGGER.debug("[SafeLogin] Injected filter for {}", player.m_7755_().getString());
                    }
                }
            });
        } catch (Exception e) {
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Failed to inject filter for {}: {}", player.m_7755_().getString(), e.getMessage());
            }
        }
    }

    public static void reinject(ServerPlayer player) {
        if (player == null || player.f_8906_ == null || player.m_213877_()) return;
        try {
            Channel channel = player.f_8906_.f_9742_.channel();
            if (channel == null) return;
            // 重注入（移除旧 Handler + 添加新 Handler）同样在事件循环线程执行
            channel.eventLoop().execute(() -> {
                if (channel.pipeline().get(FILTER_NAME) != null) {
                    // Removing first keeps the name free, since Netty's addBefore rejects a name
                    // that is already in the pipeline.
                    channel.pipeline().remove(FILTER_NAME);
                    if (Config.isDebugMode()) {
                        SafeLoginMod.LOGGER.debug("[SafeLogin] Removed old filter for {}", player.m_7755_().getString());
                    }
                }
                channel.pipeline().addBefore("packet_handler", FILTER_NAME, new PacketFilterHandler(player));
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Reinjected filter for {}", player.m_7755_().getString());
                }
            });
        } catch (Exception e) {
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Failed to reinject filter for {}: {}", player.m_7755_().getString(), e.getMessage());
            }
        }
    }
}
