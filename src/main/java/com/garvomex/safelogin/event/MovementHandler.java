/*
 * Holds players who have not logged in to a time limit and a movement leash. Once every 20 server
 * ticks, players whose LoginCapability start time is older than the configured timeout are sent
 * the timeout message. On each player tick, anyone who strays from an anchor position is moved
 * back. Both handlers skip players with no capability, players already logged in, and players
 * whose start time is still 0.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.manager.LoginCapability;
import com.garvomex.safelogin.manager.LoginManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 移动和超时处理器
 */
@Mod.EventBusSubscriber(modid = "safe_login")
public class MovementHandler {

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only ticks whose count is a multiple of 20 go on, so the timeout scan runs on one tick
        // in twenty.
        long tick = SafeLoginMod.getServer().m_129921_();
        if (tick % 20 != 0) return;

        int timeout = Config.getLoginTimeoutSeconds();
        List<ServerPlayer> players = new ArrayList<>(SafeLoginMod.getServer().m_6846_().m_11314_());
        for (ServerPlayer player : players) {
            LoginCapability cap = LoginManager.getCapability(player);
            if (cap == null || cap.isLoggedIn()) continue;
            long startTime = cap.getLoginStartTime();
            if (startTime == 0) continue;
            // Elapsed time is truncated to whole seconds: with a 60 s timeout, 59.9 s gives 59 and
            // passes, while 60.0 s triggers.
            long elapsed = (System.currentTimeMillis() - startTime) / 1000;
            if (elapsed >= timeout) {
                player.f_8906_.m_9942_(Component.m_237113_("登录超时（" + timeout + "秒），请重新进入"));
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.info("[SafeLogin] Player {} kicked due to timeout", player.m_7755_().getString());
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        if (LoginManager.isLoggedIn(player)) return;
        LoginCapability cap = LoginManager.getCapability(player);
        if (cap == null) return;
        if (cap.getLoginStartTime() == 0) return;

        BlockPos anchor;
        // The anchor is loginPos once it is initialized and not the f_121853_ default, then
        // firstLoginPos, then the player's own block, which moves with them.
        if (cap.isPositionInitialized() && !cap.getLoginPos().equals(BlockPos.f_121853_)) {
            anchor = cap.getLoginPos();
        } else if (!cap.getFirstLoginPos().equals(BlockPos.f_121853_)) {
            anchor = cap.getFirstLoginPos();
        } else {
            anchor = player.m_20183_();
        }

        double maxRadius = Config.getMaxMoveRadius();
        double dx = player.m_20185_() - (anchor.m_123341_() + 0.5);
        double dz = player.m_20189_() - (anchor.m_123343_() + 0.5);
        double dy = player.m_20186_() - (anchor.m_123342_() + 1);

        boolean needsTeleport = false;
        // A radius of 0 or below pulls the player back on every tick. Otherwise the squared
        // horizontal distance is compared: radius 3 with dx 2, dz 2 gives 8 and is kept, while dx
        // 3, dz 1 gives 10 and is pulled back.
        if (maxRadius <= 0) {
            needsTeleport = true;
        } else {
            double distSq = dx * dx + dz * dz;
            needsTeleport = distSq > maxRadius * maxRadius;
        }
        if (needsTeleport || Math.abs(dy) > 2.0) {
            // The target is the anchor block's horizontal centre, one above its y, which is the
            // same point dx, dz and dy are measured from.
            player.m_6021_(anchor.m_123341_() + 0.5, anchor.m_123342_() + 1, anchor.m_123343_() + 0.5);
            player.m_20334_(0, 0, 0);
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Teleported {} back to anchor", player.m_7755_().getString());
            }
        }
    }
}
