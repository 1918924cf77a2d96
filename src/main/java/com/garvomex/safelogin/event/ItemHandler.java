/*
 * Cancels item pickups by server-side players who are not logged in, at highest priority, and logs
 * each prevented pickup when debug mode is on. Unlike the other handlers it sends the player no
 * warning.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.manager.LoginManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class ItemHandler {
    private static boolean isBlocked(Player player) {
        return !LoginManager.isLoggedIn(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemPickup(EntityItemPickupEvent event) {
        // Entities that are not ServerPlayers, and players who are logged in, pick up items
        // normally.
        if (event.getEntity() instanceof ServerPlayer player && isBlocked(player)) {
            event.setCanceled(true);
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Item pickup prevented.");
            }
        }
    }

}
