/*
 * Cancels commands from players who are not logged in unless the command name is in the configured
 * whitelist or is yzing or verify_start. It reminds them to log in at most once per five seconds,
 * using its own cooldown map. Commands whose source is not a ServerPlayer pass untouched.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.manager.LoginManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class CommandHandler {
    private static final Map<UUID, Long> lastWarnTime = new ConcurrentHashMap<>();
    private static final long WARN_COOLDOWN = 5000;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(CommandEvent event) {
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer player)) return;
        if (LoginManager.isLoggedIn(player)) return;

        Set<String> whitelist = new HashSet<>(Config.getWhitelistCommands());
        String raw = event.getParseResults().getReader().getString();
        // Only the first word counts: "  /Login abc" trims to "/Login abc", splits to "/Login",
        // lowercases to "/login" and loses the slash to give "login". Because of the lowercasing,
        // whitelist entries match only when they are written in lowercase.
        String cmd = raw.trim().split(" ")[0].toLowerCase();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.equals("yzing") || cmd.equals("verify_start")) return;
        if (!whitelist.contains(cmd)) {
            event.setCanceled(true);
            long now = System.currentTimeMillis();
            Long last = lastWarnTime.get(player.m_20148_());
            if (last == null || now - last > WARN_COOLDOWN) {
                player.m_213846_(Component.m_237113_("请先登录或注册！"));
                lastWarnTime.put(player.m_20148_(), now);
            }
        }
    }

}
