/*
 * Stops players who are not logged in from breaking blocks. onBlockBreak runs at highest priority
 * and cancels the break. For a ServerPlayer it then pushes the unchanged block state back to the
 * client and the level and resends the inventory, so the client's view matches the server again.
 * Warnings go through a per-player cooldown in lastWarnTime, which only this class uses, so its
 * timing is independent of the other handlers' warnings.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.TextFormatter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class BlockHandler {
    /**
     * Last warning time in milliseconds, keyed by player UUID; a missing entry means the player
     * has not been warned yet.
     */
    private static final Map<UUID, Long> lastWarnTime = new ConcurrentHashMap<>();
    private static final long WARN_COOLDOWN = 5000;

    private static boolean isBlocked(Player player) {
        return !LoginManager.isLoggedIn(player);
    }

    private static void sendWarning(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            long now = System.currentTimeMillis();
            Long last = lastWarnTime.get(serverPlayer.m_20148_());
            // The test is strictly greater than the cooldown: after a warning at t=0, a break at
            // t=5000 stays silent and one at t=5001 warns again, while the caller cancels the
            // break either way.
            if (last == null || now - last > WARN_COOLDOWN) {
                serverPlayer.m_213846_(TextFormatter.getInteractionWarning());
                lastWarnTime.put(serverPlayer.m_20148_(), now);
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Sent interaction warning to {} (BlockHandler)", serverPlayer.m_7755_().getString());
                }
            }
        }
    }

    private static void forceInventorySync(ServerPlayer player) {
        InventoryMenu inventoryMenu = player.f_36095_;
        // Resends the whole inventory menu so any slot the client changed during the cancelled
        // break shows the server's contents again.
        player.f_8906_.m_9829_(new ClientboundContainerSetContentPacket(
                inventoryMenu.f_38840_,
                inventoryMenu.m_182425_(),
                inventoryMenu.m_38927_(),
                inventoryMenu.m_142621_()
        ));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (isBlocked(player)) {
            sendWarning(player);
            event.setCanceled(true);
            if (player instanceof ServerPlayer serverPlayer) {
                BlockPos pos = event.getPos();
                ServerLevel level = (ServerLevel) event.getLevel();
                BlockState currentState = event.getState();

                // The client may already show the block as gone, so this packet and the following
                // m_7731_ call put back the state captured in the event, both on the client and in
                // the level.
                serverPlayer.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, currentState));
                level.m_7731_(pos, currentState, 3);

                forceInventorySync(serverPlayer);
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Block break prevented at {}, state restored.", pos);
                }
            }
        }
    }

}
