/*
 * Builds the chat components a player sees around login. These are one-line error, success and
 * info messages, the framed register and login prompts, the warning for refused actions, an admin
 * notice for a forgotten password and the prompt to start verification. Each builder returns a new
 * MutableComponent made of text pieces with colour and bold styles. Some pieces carry click events
 * that fill in or run the /zc, /dl, /forget and /verify_start commands. The framed messages place
 * their heading between copies of LINE and end with another copy.
 */
package com.garvomex.safelogin.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class TextFormatter {

    /**
     * Separator used in all three framed messages above and below the heading and again at the
     * end; only its colour differs between messages.
     */
    public static final String LINE = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

    /**
     * error, success and info differ only in the fixed prefix symbol and the colour (red, green,
     * yellow); msg is appended unchanged after the prefix.
     */
    public static MutableComponent error(String msg) {
        return Component.m_237113_("❌ " + msg).m_130940_(ChatFormatting.RED);
    }

    public static MutableComponent success(String msg) {
        return Component.m_237113_("✅ " + msg).m_130940_(ChatFormatting.GREEN);
    }

    public static MutableComponent info(String msg) {
        return Component.m_237113_("\u2139\ufe0f " + msg).m_130940_(ChatFormatting.YELLOW);
    }

    /**
     * Starts from an empty text root and adds each piece in order, with explicit newlines between
     * lines; the frame here is gold.
     */
    public static MutableComponent getRegisterPrompt() {
        MutableComponent msg = Component.m_237113_("")
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  ★ 欢迎首次进入服务器 ★ ")
                        .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  请完成注册以继续游玩\n").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  点击下方绿色文字，输入密码和确认密码\n").m_130940_(ChatFormatting.GRAY));

        MutableComponent clickable = Component.m_237113_("[ 点击注册 ]")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD);
        // SUGGEST_COMMAND only places "/zc " in the chat box without sending it, leaving the
        // player to type the password and its confirmation, as the example line shows.
        clickable.m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/zc ")));

        msg.m_7220_(clickable);
        msg.m_7220_(Component.m_237113_("  示例: /zc 123456 123456\n").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237113_("  请确保两次输入相同，密码至少4位\n").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.GOLD));

        return msg;
    }

    /**
     * Same layout as the register prompt but framed in aqua, with the login and forgotten-password
     * entries side by side on one line.
     */
    public static MutableComponent getLoginPrompt() {
        MutableComponent msg = Component.m_237113_("")
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  ★ 欢迎回来，请登录 ★ ")
                        .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  点击下方绿色文字，输入密码和确认密码\n").m_130940_(ChatFormatting.GRAY));

        MutableComponent loginClick = Component.m_237113_("[ 点击登录 ]")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD);
        // Like the register link, this only pre-fills "/dl ", so the player still types the
        // password twice before sending.
        loginClick.m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/dl ")));

        msg.m_7220_(loginClick);
        // The forgotten-password entry uses RUN_COMMAND, so clicking it sends /forget at once with
        // no input, unlike the two suggest links.
        msg.m_7220_(Component.m_237113_("    "))
                .m_7220_(Component.m_237113_("[ 忘记密码 ]")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                        .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/forget"))))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  示例: /dl 123456 123456\n").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.AQUA));

        return msg;
    }

    /**
     * Built in a single chain that lists both command forms. It ends with a register link in green
     * and a login link in aqua, which pre-fill /zc and /dl the same way the prompts do.
     */
    public static MutableComponent getInteractionWarning() {
        return Component.m_237113_("")
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  ⛔ 操作受限 ").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  您尚未登录或注册，无法进行此操作！\n").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  \ud83d\udca1 ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("若已消耗物品，请按 ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("Q").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_(" 键对准物品栏中该格，即可取回物品。\n").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  请先完成登录或注册：\n").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  ▶ 注册：").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("/zc <密码> <确认密码>").m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_("\n  ▶ 登录：").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("/dl <密码> <确认密码>").m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  提示：点击下方绿色/蓝色文字可快速输入命令\n").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("[ 注册 ]").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                        .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/zc "))))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237113_("[ 登录 ]").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)
                        .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/dl "))))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(LINE).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * playerName is inserted twice, unchanged: once in the notice itself and once as the argument
     * of the /qpzm command it tells admins to run. The whole line is red and bold.
     */
    public static MutableComponent getAdminForgetNotify(String playerName) {
        return Component.m_237113_("\u26a0\ufe0f 玩家 " + playerName + " 忘记密码！请管理员输入 /qpzm " + playerName + " 重置。")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
    }

    public static MutableComponent getBlockInteractWarning() {
        // Block interactions get exactly the same text as every other refused action.
        return getInteractionWarning();
    }

    // ==================== 验证码相关 ====================

    public static MutableComponent getVerifyStartPrompt() {
        // The bracketed link is styled inline in red with a hover text. Its RUN_COMMAND click
        // sends /verify_start immediately rather than pre-filling the chat box.
        return Component.m_237113_("")
                .m_7220_(Component.m_237113_("本次登入IP与上次不同，为保护安全，请").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("[开启验证]").m_130938_(style -> style
                        .m_131140_(ChatFormatting.RED)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/verify_start"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("点击开始安全验证")))
                ));
    }

    public static MutableComponent getVerifyCodeDisplay(ServerPlayer player) {
        return Component.m_237113_("验证码功能暂未启用");
    }
}
