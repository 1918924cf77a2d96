/*
 * /dl password confirm logs a registered player in. The checks run in this order: maintenance,
 * already logged in, password lock, matching confirm, registration, then the password hash. A
 * wrong password raises the stored fail count and can set a lock time that later calls enforce; a
 * right one clears both. The stored encrypted IP then decides the outcome. With none stored, the
 * current IP is bound and the player is logged in. A changed IP with verification enabled leaves
 * the player logged out for VerifyCommand. Otherwise LoginManager.login runs and GameType.SURVIVAL
 * is applied.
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

public class LoginCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dl")
            .requires(src -> src.m_230897_())
            .then(Commands.m_82129_("password", StringArgumentType.word())
                .then(Commands.m_82129_("confirm", StringArgumentType.word())
                    .executes(LoginCommand::execute))));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) return 0;

        // Maintenance is checked before anything else, so blocked players never touch the fail
        // counter.
        if (Config.isMaintenanceMode() && !player.m_20310_(4)) {
            player.m_213846_(Component.m_237113_("服务器正在维护，请稍后重试").m_130940_(ChatFormatting.RED));
            return 0;
        }

        if (LoginManager.isLoggedIn(player)) {
            player.m_213846_(TextFormatter.error("您已登录"));
            return 0;
        }

        // Success stores a lock of 0, which is always in the past, so only a future timestamp
        // blocks. Example: a lock ending in 90 500 ms shows 90 seconds.
        long lockUntil = PlayerDataManager.getPasswordLockUntil(player.m_20148_());
        if (System.currentTimeMillis() < lockUntil) {
            long remain = (lockUntil - System.currentTimeMillis()) / 1000;
            player.m_213846_(TextFormatter.error("密码已被锁定，剩余 " + remain + " 秒"));
            return 0;
        }

        String pass = StringArgumentType.getString(ctx, "password");
        String confirm = StringArgumentType.getString(ctx, "confirm");
        // A mismatched confirm is rejected before hashing and does not count as a failed attempt.
        if (!pass.equals(confirm)) {
            player.m_213846_(TextFormatter.error("两次密码不一致"));
            return 0;
        }

        String storedHash = PlayerDataManager.getPasswordHash(player.m_20148_());
        if (storedHash == null) {
            player.m_213846_(TextFormatter.error("未注册，请先注册"));
            return 0;
        }

        if (!EncryptionUtil.checkPassword(pass, storedHash)) {
            // Example with max fails 5: wrong passwords 1 to 4 store lock 0, and the fifth gives
            // failCount 5 and a lock of now plus lockSeconds times 1000.
            int failCount = PlayerDataManager.getPasswordFailCount(player.m_20148_()) + 1;
            long newLock = 0;
            if (failCount >= Config.getPasswordMaxFails()) {
                newLock = System.currentTimeMillis() + Config.getPasswordLockSeconds() * 1000L;
                player.m_213846_(TextFormatter.error("密码错误次数过多，已锁定 " + Config.getPasswordLockSeconds() + " 秒"));
            } else {
                player.m_213846_(TextFormatter.error("密码错误"));
            }
            PlayerDataManager.updatePasswordFail(player.m_20148_(), failCount, newLock);
            return 0;
        }

        // Count and lock are cleared as soon as the password matches, even if IP verification
        // later keeps the player logged out.
        PlayerDataManager.updatePasswordFail(player.m_20148_(), 0, 0);

        // 惰性升级哈希：如果存储的哈希使用了旧的迭代次数，则用当前密码重新生成
        int storedIterations = EncryptionUtil.getStoredIterations(storedHash);
        // Hashes under ITERATIONS are rehashed here, since only at this point is the
        // plaintext at hand. The stored encrypted IP is passed back so savePlayer keeps it.
        if (storedIterations < EncryptionUtil.ITERATIONS) {
            String newHash = EncryptionUtil.hashPassword(pass);
            String encryptedIP = PlayerDataManager.getEncryptedIP(player.m_20148_());
            PlayerDataManager.savePlayer(player.m_20148_(), newHash, encryptedIP);
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Upgraded password hash for {} ({} -> {} iterations)", player.m_7755_().getString(), storedIterations, EncryptionUtil.ITERATIONS);
            }
        }

        try {
            // If the remote address is not an InetSocketAddress, the cast throws into the catch
            // below. The catch logs the error and reports a system error, and the method still
            // returns 1.
            InetSocketAddress socketAddr = (InetSocketAddress) player.f_8906_.f_9742_.m_129523_();
            String currentIP = socketAddr.getAddress().getHostAddress();
            String encryptedIP = PlayerDataManager.getEncryptedIP(player.m_20148_());

            // A null stored IP means a first login: the current IP is encrypted and bound, and the
            // player logs in without verification.
            if (encryptedIP == null) {
                String newEncrypted = EncryptionUtil.encryptIP(currentIP);
                PlayerDataManager.updateIP(player.m_20148_(), newEncrypted);
                LoginManager.login(player);
                player.m_143403_(GameType.SURVIVAL);
                player.m_213846_(TextFormatter.success("首次登录成功！已绑定当前IP。"));
                SafeLoginMod.LOGGER.info("Player {} first login, IP bound", player.m_7755_().getString());
                return 1;
            }

            String storedIP = EncryptionUtil.decryptIP(encryptedIP);

            // With IP verification off, a changed IP logs in normally. When it is on, the stored
            // IP is left unchanged here and the player only gets the prompt; /yzing later rebinds
            // the IP.
            if (Config.isIpVerifyEnabled() && !storedIP.equals(currentIP)) {
                player.m_213846_(TextFormatter.getVerifyStartPrompt());
                SafeLoginMod.LOGGER.info("IP changed for {}, verification required", player.m_7755_().getString());
            } else {
                LoginManager.login(player);
                player.m_143403_(GameType.SURVIVAL);
                player.m_213846_(TextFormatter.success("登录成功！"));
                SafeLoginMod.LOGGER.info("Player {} logged in", player.m_7755_().getString());
            }
        } catch (Exception e) {
            SafeLoginMod.LOGGER.error("Login error", e);
            player.m_213846_(TextFormatter.error("系统错误，请联系管理员"));
        }
        // Also returned on the IP-change path and after an exception, so 1 does not mean the
        // player is logged in.
        return 1;
    }
}
