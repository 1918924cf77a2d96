/*
 * Handles a player's password-reset request by giving the player a TextFormatter.info text and
 * logging a warning. The class is registered as a static Forge event subscriber for the safe_login
 * mod.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.util.TextFormatter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class AdminNotifier {
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
    }
    
    public static void handleForgetPassword(ServerPlayer player) {
        player.m_213846_(TextFormatter.info("忘记密码请求已提交，管理员将处理"));
        // getString turns the name component into plain text, so the log line records which player
        // asked.
        SafeLoginMod.LOGGER.warn("Player {} requested password reset", player.m_7755_().getString());
    }
}
