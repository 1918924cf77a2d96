/*
 * Mod entry point that ties setup to Forge's lifecycle: construction registers the config, a
 * mod-bus handler registers the login capability type, and Forge-bus handlers attach that
 * capability to players, prepare state at server start, tear it down at stop and register the
 * commands. Server start copies the maintenance setting into Config's runtime flag and prepares
 * the AES key. Server stop drops the server reference and PlayerDataManager's cache. Per-player
 * authentication state lives in a static concurrent map keyed by UUID, and a shared single-thread
 * scheduler is exposed for timed work.
 */
package com.garvomex.safelogin;

import com.garvomex.safelogin.command.ForgetCommand;
import com.garvomex.safelogin.command.InterceptCommand;
import com.garvomex.safelogin.command.LoginCommand;
import com.garvomex.safelogin.command.RegisterCommand;
import com.garvomex.safelogin.command.ResetPasswordCommand;
import com.garvomex.safelogin.command.VerifyCommand;
import com.garvomex.safelogin.command.VerifyStartCommand;
import com.garvomex.safelogin.data.PlayerAuthState;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginCapability;
import com.garvomex.safelogin.manager.LoginCapabilityProvider;
import com.garvomex.safelogin.util.EncryptionUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(SafeLoginMod.MOD_ID)
public class SafeLoginMod {

    public static final String MOD_ID = "safe_login";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    /**
     * Namespaced key under which attachCapabilities adds the login provider to each player.
     */
    public static final ResourceLocation LOGIN_CAPABILITY_ID = new ResourceLocation(MOD_ID, "login_capability");

    /**
     * Runs PlayerEventHandler's login timeouts. Its thread is a daemon, so it never keeps the
     * process alive.
     */
    public static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SafeLogin-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private static MinecraftServer server;
    // 每个玩家的运行时认证状态（仅存内存）
    private static final Map<UUID, PlayerAuthState> playerStates = new ConcurrentHashMap<>();

    /**
     * Only registers the config. Forge loads it after every mod is constructed, so maintenanceMode
     * is read at server start.
     */
    public SafeLoginMod() {
        Config.register();
        LOGGER.info("[SafeLogin] Mod initialized");
    }

    /**
     * Returns null before the first server start and after a stop, so callers must handle null
     * outside that window.
     */
    public static MinecraftServer getServer() {
        return server;
    }

    /**
     * computeIfAbsent on the concurrent map creates a fresh PlayerAuthState on the first lookup
     * for a UUID and returns that same object afterwards, so two threads asking at once still
     * share one state.
     */
    public static PlayerAuthState getPlayerState(UUID uuid) {
        return playerStates.computeIfAbsent(uuid, k -> new PlayerAuthState());
    }

    /**
     * Listens on the mod bus, where Forge posts RegisterCapabilitiesEvent during loading.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModEvents {

        @SubscribeEvent
        public static void registerCapabilities(RegisterCapabilitiesEvent event) {
            event.register(LoginCapability.class);
        }
    }

    /**
     * No bus is given, so these handlers sit on the Forge event bus, where entity, server and
     * command events are posted.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID)
    public static class ForgeEvents {

        @SubscribeEvent
        public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            // Other entities get nothing, so only players carry the login capability.
            if (event.getObject() instanceof Player) {
                LoginCapabilityProvider provider = new LoginCapabilityProvider();
                event.addCapability(LOGIN_CAPABILITY_ID, provider);
                // Binds provider::invalidateCaps to the capability lifetime, so Forge calls it
                // when the player's capabilities are invalidated.
                event.addListener(provider::invalidateCaps);
                if (Config.isDebugMode()) {
                    LOGGER.debug("[SafeLogin] Attached capability with lifecycle binding to player");
                }
            }
        }

        @SubscribeEvent
        public static void onServerStarting(ServerStartingEvent event) {
            // Stored before the maintenance copy and key setup, so getServer already returns it
            // while they run; the maintenance copy repeats on every start, so a toggle made during
            // an earlier run does not carry over.
            server = event.getServer();
            // 从配置文件读取维护模式初始值
            Config.setMaintenanceMode(Config.COMMON.maintenanceMode.get());
            // Key setup runs once per server start, before any player can connect.
            EncryptionUtil.initAESKey(event.getServer());
            LOGGER.info("[SafeLogin] Server starting");
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Clearing the reference makes getServer return null again, matching the state before
            // the first start.
            server = null;
            // Drops PlayerDataManager's cached data, so nothing cached survives into a later
            // server start in the same process.
            PlayerDataManager.clearCache();
            LOGGER.info("[SafeLogin] Server stopped");
        }

        /**
         * Forge posts this each time the server builds its command dispatcher, so all seven
         * commands are registered again on every rebuild.
         */
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            RegisterCommand.register(event.getDispatcher());
            LoginCommand.register(event.getDispatcher());
            VerifyCommand.register(event.getDispatcher());
            ResetPasswordCommand.register(event.getDispatcher());
            ForgetCommand.register(event.getDispatcher());
            VerifyStartCommand.register(event.getDispatcher());
            InterceptCommand.register(event.getDispatcher());
            LOGGER.info("[SafeLogin] Commands registered");
        }
    }
}
