/*
 * Cancels right-clicks on blocks and items, left-clicks on blocks and entity interactions for
 * players who are not logged in, each at highest priority. All four handlers share one private
 * sendWarning and its lastWarnTime map, so one reminder per five seconds covers every kind of
 * click here. BlockHandler and CommandHandler keep separate cooldowns and can warn within the same
 * window.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.TextFormatter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class InteractionHandler {
    private static final Map<UUID, Long> lastWarnTime = new ConcurrentHashMap<>();
    private static final long WARN_COOLDOWN = 5000;

    private static boolean isBlocked(Player player) {
        return !LoginManager.isLoggedIn(player);
    }

    /**
     * For a player that is not a ServerPlayer the caller still cancels the event, but no warning
     * is sent and no timestamp is stored.
     */
    private static void sendWarning(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            long now = System.currentTimeMillis();
            Long last = lastWarnTime.get(serverPlayer.m_20148_());
            // The cooldown check is strict: after a warning at t=0, further warnings wait until
            // now exceeds 5000, so a click at t=5001 warns again.
            if (last == null || now - last > WARN_COOLDOWN) {
                serverPlayer.m_213846_(TextFormatter.getInteractionWarning());
                lastWarnTime.put(serverPlayer.m_20148_(), now);
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Sent interaction warning to {}", serverPlayer.m_7755_().getString());
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // isBlocked is evaluated on every event, so the block lifts as soon as LoginManager
        // reports the player as logged in.
        if (isBlocked(event.getEntity())) {
            sendWarning(event.getEntity());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isBlocked(event.getEntity())) {
            sendWarning(event.getEntity());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isBlocked(event.getEntity())) {
            sendWarning(event.getEntity());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isBlocked(event.getEntity())) {
            sendWarning(event.getEntity());
            event.setCanceled(true);
        }
    }
}
