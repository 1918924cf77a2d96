/*
 * /qpzm player lets a source passing m_6761_(4) wipe an online player's stored data. The name is
 * looked up among online players only, so an offline name is reported as not found. The target is
 * sent a notice through its connection, its PlayerDataManager record is removed, and
 * LoginManager.logout is called. The result is logged and broadcast to the source.
 */
package com.garvomex.safelogin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.TextFormatter;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ResetPasswordCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("qpzm")
            .requires(src -> src.m_6761_(4))
            .then(Commands.m_82129_("player", StringArgumentType.word())
                .executes(ResetPasswordCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = SafeLoginMod.getServer();
        // Uses SafeLoginMod's stored server rather than the command source's, and reports an error
        // if it is not set yet.
        if (server == null) {
            ctx.getSource().m_81352_(Component.m_237113_("服务器未就绪"));
            return 0;
        }
        // Matches by name against the online player list only; a player who is not online gets the
        // "not found" error.
        ServerPlayer target = server.m_6846_().m_11255_(targetName);
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237113_("未找到玩家: " + targetName));
            return 0;
        }

        // The notice comes first, then the data removal and the logout, so the target's record is
        // gone before any later login attempt.
        target.f_8906_.m_9942_(Component.m_237113_("您的密码已被管理员重置，请重新注册"));
        PlayerDataManager.removePlayer(target.m_20148_());
        LoginManager.logout(target);
        ctx.getSource().m_288197_(() -> TextFormatter.success("已重置玩家 " + targetName + " 的数据"), true);
        SafeLoginMod.LOGGER.info("Player {} reset by admin", targetName);
        return 1;
    }
}
