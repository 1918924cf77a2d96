/*
 * Drives each player's login session through joining, ticks, dimension changes, respawn cloning
 * and logout. It keeps two records in step: the per-player LoginCapability and LoginManager's
 * logged-in map keyed by UUID. Joining injects the packet filter, starts a session and sends a
 * register or login prompt, and the tick handler then waits five ticks before recording the login
 * position. The tick and dimension handlers, and the clone handler when no old capability exists,
 * copy a logged-in state from the map into the capability; the tick and dimension handlers also
 * reinject the filter. Logout goes through LoginManager and clears the prompt flag.
 */
package com.garvomex.safelogin.event;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginCapability;
import com.garvomex.safelogin.manager.LoginCapabilityProvider;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.network.PacketFilterManager;
import com.garvomex.safelogin.util.TextFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "safe_login")
public class LoginEventHandler {

    /**
     * Runs at lowest priority, after other join handlers. When maintenance mode is on and
     * m_20310_(4) is false, the player gets the red maintenance message through the connection and
     * nothing else is set up: no packet filter, no session and no prompt.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (Config.isMaintenanceMode() && !player.m_20310_(4)) {
            player.f_8906_.m_9942_(
                    Component.m_237113_("服务器正在维护，请稍后重试").m_130940_(ChatFormatting.RED)
            );
            return;
        }
        SafeLoginMod.LOGGER.info("[SafeLogin] Player logged in: {}", player.m_7755_().getString());
        // The filter is injected before the capability check, so it is in place even when the
        // capability is missing and the handler returns early.
        PacketFilterManager.inject(player);
        LoginCapability cap = LoginManager.getCapability(player);
        if (cap == null) {
            SafeLoginMod.LOGGER.error("[SafeLogin] Capability null for {}", player.m_7755_().getString());
            return;
        }
        if (Config.isDebugMode()) {
            SafeLoginMod.LOGGER.debug("[SafeLogin] onPlayerLoggedIn - current loggedIn={}", cap.isLoggedIn());
        }
        // 如果已经登录，同步到内存映射表
        if (cap.isLoggedIn()) {
            LoginManager.setLoggedInStatus(player.m_20148_(), true);
        }
        if (!cap.isLoggedIn()) {
            // A first login position equal to BlockPos.f_121853_ counts as unset, so the position
            // is recorded only on the first unauthenticated join and kept across later ones.
            if (cap.getFirstLoginPos().equals(BlockPos.f_121853_)) {
                cap.setFirstLoginPos(player.m_20183_());
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Set first login pos for {}: {}", player.m_7755_().getString(), player.m_20183_());
                }
            }
            // A non-zero start time is what lets onPlayerTick begin its work. Clearing
            // positionInitialized and setting a delay of 5 makes the tick handler record the login
            // position on the sixth END tick after joining.
            cap.setLoginStartTime(System.currentTimeMillis());
            cap.setPositionInitialized(false);
            cap.setInitDelayTicks(5);
            // promptSent stops duplicate prompts while it stays set, and onPlayerLoggedOut clears
            // it. A null password hash means no account, so the register prompt is chosen; any
            // stored hash gets the login prompt.
            if (!cap.isPromptSent()) {
                String hash = PlayerDataManager.getPasswordHash(player.m_20148_());
                if (hash == null) {
                    SafeLoginMod.LOGGER.info("[SafeLogin] Sending register prompt to {}", player.m_7755_().getString());
                    player.m_213846_(TextFormatter.getRegisterPrompt());
                } else {
                    SafeLoginMod.LOGGER.info("[SafeLogin] Sending login prompt to {}", player.m_7755_().getString());
                    player.m_213846_(TextFormatter.getLoginPrompt());
                }
                cap.setPromptSent(true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work is done once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        LoginCapability cap = LoginManager.getCapability(player);

        // 如果 Capability 中有 loggedIn = true，直接跳过（已经登录无需处理）
        if (cap != null && cap.isLoggedIn()) {
            return;
        }

        // 如果 Capability 说没登录，再检查内存映射表
        Boolean loggedInFromMap = LoginManager.getLoggedInStatus(player.m_20148_());
        // A null entry means the map has no record and is treated like false; only an explicit
        // true restores the session.
        if (loggedInFromMap != null && loggedInFromMap) {
            // 内存中记录已登录，同步到 Capability 并恢复状态
            if (cap != null) {
                // Restores a finished login into the capability. The current position becomes both
                // login positions, the initialisation wait is skipped, and the prompt flag is set
                // so no prompt is resent. The filter is reinjected even when the capability is
                // null.
                cap.setLoggedIn(true);
                cap.setLoginPos(player.m_20183_());
                cap.setFirstLoginPos(player.m_20183_());
                cap.setPositionInitialized(true);
                cap.setInitDelayTicks(0);
                cap.setPromptSent(true);
                cap.setLoginStartTime(System.currentTimeMillis());
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Synced login state to Capability for {} during tick", player.m_7755_().getString());
                }
            }
            // 重新注入数据包过滤器
            PacketFilterManager.reinject(player);
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Restored login state from memory map for {} during tick", player.m_7755_().getString());
            }
            return;
        }

        // 处理登录中玩家：延迟若干 tick 后记录登录位置
        if (cap == null) return;
        // A start time of zero means no session has been started, so the position wait does not
        // run.
        if (cap.getLoginStartTime() == 0) return;
        if (!cap.isPositionInitialized()) {
            // Countdown trace: onPlayerLoggedIn sets 5, and the next five END ticks lower it to 4,
            // 3, 2, 1 and 0, returning each time. The sixth tick records the position and marks it
            // initialised, so later ticks skip this block.
            if (cap.getInitDelayTicks() > 0) {
                cap.setInitDelayTicks(cap.getInitDelayTicks() - 1);
                return;
            }
            cap.setLoginPos(player.m_20183_());
            cap.setPositionInitialized(true);
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Initialized login position for {} at {}", player.m_7755_().getString(), player.m_20183_());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        ServerPlayer player = (ServerPlayer) event.getEntity();
        // After LoginManager drops verification and login for the player, promptSent is cleared so
        // the next onPlayerLoggedIn sends a fresh prompt.
        LoginManager.clearVerify(player);
        LoginManager.logout(player);

        LoginCapability cap = LoginManager.getCapability(player);
        if (cap != null) cap.setPromptSent(false);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // 先检查内存映射表
        Boolean loggedInFromMap = LoginManager.getLoggedInStatus(player.m_20148_());
        // Only the map decides here. A player whose capability says logged in but whose map entry
        // is missing or false falls into the else branch, where nothing changes because that
        // branch's capability check fails.
        if (loggedInFromMap != null && loggedInFromMap) {
            // 已登录，保持登录状态，只更新必要信息
            PacketFilterManager.reinject(player);
            if (Config.isDebugMode()) {
                SafeLoginMod.LOGGER.debug("[SafeLogin] Dimension change for {} - kept login via memory map", player.m_7755_().getString());
            }
            // 同步到 Capability
            LoginCapability cap = LoginManager.getCapability(player);
            // This is the same restoration as in onPlayerTick. It applies only while the
            // capability still says not logged in, so an existing session keeps its positions and
            // start time.
            if (cap != null && !cap.isLoggedIn()) {
                cap.setLoggedIn(true);
                cap.setLoginPos(player.m_20183_());
                cap.setFirstLoginPos(player.m_20183_());
                cap.setPositionInitialized(true);
                cap.setInitDelayTicks(0);
                cap.setPromptSent(true);
                cap.setLoginStartTime(System.currentTimeMillis());
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Synced login state to Capability for {} during dimension change", player.m_7755_().getString());
                }
            }
        } else {
            // 未登录，重置位置以便重新初始化
            LoginCapability cap = LoginManager.getCapability(player);
            if (cap != null && !cap.isLoggedIn()) {
                // Makes the tick handler record a new login position five ticks after arrival in
                // the new dimension, instead of keeping the one from the old dimension.
                cap.setPositionInitialized(false);
                cap.setInitDelayTicks(5);
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Dimension change for {} - not logged in, position reset", player.m_7755_().getString());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;
        ServerPlayer oldPlayer = (ServerPlayer) event.getOriginal();

        // Either capability may be absent, and orElse(null) turns that into null. A missing new
        // capability ends the handler because there is nothing to write into.
        LoginCapability oldCap = oldPlayer.getCapability(LoginCapabilityProvider.LOGIN_CAPABILITY).orElse(null);
        LoginCapability newCap = newPlayer.getCapability(LoginCapabilityProvider.LOGIN_CAPABILITY).orElse(null);
        if (newCap == null) {
            SafeLoginMod.LOGGER.warn("[SafeLogin] New player capability is null during clone!");
            return;
        }

        boolean oldLoggedIn = oldCap != null && oldCap.isLoggedIn();
        if (Config.isDebugMode()) {
            SafeLoginMod.LOGGER.debug("[SafeLogin] onPlayerClone - oldPlayer loggedIn={}, isWasDeath={}, keepLoginAfterDeath={}",
                    oldLoggedIn, event.isWasDeath(), Config.isKeepLoginAfterDeath());
        }

        // Only a death with keepLoginAfterDeath off resets the session; a death with it on, or any
        // clone that is not a death, carries the old state over.
        boolean shouldReset = false;
        if (event.isWasDeath()) {
            if (!Config.isKeepLoginAfterDeath()) {
                shouldReset = true;
                if (Config.isDebugMode()) SafeLoginMod.LOGGER.debug("[SafeLogin] Death and keepLoginAfterDeath=false, will reset.");
            } else {
                if (Config.isDebugMode()) SafeLoginMod.LOGGER.debug("[SafeLogin] Death but keepLoginAfterDeath=true, will keep login.");
            }
        } else {
            if (Config.isDebugMode()) SafeLoginMod.LOGGER.debug("[SafeLogin] Not death, will copy state.");
        }

        if (shouldReset) {
            resetLoginState(newCap, newPlayer);
            if (Config.isDebugMode()) SafeLoginMod.LOGGER.debug("[SafeLogin] Reset login state for {}", newPlayer.m_7755_().getString());
        } else {
            // When an old capability exists every field is copied, including promptSent and the
            // wait counter, so a player in the middle of the countdown resumes where the old
            // entity stopped.
            if (oldCap != null) {
                // 直接复制旧 Capability 的所有字段 (保持登录、登录时间、位置等)
                newCap.setLoggedIn(oldCap.isLoggedIn());
                newCap.setLoginPos(oldCap.getLoginPos());
                newCap.setFirstLoginPos(oldCap.getFirstLoginPos());
                newCap.setLoginStartTime(oldCap.getLoginStartTime());
                newCap.setPositionInitialized(oldCap.isPositionInitialized());
                newCap.setInitDelayTicks(oldCap.getInitDelayTicks());
                newCap.setPromptSent(oldCap.isPromptSent());
                if (Config.isDebugMode()) {
                    SafeLoginMod.LOGGER.debug("[SafeLogin] Copied login state to new player: loggedIn={}, pos={}",
                            newCap.isLoggedIn(), newCap.getLoginPos());
                }
            } else {
                // 旧 Capability 为空，根据内存映射表恢复登录状态（如果之前是登录的）
                Boolean loggedInFromMap = LoginManager.getLoggedInStatus(newPlayer.m_20148_());
                if (loggedInFromMap != null && loggedInFromMap) {
                    newCap.setLoggedIn(true);
                    newCap.setLoginPos(newPlayer.m_20183_()); // 新玩家位置作为登录位置
                    newCap.setFirstLoginPos(newPlayer.m_20183_()); // 同样设置首次登录位置
                    newCap.setPositionInitialized(true); // 标记为已初始化
                    newCap.setInitDelayTicks(0);         // 无需延迟
                    newCap.setPromptSent(true);          // 已发送过提示，避免重复
                    newCap.setLoginStartTime(System.currentTimeMillis()); // 设置登录开始时间
                    if (Config.isDebugMode()) {
                        SafeLoginMod.LOGGER.debug("[SafeLogin] Restored login state from memory map for {}", newPlayer.m_7755_().getString());
                    }
                } else {
                    // 既没有旧 Capability，内存中也没有登录状态，重置为未登录
                    resetLoginState(newCap, newPlayer);
                    if (Config.isDebugMode()) {
                        SafeLoginMod.LOGGER.debug("[SafeLogin] Old cap null and no status in map, reset state for {}", newPlayer.m_7755_().getString());
                    }
                }
            }
        }

        // Any clone that ends not logged in gets a prompt right away, whatever promptSent held
        // before. The choice between register and login follows the password hash, as in
        // onPlayerLoggedIn.
        if (!newCap.isLoggedIn()) {
            String hash = PlayerDataManager.getPasswordHash(newPlayer.m_20148_());
            if (hash == null) {
                newPlayer.m_213846_(TextFormatter.getRegisterPrompt());
            } else {
                newPlayer.m_213846_(TextFormatter.getLoginPrompt());
            }
            newCap.setPromptSent(true);
        }
        // 如果是已登录状态，不需要发送提示
    }

    /**
     * Starts a fresh unauthenticated session at the player's current position with
     * positionInitialized true and no delay, so onPlayerTick does not record a position again. It
     * also clears verification, resets the stored password-failure values to 0 and 0, and writes
     * false to the memory map so the tick handler cannot restore the old login from it.
     */
    private static void resetLoginState(LoginCapability cap, ServerPlayer player) {
        cap.setLoggedIn(false);
        cap.setLoginPos(player.m_20183_());
        cap.setFirstLoginPos(player.m_20183_());
        cap.setLoginStartTime(System.currentTimeMillis());
        cap.setPositionInitialized(true);
        cap.setInitDelayTicks(0);
        cap.setPromptSent(false);
        LoginManager.clearVerify(player);
        PlayerDataManager.updatePasswordFail(player.m_20148_(), 0, 0);
        // 同步内存中的登录状态为 false
        LoginManager.setLoggedInStatus(player.m_20148_(), false);
    }
}
