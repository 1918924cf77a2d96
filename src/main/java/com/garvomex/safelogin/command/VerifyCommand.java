/*
 * /yzing digit completes a login that LoginCommand held back because the IP changed. It needs a
 * pending LoginManager.VerifyInfo and passes the digit to LoginManager.verifyCode. On success it
 * logs the player in, applies GameType.SURVIVAL and stores the current IP encrypted, so the next
 * /dl from that address passes. On failure it reports the tries left from MAX_VERIFY_FAILS and
 * PlayerDataManager's fail count.
 */
package com.garvomex.safelogin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.EncryptionUtil;
import com.garvomex.safelogin.util.TextFormatter;

import java.net.InetSocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class VerifyCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("yzing")
            .requires(src -> src.m_230897_())
            .then(Commands.m_82129_("digit", IntegerArgumentType.integer(0, 9))
                .executes(VerifyCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) return 0;

        if (LoginManager.isLoggedIn(player)) {
            player.m_213846_(TextFormatter.error("您已登录"));
            return 0;
        }

        int inputDigit = IntegerArgumentType.getInteger(ctx, "digit");
        LoginManager.VerifyInfo info = LoginManager.getVerifyInfo(player);
        // No pending info means /dl has not reached the IP-change branch, so the player is told to
        // run it first.
        if (info == null) {
            player.m_213846_(TextFormatter.error("当前没有待验证的验证码，请先 /dl 登录触发验证"));
            return 0;
        }

        if (LoginManager.verifyCode(player, inputDigit)) {
            // Login happens before the IP update; if the update throws, it is only logged and the
            // player stays logged in with the old IP still stored.
            LoginManager.login(player);
            player.m_143403_(GameType.SURVIVAL);

            try {
                InetSocketAddress socketAddr = (InetSocketAddress) player.f_8906_.f_9742_.m_129523_();
                String currentIP = socketAddr.getAddress().getHostAddress();
                String encrypted = EncryptionUtil.encryptIP(currentIP);
                // Overwrites the stored IP, so later /dl calls from this address skip
                // verification.
                PlayerDataManager.updateIP(player.m_20148_(), encrypted);
            } catch (Exception e) {
                SafeLoginMod.LOGGER.error("Failed to update IP after verify", e);
            }

            player.m_213846_(TextFormatter.success("验证通过，登录成功！"));
            SafeLoginMod.LOGGER.info("Player {} verified and logged in", player.m_7755_().getString());
        } else {
            // Remaining tries are MAX_VERIFY_FAILS minus the stored fail count, read after
            // verifyCode. For example, 3 failures leaves 2, and 0 or less means locked.
            int remaining = LoginManager.MAX_VERIFY_FAILS - PlayerDataManager.getVerifyFailCount(player.m_20148_());
            // A result of 0 or less means the fail limit has been reached.
            if (remaining <= 0) {
                player.m_213846_(TextFormatter.error("验证失败次数过多，请等待锁定结束"));
            } else {
                player.m_213846_(TextFormatter.error("验证失败，剩余尝试次数: " + remaining));
            }
        }
        // Returned for both a correct and a wrong digit; only the messages differ.
        return 1;
    }
}
