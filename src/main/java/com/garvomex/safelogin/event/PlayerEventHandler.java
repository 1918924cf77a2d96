/*
 * Blocks everything a player does until their PlayerAuthState stage is exactly LOGGED_IN. On join
 * it looks up a stored password hash. With no hash the player is marked NOT_REGISTERED; with one
 * the player is marked REGISTERED and a 10-second kick is scheduled. Both paths send a prompt and
 * pass GameType.SPECTATOR. The action handlers cancel interaction, block breaking and placing,
 * attacks to or from a player, and item pickup whenever the stage is not LOGGED_IN. On logout any
 * pending kick task is cancelled and cleared.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.data.PlayerAuthState;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.util.TextFormatter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 所有玩家事件监听器。
 * 未登录 → 取消交互/破坏/放置/攻击/拾取。
 * 已登录 → 放行所有操作。
 */
@Mod.EventBusSubscriber(modid = "safe_login")
public class PlayerEventHandler {

    // ==================== 登录 / 登出 ====================

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        ServerPlayer player = (ServerPlayer) event.getEntity();
        PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());

        // 先检查密码数据是否存在
        String hash = PlayerDataManager.getPasswordHash(player.m_20148_());
        // A null hash means the player has no registration, and this branch schedules no timeout,
        // so only registered players face the 10-second kick.
        if (hash == null) {
            // 没有密码数据 → 提示注册
            authState.setState(PlayerAuthState.LoginState.NOT_REGISTERED);
            player.m_213846_(TextFormatter.getRegisterPrompt());
            // 切换成旁观模式
            player.m_143403_(GameType.SPECTATOR);
        } else {
            authState.setState(PlayerAuthState.LoginState.REGISTERED);
            player.m_213846_(TextFormatter.getLoginPrompt());
            // 切换成旁观模式
            player.m_143403_(GameType.SPECTATOR);
            // 启动 10 秒登录超时踢人
            scheduleKick(player, authState);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        ServerPlayer player = (ServerPlayer) event.getEntity();
        PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());
        // 取消可能残留的 kick 任务
        if (authState.getKickTask() != null) {
            // cancel(false) does not interrupt a run that has already started, so a check already
            // handed to the server thread still runs and rechecks the state itself.
            authState.getKickTask().cancel(false);
            authState.setKickTask(null);
        }
    }

    // ==================== 禁止交互 ====================

    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getEntity();
        // Skips the check when the level's m_5776_() is true, so the cancel and the message happen
        // only on the other side.
        if (player.m_9236_().m_5776_()) return;

        PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());
        // The test is equality with LOGGED_IN, so REGISTERED, NOT_REGISTERED and VERIFYING players
        // are all blocked.
        if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
            event.setCanceled(true);
            player.m_213846_(TextFormatter.error("请先登录或注册后再操作。"));
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // This handler requires the breaking player to be a ServerPlayer; the direct cast throws
        // ClassCastException for any other Player.
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());
        if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
            event.setCanceled(true);
            player.m_213846_(TextFormatter.error("请先登录。"));
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Entities that are not ServerPlayer place blocks unchecked.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());
        if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
            event.setCanceled(true);
            player.m_213846_(TextFormatter.error("请先登录。"));
        }
    }

    // ==================== 禁止攻击 / 被攻击 ====================

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // 被攻击方是玩家
        if (event.getEntity() instanceof ServerPlayer player) {
            // The victim and attacker checks run independently. When two players who are not
            // logged in fight, the event is cancelled and each gets their own message.
            PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());
            if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
                event.setCanceled(true);
                player.m_213846_(TextFormatter.error("请先登录。"));
            }
        }
        // 攻击方是玩家
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            // The attacker is taken from m_7639_() of the damage source. The attack is cancelled
            // even when the victim is logged in.
            PlayerAuthState authState = SafeLoginMod.getPlayerState(attacker.m_20148_());
            if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
                event.setCanceled(true);
                attacker.m_213846_(TextFormatter.error("请先登录再攻击。"));
            }
        }
    }

    // ==================== 禁止拾取物品 ====================

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        // Pickups by entities that are not ServerPlayer are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerAuthState authState = SafeLoginMod.getPlayerState(player.m_20148_());
        if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
            event.setCanceled(true);
            player.m_213846_(TextFormatter.error("请先登录。"));
        }
    }

    // ==================== 登录超时 ====================

    private static void scheduleKick(ServerPlayer player, PlayerAuthState authState) {
        // Cancels any earlier timer so that repeated joins leave only one live kick task; the
        // reference is replaced below.
        if (authState.getKickTask() != null) {
            authState.getKickTask().cancel(false);
        }
        // After 10 seconds the SCHEDULER thread hands the check to the server thread, which
        // rechecks the state at that moment, so a player who logs in first is not kicked even if
        // the task was never cancelled.
        ScheduledFuture<?> task = SafeLoginMod.SCHEDULER.schedule(() -> player.m_20194_().execute(() -> {
            if (authState.getState() != PlayerAuthState.LoginState.LOGGED_IN) {
                // Runs on the server thread through execute, so the kick happens there and not on
                // the SCHEDULER thread.
                player.f_8906_.m_9942_(Component.m_237113_("登录超时，请重新进入服务器。"));
            }
        }), 10, TimeUnit.SECONDS);
        // Stored so that logout, or a later call to scheduleKick, can cancel it.
        authState.setKickTask(task);
    }
}
