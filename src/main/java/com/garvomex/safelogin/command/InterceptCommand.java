/*
 * Switches maintenance mode at runtime, but only when maintenanceMode is already true in the
 * common config. The boolean argument goes to Config.setMaintenanceMode and the change is
 * broadcast to operators. Turning it on also acts on every online player failing m_20310_(4).
 * LoginCommand and RegisterCommand read Config.isMaintenanceMode and turn such players away from
 * then on.
 */
package com.garvomex.safelogin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.garvomex.safelogin.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class InterceptCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("intercept")
            .requires(src -> src.m_6761_(4))
            .then(Commands.m_82129_("state", BoolArgumentType.bool())
                .executes(InterceptCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        // Reads the config value itself rather than Config.isMaintenanceMode(). When it is false
        // nothing changes, and the sender is told to edit the toml file.
        if (!Config.COMMON.maintenanceMode.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("维护模式未在配置文件中启用，请修改 safe_login-common.toml 中的 maintenanceMode 为 true"));
            return 0;
        }

        boolean state = BoolArgumentType.getBool(ctx, "state");
        Config.setMaintenanceMode(state);
        ctx.getSource().m_288197_(() -> Component.m_237113_("维护模式已" + (state ? "开启" : "关闭"))
            .m_130940_(ChatFormatting.RED), true);

        // Only enabling touches online players; disabling just flips the flag.
        if (state) {
            MinecraftServer server = ctx.getSource().m_81377_();
            if (server != null) {
                // Copied into an ArrayList so the loop walks a snapshot rather than the server's
                // own player list while connections are acted on.
                List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
                for (ServerPlayer player : players) {
                    // Players passing m_20310_(4) are left alone, matching the bypass in the login
                    // and register commands.
                    if (!player.m_20310_(4)) {
                        player.f_8906_.m_9942_(Component.m_237113_("服务器正在维护，请稍后重试")
                            .m_130940_(ChatFormatting.RED));
                    }
                }
            }
        }
        return 1;
    }
}
