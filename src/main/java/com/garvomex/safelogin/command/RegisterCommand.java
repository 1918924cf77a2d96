/*
 * /zc password confirm creates an account for a player who is neither logged in nor registered.
 * Once the maintenance and state checks pass, it requires two matching entries of at least 4
 * characters. It then hashes the password with EncryptionUtil, encrypts the connection's IP and
 * stores both through PlayerDataManager.savePlayer before logging the player in. The IP stored
 * here is the one LoginCommand later compares against.
 */
package com.garvomex.safelogin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.EncryptionUtil;
import com.garvomex.safelogin.util.TextFormatter;

import java.net.InetSocketAddress;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class RegisterCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("zc")
            .requires(src -> src.m_230897_())
            .then(Commands.m_82129_("password", StringArgumentType.word())
                .then(Commands.m_82129_("confirm", StringArgumentType.word())
                    .executes(RegisterCommand::execute))));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) return 0;

        if (Config.isMaintenanceMode() && !player.m_20310_(4)) {
            player.m_213846_(Component.m_237113_("服务器正在维护，请稍后重试").m_130940_(ChatFormatting.RED));
            return 0;
        }

        if (LoginManager.isLoggedIn(player)) {
            player.m_213846_(TextFormatter.error("您已登录，无需注册"));
            return 0;
        }
        // A non-null hash means registered. ResetPasswordCommand calls removePlayer before telling
        // a player to register again.
        if (PlayerDataManager.getPasswordHash(player.m_20148_()) != null) {
            player.m_213846_(TextFormatter.error("您已注册，请直接登录"));
            return 0;
        }

        String pass = StringArgumentType.getString(ctx, "password");
        String confirm = StringArgumentType.getString(ctx, "confirm");
        if (!pass.equals(confirm)) {
            player.m_213846_(TextFormatter.error("两次密码不一致"));
            return 0;
        }
        // Checked after the equality test and counted in Java chars: "abc" is rejected and "abcd"
        // accepted.
        if (pass.length() < 4) {
            player.m_213846_(TextFormatter.error("密码至少4位"));
            return 0;
        }

        // Hashing, the address cast, encryption and the save share one try. A failure at any of
        // them skips login and GameType.SURVIVAL; the catch logs it, and the method still returns
        // 1.
        try {
            String hashed = EncryptionUtil.hashPassword(pass);
            InetSocketAddress socketAddr = (InetSocketAddress) player.f_8906_.f_9742_.m_129523_();
            String ip = socketAddr.getAddress().getHostAddress();
            String encryptedIP = EncryptionUtil.encryptIP(ip);
            // Saved before LoginManager.login, so a failed save never leaves a logged-in player
            // without stored data.
            PlayerDataManager.savePlayer(player.m_20148_(), hashed, encryptedIP);
            LoginManager.login(player);
            player.m_143403_(GameType.SURVIVAL);
            player.m_213846_(TextFormatter.success("注册成功！"));
            SafeLoginMod.LOGGER.info("Player {} registered", player.m_7755_().getString());
        } catch (Exception e) {
            SafeLoginMod.LOGGER.error("Registration failed", e);
            player.m_213846_(TextFormatter.error("注册失败，请联系管理员"));
        }
        return 1;
    }
}
