/*
 * Lets a player tell admins they forgot their password. execute rejects the call while the
 * sender's per-UUID cooldown from Config is running. Otherwise it sends a TextFormatter notice to
 * every online player passing m_20310_(4), confirms to the sender, and only then stamps the time
 * into the static cooldowns map, which is shared by every call.
 */
package com.garvomex.safelogin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.util.TextFormatter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ForgetCommand {
    /**
     * Player UUID to the epoch millis of their last accepted /forget; this class only adds or
     * overwrites entries and never removes them.
     */
    private static final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("forget")
            .requires(src -> src.m_230897_())
            .executes(ForgetCommand::execute));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) return 0;

        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(uuid, 0L);
        int cooldownSec = Config.getForgetCooldown();
        // A cooldown of 0 or less turns the check off, and a UUID with no entry reads as 0, so it
        // always passes. Example: cooldown 60 s, last use 15 000 ms ago gives 15 000 < 60 000, so
        // the call is blocked.
        if (cooldownSec > 0 && (now - last) < cooldownSec * 1000L) {
            // Integer division truncates, so 45 800 ms left shows 45 and anything under 1000 ms
            // shows 0.
            long remain = (cooldownSec * 1000L - (now - last)) / 1000;
            player.m_213846_(TextFormatter.error("冷却中，请等待 " + remain + " 秒"));
            return 0;
        }

        // 通知所有在线op
        MinecraftServer server = SafeLoginMod.getServer();
        // With no server the notice is skipped, but the sender is still confirmed and the cooldown
        // is still set.
        if (server != null) {
            MutableComponent message = TextFormatter.getAdminForgetNotify(player.m_7755_().getString());
            server.m_6846_().m_11314_().stream()
                .filter(p -> p.m_20310_(4))
                .forEach(admin -> admin.m_213846_(message));
        }

        player.m_213846_(TextFormatter.info("已通知管理员，请等待重置密码。"));
        SafeLoginMod.LOGGER.info("Player {} used /forget", player.m_7755_().getString());
        // Stamped only after a successful call, so rejected attempts never extend the wait.
        cooldowns.put(uuid, now);
        return 1;
    }
}
