/*
 * Checks the admin commands end to end by sending console lines and matching the printed output.
 * /forget alerts only op players and has a cooldown. /qpzm wipes a player's stored data and login
 * and is hidden from non-ops. /intercept depends on the maintenanceMode setting and kicks non-op
 * players.
 */
package com.garvomex.safelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginManager;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /forget, /qpzm and maintenance with /intercept, from op players and from the console.
 */
class AdminTest {

    @Test
    void forgetNotifiesOpsOnceWithinTheCooldown(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        // Peer joins without op so the test can show that the alert skips non-op players.
        test.run("join Boss 127.0.0.1 op", "join Peer 127.0.0.1", "join Lost 127.0.0.1");
        String out = test.run("Lost /forget");
        assertTrue(out.contains("[Boss] ⚠️ 玩家 Lost 忘记密码！请管理员输入 /qpzm Lost 重置。"), out);
        assertFalse(out.contains("[Peer]"), out);
        assertTrue(out.contains("[Lost] ℹ️ 已通知管理员"), out);
        out = test.run("Lost /forget");
        // Either number is accepted, since the remaining seconds depend on how much time passed
        // between the two calls.
        assertTrue(out.contains("冷却中，请等待 59 秒") || out.contains("冷却中，请等待 60 秒"), out);
        assertFalse(out.contains("[Boss]"), out);
    }

    @Test
    void resetRemovesDataAndLoginSoThePlayerRegistersAgain(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Root 127.0.0.1 op", "Root /zc abcd abcd", "join Mate 127.0.0.1", "Mate /zc abcd abcd",
                "join Reset 127.0.0.1", "Reset /zc abcd abcd");
        UUID uuid = test.server.player("Reset").m_20148_();
        // A non-op gets the game's generic unknown-command reply, so the command is not offered to
        // them at all.
        assertTrue(test.run("Mate /qpzm Reset").contains("Unknown or incomplete command"));
        assertTrue(test.run("Root /qpzm Ghost").contains("未找到玩家: Ghost"));
        String out = test.run("Root /qpzm Reset");
        assertTrue(out.contains("[Reset] disconnected: 您的密码已被管理员重置，请重新注册"), out);
        assertTrue(out.contains("[Root] ✅ 已重置玩家 Reset 的数据"), out);
        assertNull(PlayerDataManager.getPasswordHash(uuid));
        assertNull(LoginManager.getLoggedInStatus(uuid));

        assertTrue(test.run("join Reset 127.0.0.1").contains("欢迎首次进入服务器"));
        assertTrue(test.run("Reset /zc wxyz wxyz").contains("注册成功"));
        // Lines without a player name run from the console, whose replies are printed under
        // [Server].
        assertTrue(test.run("/qpzm Reset").contains("[Server] ✅ 已重置玩家 Reset 的数据"));
    }

    @Test
    void interceptNeedsTheSettingThenKeepsNonOpsOut(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        assertTrue(test.run("/intercept true").contains("请修改 safe_login-common.toml 中的 maintenanceMode 为 true"));
        // Stopping ends the first server, so the second start in the same folder reads the new
        // config and a fresh data cache.
        test.run("stop");

        test = TestServer.start(dir, "[general.maintenance]", "maintenanceMode = true");
        String out = test.run("join Admin 127.0.0.1 op", "join Guest 127.0.0.1");
        assertTrue(out.contains("[Guest] disconnected: 服务器正在维护，请稍后重试"), out);
        assertFalse(out.contains("[Admin] disconnected"), out);
        // Admin registers first, because commands other than the login ones are refused before
        // login.
        assertTrue(test.run("Admin /zc abcd abcd").contains("注册成功"));

        assertTrue(test.run("Admin /intercept false").contains("维护模式已关闭"));
        assertFalse(test.run("join Guest 127.0.0.1").contains("disconnected"));
        // Flipping the setting in code shows that /zc and /dl themselves refuse during
        // maintenance; it is set back before the console line below.
        Config.setMaintenanceMode(true);
        assertTrue(test.run("Guest /zc abcd abcd").contains("服务器正在维护"));
        assertTrue(test.run("Guest /dl abcd abcd").contains("服务器正在维护"));
        Config.setMaintenanceMode(false);
        out = test.run("/intercept true");
        assertTrue(out.contains("[Guest] disconnected: 服务器正在维护"), out);
        assertFalse(out.contains("[Admin] disconnected"), out);
    }
}
