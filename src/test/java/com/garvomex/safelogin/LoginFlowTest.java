/*
 * Walks through registering with /zc, logging in with /dl, and the digit check with /verify_start
 * and /yzing that a changed address triggers. Tests read state from the printed replies and
 * directly through LoginManager and PlayerDataManager. Some seed PlayerDataManager with hand-made
 * fail counts, lock times or hashes to reach a case without waiting. Where a test needs a changed
 * config, it stops the server and starts a new one in the same folder.
 */
package com.garvomex.safelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.manager.LoginManager;
import com.garvomex.safelogin.util.EncryptionUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Register, log in and the address check, driven through the stand-in server's console lines.
 * Each test has its own player names, because the mod keeps its data cache until a server stops.
 */
class LoginFlowTest {

    private static boolean loggedIn(TestServer test, String name) {
        return LoginManager.isLoggedIn(test.server.player(name));
    }

    private static UUID uuid(TestServer test, String name) {
        return test.server.player(name).m_20148_();
    }

    /**
     * The digit the player must answer with, read from LoginManager's pending check; every test
     * reads it after /verify_start.
     */
    private static int targetDigit(TestServer test, String name) {
        return LoginManager.getVerifyInfo(test.server.player(name)).targetDigit;
    }

    @Test
    void joiningPromptsAndPutsInSpectator(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        String out = test.run("join Jo 127.0.0.1");
        assertTrue(out.contains("欢迎首次进入服务器"), out);
        // A player who has not logged in is kept in spectator mode, both on first join and on
        // return.
        assertEquals(GameType.SPECTATOR, test.server.player("Jo").getGameMode());
        test.run("Jo /zc abcd abcd", "quit Jo");
        out = test.run("join Jo 127.0.0.1");
        assertTrue(out.contains("欢迎回来，请登录"), out);
        assertEquals(GameType.SPECTATOR, test.server.player("Jo").getGameMode());
    }

    @Test
    void registerRefusesBadInputThenSavesAndLetsThePlayerAct(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Reg 127.0.0.1");
        ServerPlayer player = test.server.player("Reg");
        // post returns true when a listener cancelled the event, so before login the right click
        // is refused.
        assertTrue(test.server.forgeBus.post(new PlayerInteractEvent.RightClickItem(player)));
        assertTrue(test.run("Reg /zc abcd abce").contains("两次密码不一致"));
        // Three characters are refused; four is the shortest length accepted.
        assertTrue(test.run("Reg /zc abc abc").contains("密码至少4位"));
        assertTrue(test.run("Reg /zc abcd abcd").contains("注册成功"));
        assertTrue(loggedIn(test, "Reg"));
        // Registering logs the player in and ends in survival mode.
        assertEquals(GameType.SURVIVAL, player.getGameMode());
        assertFalse(test.server.forgeBus.post(new PlayerInteractEvent.RightClickItem(player)));
        assertTrue(test.run("Reg /zc abcd abcd").contains("您已登录，无需注册"));

        String data = Files.readString(dir.resolve("world/safe_login_data.json"));
        // The stored hash starts with the current ITERATIONS count.
        assertTrue(data.contains("\"passwordHash\": \"120000:"), data);
        // Neither the password nor the plain address appears in the file.
        assertFalse(data.contains("abcd") || data.contains("127.0.0.1"), data);
        // The stored address decrypts back to the original with the world's key.
        assertEquals("127.0.0.1", EncryptionUtil.decryptIP(PlayerDataManager.getEncryptedIP(player.m_20148_())));

        test.run("quit Reg", "join Reg 127.0.0.1");
        // After rejoining, a second /zc is refused, so it cannot replace the password.
        assertTrue(test.run("Reg /zc efgh efgh").contains("您已注册，请直接登录"));
    }

    @Test
    void loginRefusesAndLocksAfterMaxFails(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir, "[general.security]", "passwordMaxFails = 2");
        test.run("join Nobody 127.0.0.1");
        assertTrue(test.run("Nobody /dl abcd abcd").contains("未注册，请先注册"));
        test.run("join Lock 127.0.0.1", "Lock /zc abcd abcd", "quit Lock", "join Lock 127.0.0.1");
        // A mismatched confirmation is refused before the password is checked, so it does not
        // count as a failure. After it and one wrong password, the count is 1.
        assertTrue(test.run("Lock /dl abcd abce").contains("两次密码不一致"));
        assertTrue(test.run("Lock /dl wxyz wxyz").contains("密码错误"));
        assertEquals(1, PlayerDataManager.getPasswordFailCount(uuid(test, "Lock")));
        // With passwordMaxFails = 2, the second wrong password starts a 30-second lock.
        assertTrue(test.run("Lock /dl wxyz wxyz").contains("已锁定 30 秒"));
        String out = test.run("Lock /dl abcd abcd");
        // While the lock holds, even the right password is refused with the time left.
        assertTrue(out.contains("密码已被锁定，剩余 "), out);
        assertFalse(loggedIn(test, "Lock"));
    }

    @Test
    void lockExpiryLetsTheRightPasswordInAndClearsTheCount(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Expire 127.0.0.1", "Expire /zc abcd abcd", "quit Expire", "join Expire 127.0.0.1");
        UUID uuid = uuid(test, "Expire");
        // Five fails with a lock that ended a millisecond ago: the next right password passes and
        // both values are reset to 0.
        PlayerDataManager.updatePasswordFail(uuid, 5, System.currentTimeMillis() - 1);
        assertTrue(test.run("Expire /dl abcd abcd").contains("登录成功"));
        assertEquals(0, PlayerDataManager.getPasswordFailCount(uuid));
        assertEquals(0, PlayerDataManager.getPasswordLockUntil(uuid));
    }

    @Test
    void olderHashLogsInAndIsUpgraded(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Old 127.0.0.1", "Old /zc abcd abcd", "quit Old", "join Old 127.0.0.1");
        UUID uuid = uuid(test, "Old");
        String ip = PlayerDataManager.getEncryptedIP(uuid);
        // Replaces the stored hash with one of 1000 iterations, keeping the encrypted address.
        PlayerDataManager.savePlayer(uuid, EncryptionUtil.hashPassword("abcd", new byte[16], 1000), ip);
        assertTrue(test.run("Old /dl abcd abcd").contains("登录成功"));
        String upgraded = PlayerDataManager.getPasswordHash(uuid);
        // Logging in with the older hash rewrites it at 120000 iterations, while the address
        // string stays exactly the same.
        assertEquals(120000, EncryptionUtil.getStoredIterations(upgraded));
        assertTrue(EncryptionUtil.checkPassword("abcd", upgraded));
        assertEquals(ip, PlayerDataManager.getEncryptedIP(uuid));
    }

    @Test
    void changedAddressNeedsTheCheckUnlessItIsOff(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Move 127.0.0.1", "Move /zc abcd abcd", "quit Move", "join Move 127.0.0.2");
        String out = test.run("Move /dl abcd abcd");
        // A login from an address other than the saved one is held back for the digit check.
        assertTrue(out.contains("本次登入IP与上次不同"), out);
        assertFalse(loggedIn(test, "Move"));
        test.run("stop");

        // With enableIpVerify off, the third address logs straight in.
        test = TestServer.start(dir, "[general.features]", "enableIpVerify = false");
        test.run("join Move 127.0.0.3");
        assertTrue(test.run("Move /dl abcd abcd").contains("登录成功"));
    }

    @Test
    void colourCheckLogsInAndBindsTheNewAddress(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Check 127.0.0.1", "Check /zc abcd abcd");
        assertTrue(test.run("Check /verify_start").contains("您已登录，无需验证"));
        test.run("quit Check", "join Check 127.0.0.2", "Check /dl abcd abcd");
        // /yzing before /verify_start has no code to check and points back to /dl.
        assertTrue(test.run("Check /yzing 1").contains("当前没有待验证的验证码，请先 /dl"));
        String out = test.run("Check /verify_start");
        assertTrue(out.contains("验证码") && out.contains("的数字"), out);
        int right = targetDigit(test, "Check");
        // (right + 1) % 10 is always a different digit from 0 to 9; for example, 9 gives 0. One
        // miss leaves 4 tries.
        out = test.run("Check /yzing " + (right + 1) % 10);
        assertTrue(out.contains("剩余尝试次数: 4"), out);
        assertTrue(test.run("Check /yzing " + right).contains("验证通过，登录成功"));
        assertTrue(loggedIn(test, "Check"));
        test.run("quit Check", "join Check 127.0.0.2");
        assertTrue(test.run("Check /dl abcd abcd").contains("登录成功"));
    }

    @Test
    void fifthWrongDigitLocksTheCheck(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Wrong 127.0.0.1", "Wrong /zc abcd abcd", "quit Wrong", "join Wrong 127.0.0.2", "Wrong /verify_start");
        int wrong = (targetDigit(test, "Wrong") + 1) % 10;
        // Five wrong answers in a row lock the check for five minutes, which /verify_start then
        // reports as 300 seconds.
        String out = test.run("Wrong /yzing " + wrong, "Wrong /yzing " + wrong, "Wrong /yzing " + wrong,
                "Wrong /yzing " + wrong, "Wrong /yzing " + wrong);
        assertTrue(out.contains("已锁定 5 分钟"), out);
        assertTrue(test.run("Wrong /verify_start").contains("验证失败次数过多，请 300 秒后再试"));
        assertFalse(loggedIn(test, "Wrong"));
    }

    @Test
    void failWindowRestartsAfterItsMinutes(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Window 127.0.0.1", "Window /zc abcd abcd", "quit Window", "join Window 127.0.0.2", "Window /verify_start");
        UUID uuid = uuid(test, "Window");
        // Four fails whose window began six minutes ago; the next miss still reports 4 tries left,
        // so the old fails no longer count.
        PlayerDataManager.updateVerifyFail(uuid, 4, System.currentTimeMillis() - 6 * 60 * 1000L, 0);
        String out = test.run("Window /yzing " + (targetDigit(test, "Window") + 1) % 10);
        assertTrue(out.contains("剩余尝试次数: 4"), out);
    }

    @Test
    void leavingClearsLogin(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Leave 127.0.0.1", "Leave /zc abcd abcd", "quit Leave");
        String out = test.run("join Leave 127.0.0.1");
        assertTrue(out.contains("欢迎回来，请登录"), out);
        assertFalse(loggedIn(test, "Leave"));
        // After quitting and rejoining, the right click is cancelled again.
        assertTrue(test.server.forgeBus.post(new PlayerInteractEvent.RightClickItem(test.server.player("Leave"))));
    }

    @Test
    void restartKeepsDataAndKey(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Again 127.0.0.1", "Again /zc abcd abcd", "stop");
        String key = Files.readString(dir.resolve("world/safe_login_aes.key"));
        test = TestServer.start(dir);
        // On a second start the key file is read, not regenerated, so stored addresses still
        // decrypt.
        assertEquals(key, Files.readString(dir.resolve("world/safe_login_aes.key")));
        test.run("join Again 127.0.0.1");
        assertTrue(test.run("Again /dl abcd abcd").contains("登录成功"));
    }

    @Test
    void anotherWorldInTheSameProcessHasItsOwnData(@TempDir Path dir) throws Exception {
        TestServer.start(dir.resolve("a")).run("join Two 127.0.0.1", "Two /zc abcd abcd", "stop");
        TestServer test = TestServer.start(dir.resolve("b"));
        assertTrue(test.run("join Two 127.0.0.1").contains("欢迎首次进入服务器"));
        test.run("join Other 127.0.0.1", "Other /zc abcd abcd");
        // Other registers so the second world's data file gets written, and that file holds no
        // entry for Two from the first world.
        assertFalse(Files.readString(dir.resolve("b/world/safe_login_data.json")).contains(uuid(test, "Two").toString()));
    }
}
