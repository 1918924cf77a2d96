/*
 * Starts a colour-based verification challenge for a player who is not logged in and is not under
 * a verification lock. It draws five random digits and gives each position a different colour from
 * a shuffled set of five. It then picks one target position and stores the challenge, with a
 * 60-second expiry, in LoginManager's verifyMap under the player's UUID. That map is reached by
 * reflection. Only after the store succeeds does it send the chat message: clickable coloured
 * digits that each run /yzing with their digit, followed by the name of the target colour.
 */
package com.garvomex.safelogin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.TextFormatter;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class VerifyStartCommand {
    /**
     * One shared SecureRandom supplies the digits, the colour shuffle and the target position, so
     * all three come from a cryptographically strong source.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Registers the argument-less verify_start command. Sources that fail the requires predicate
     * cannot run it, and each run goes to execute.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("verify_start")
                .requires(src -> src.m_230897_())
                .executes(VerifyStartCommand::execute));
    }

    /**
     * Returns 1 only when a challenge was stored and shown. Every early exit returns 0 and sends
     * at most one red chat line.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) return 0;

        if (LoginManager.isLoggedIn(player)) {
            player.m_213846_(Component.m_237113_("您已登录，无需验证").m_130940_(ChatFormatting.RED));
            return 0;
        }

        long verifyLockUntil = PlayerDataManager.getVerifyLockUntil(player.m_20148_());
        if (verifyLockUntil > System.currentTimeMillis()) {
            // Rounds the remaining lock time up to whole seconds, so a partial second counts as a
            // full one. For example, 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms left
            // gives 1.
            long remainSeconds = (verifyLockUntil - System.currentTimeMillis() + 999L) / 1000L;
            player.m_213846_(Component.m_237113_("验证失败次数过多，请 " + remainSeconds + " 秒后再试").m_130940_(ChatFormatting.RED));
            return 0;
        }

        LoginManager.clearVerify(player);

        UUID uuid = player.m_20148_();

        // Each digit is drawn from 0–9 independently, so digits may repeat. The answer is fixed by
        // the colour at the target position, not by a unique digit.
        int[] digits = new int[5];
        for (int i = 0; i < 5; i++) {
            digits[i] = RANDOM.nextInt(10);
        }

        // Fixed order matching the colour names below
        List<ChatFormatting> colorOrder = Arrays.asList(
                ChatFormatting.RED,
                ChatFormatting.DARK_BLUE,
                ChatFormatting.GREEN,
                ChatFormatting.GOLD,
                ChatFormatting.LIGHT_PURPLE);
        // The shuffle works on a copy, so colorOrder keeps the fixed order that the colour-name
        // lookup below relies on. Because the five colours are distinct, every position gets a
        // different colour.
        List<ChatFormatting> colorList = new ArrayList<>(colorOrder);
        Collections.shuffle(colorList, RANDOM);

        Map<Integer, ChatFormatting> colorMap = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            colorMap.put(i, colorList.get(i));
        }
        // The target position is uniform over 0–4. Its colour, looked up through colorMap, is what
        // the player is asked to pick.
        int targetPosition = RANDOM.nextInt(5);

        LoginManager.VerifyInfo info = new LoginManager.VerifyInfo(digits, colorMap, targetPosition);
        // The expiry is an absolute epoch-millisecond time 60 seconds ahead, which matches the 60
        // seconds stated in the message.
        info.expiry = System.currentTimeMillis() + 60_000L;
        try {
            // Puts the challenge straight into LoginManager's static verifyMap field by
            // reflection. A missing field, an access failure or a value that is not a
            // ConcurrentHashMap all land in the catch. The catch prints the trace and asks the
            // player to retry without sending any challenge.
            Field field = LoginManager.class.getDeclaredField("verifyMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            ConcurrentHashMap<UUID, LoginManager.VerifyInfo> map = (ConcurrentHashMap<UUID, LoginManager.VerifyInfo>) field
                    .get(null);
            map.put(uuid, info);
        } catch (Exception e) {
            e.printStackTrace();
            player.m_213846_(Component.m_237113_("验证码生成内部错误，请重试").m_130940_(ChatFormatting.RED));
            return 0;
        }

        MutableComponent msg = Component.m_237113_("")
                .m_7220_(Component.m_237113_(TextFormatter.LINE).m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  ⚠ 验证码 ").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(TextFormatter.LINE).m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_("\n"));

        msg.m_7220_(Component.m_237113_("  "));
        for (int i = 0; i < 5; i++) {
            ChatFormatting color = colorMap.get(i);
            String digitStr = String.valueOf(digits[i]);
            // Each digit is shown bold in its position's colour. Clicking it runs /yzing with that
            // digit, and hovering shows the digit together with its colour.
            MutableComponent clickableDigit = Component.m_237113_(digitStr)
                    .m_130938_(style -> style.m_131140_(color).m_131136_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/yzing " + digitStr))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("点击输入 " + color.m_126666_() + " 数字: " + digitStr))));
            msg.m_7220_(clickableDigit);
            msg.m_7220_(Component.m_237113_("  "));
        }

        String targetColorName = "";
        // Finds the target colour's index in colorOrder and maps it to a display name listed in
        // the same order. Because colorMap's colours are a shuffle of colorOrder, a match is
        // always found. For example, if the target position holds GOLD, i = 3 picks the fourth
        // name.
        for (int i = 0; i < colorOrder.size(); i++) {
            if (colorOrder.get(i) == colorMap.get(targetPosition)) {
                targetColorName = switch (i) {
                    case 0 -> "红色";
                    case 1 -> "深蓝色";
                    case 2 -> "绿色";
                    case 3 -> "金色";
                    case 4 -> "紫色";
                    default -> "";
                };
                break;
            }
        }

        msg.m_7220_(Component.m_237113_("\n\n"))
                .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("▶ 点击上方对应颜色的数字快速验证").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  "))
                .m_7220_(Component.m_237113_("▶ 或手动输入: ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("/yzing <数字>").m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("\n\n"))
                .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("请输入 ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(targetColorName).m_130944_(colorMap.get(targetPosition), ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_(" 的数字").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("  验证码有效 60 秒\n").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(TextFormatter.LINE).m_130940_(ChatFormatting.LIGHT_PURPLE));

        // Sent only after the challenge is stored, so no challenge is shown that was not stored.
        player.m_213846_(msg);
        return 1;
    }
}
