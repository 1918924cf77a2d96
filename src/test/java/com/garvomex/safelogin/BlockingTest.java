/*
 * Checks what the mod blocks for a player who has joined but not logged in, and that everything
 * works again after /zc or /dl. This covers commands, network packets, clicks, breaking and
 * placing, pickups, combat, mob targeting and walking away. Each test starts a server in a
 * temporary folder, feeds it console and player-action lines, and counts or matches markers in the
 * printed output. It also covers the login timeouts and whether login survives death and a change
 * of dimension.
 */
package com.garvomex.safelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvomex.safelogin.manager.LoginManager;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the mod blocks before login and lets through after, and login across death, dimension and
 * timeouts, driven through the stand-in server's player-action lines.
 */
class BlockingTest {

    /**
     * Counts matches by splitting with limit -1, which keeps trailing empty pieces, so a match at
     * the very end still counts. For example, count("a cancelled b cancelled", "cancelled") splits
     * into ["a ", " b ", ""] and returns 2. The part is read as a regular expression; the markers
     * passed in use no special characters.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void onlyWhitelistedCommandsRunBeforeLogin(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Cmd 127.0.0.1 op");
        String out = test.run("Cmd /intercept true", "Cmd /intercept true");
        // Two refused commands print the login prompt only once, and the command itself never
        // runs, so no maintenance reply appears.
        assertEquals(1, count(out, "请先登录或注册！"), out);
        assertFalse(out.contains("维护模式"), out);
        // /verify_start and /forget are among the commands let through before login.
        assertTrue(test.run("Cmd /verify_start").contains("验证码"));
        assertTrue(test.run("Cmd /forget").contains("已通知管理员"));
        test.run("Cmd /zc abcd abcd");
        // After registering, the command runs and reaches its own config check.
        assertTrue(test.run("Cmd /intercept true").contains("维护模式未在配置文件中启用"));
    }

    @Test
    void packetsAreFilteredUntilLogin(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Pkt 127.0.0.1");
        assertTrue(test.run("Pkt say hi").contains("ServerboundChatPacket dropped"));
        String out = test.run("Pkt drop");
        // Besides the drop action being dropped, the inventory contents are sent back to the
        // player.
        assertTrue(out.contains("ServerboundPlayerActionPacket dropped") && out.contains("<ClientboundContainerSetContentPacket>"), out);
        // Custom payloads are filtered by channel: ftbquests:sync is dropped while minecraft:brand
        // is handled.
        assertTrue(test.run("Pkt payload ftbquests:sync").contains("dropped"));
        assertTrue(test.run("Pkt payload minecraft:brand").contains("handled"));
        for (String packet : new String[] {"ServerboundInteractPacket", "ServerboundContainerButtonClickPacket",
                "ServerboundSetCreativeModeSlotPacket", "ServerboundEditBookPacket", "ServerboundSignUpdatePacket"}) {
            assertTrue(test.run("Pkt packet " + packet).contains(packet + " dropped"), packet);
        }
        assertTrue(test.run("Pkt click").contains("dropped"));
        // Outside strict mode, a packet type not on the blocked list, such as a swing, is handled.
        assertTrue(test.run("Pkt packet ServerboundSwingPacket").contains("handled"));

        test.run("Pkt /zc abcd abcd");
        out = test.run("Pkt say hi", "Pkt drop", "Pkt payload ftbquests:sync", "Pkt click", "Pkt packet ServerboundInteractPacket");
        assertFalse(out.contains("Packet dropped"), out);
        // After login the drop goes through and is announced with the stack's count and item.
        assertTrue(out.contains("<Pkt> hi") && out.contains("Pkt dropped 16 minecraft:bread"), out);
    }

    @Test
    void chatAndUnknownPacketsFollowTheirSettings(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir, "[general.network]", "allowChatBeforeLogin = true", "strictPacketMode = true");
        test.run("join Strict 127.0.0.1");
        assertTrue(test.run("Strict say hi").contains("<Strict> hi"));
        // With strictPacketMode on, the swing that default mode lets through is dropped, while
        // keep-alive is still handled.
        assertTrue(test.run("Strict packet ServerboundSwingPacket").contains("dropped"));
        assertTrue(test.run("Strict packet ServerboundKeepAlivePacket").contains("handled"));
    }

    @Test
    void interactionsAreCancelledUntilLogin(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Act 127.0.0.1", "join Other 127.0.0.1", "Other /zc abcd abcd");
        String out = test.run("Act use 8 64 8", "Act useitem", "Act interact Other");
        // Three refused right-click style actions give one restriction message, though each event
        // is cancelled.
        assertEquals(1, count(out, "操作受限"), out);
        assertTrue(out.contains("RightClickBlock cancelled") && out.contains("RightClickItem cancelled")
                && out.contains("EntityInteract cancelled"), out);
        out = test.run("Act break 8 64 8");
        assertTrue(out.contains("LeftClickBlock cancelled") && out.contains("BreakEvent cancelled"), out);
        assertTrue(out.contains("<ClientboundBlockUpdatePacket>") && out.contains("<ClientboundContainerSetContentPacket>")
                && out.contains("操作受限"), out);
        // The block at 8 64 8 is still stone, so cancelling both break events left the world
        // unchanged.
        assertEquals(BlockState.STONE, test.server.overworld.getBlockState(new BlockPos(8, 64, 8)));
        out = test.run("Act place 9 65 9", "Act pickup", "Act attack Other", "Other attack Act", "Act hurt", "Act targeted");
        assertTrue(out.contains("EntityPlaceEvent cancelled") && out.contains("请先登录。"), out);
        assertTrue(out.contains("EntityItemPickupEvent cancelled") && out.contains("AttackEntityEvent cancelled"), out);
        // Act is attacked twice, once by Other and once by the hurt action, and both attacks on
        // Act are cancelled.
        assertEquals(2, count(out, "Act: LivingAttackEvent cancelled"), out);
        // A zombie does not pick a player who is not logged in as its target.
        assertTrue(out.contains("zombie targets nobody"), out);

        test.run("Act /zc abcd abcd");
        out = test.run("Act use 8 64 8", "Act useitem", "Act interact Other", "Act break 8 64 8", "Act place 9 65 9",
                "Act pickup", "Act attack Other", "Act hurt", "Act targeted");
        assertFalse(out.contains("cancelled"), out);
        assertTrue(out.contains("LivingHurtEvent allowed") && out.contains("zombie targets Act"), out);
        assertEquals(BlockState.AIR, test.server.overworld.getBlockState(new BlockPos(8, 64, 8)));
    }

    @Test
    void movingAwayIsPutBackUntilLogin(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Walk 127.0.0.1", "tick 6");
        assertFalse(test.run("Walk move 9.5 65 8.5", "tick").contains("teleported"));
        // A one-block step is allowed, but a step of 3.5 blocks along x, or a climb to y 69, puts
        // the player back at 8.5 66.0 8.5.
        assertTrue(test.run("Walk move 12 65 8.5", "tick").contains("teleported to 8.5 66.0 8.5"));
        assertTrue(test.run("Walk move 8.5 69 8.5", "tick").contains("teleported"));
        test.run("Walk /zc abcd abcd");
        assertFalse(test.run("Walk move 30 70 30", "tick").contains("teleported"));
    }

    @Test
    void notLoggedInPlayersAreKickedAtTheTimeout(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir, "[general.timeout]", "loginTimeoutSeconds = 5");
        test.run("join Slow 127.0.0.1", "join Fast 127.0.0.1", "Fast /zc abcd abcd");
        // Waiting just past the 5-second limit, then ticking, gives the timeout check its chance
        // to run.
        String out = test.run("wait 5.1", "tick 20");
        assertTrue(out.contains("[Slow] disconnected: 登录超时（5秒）"), out);
        assertFalse(out.contains("[Fast] disconnected"), out);
    }

    @Test
    void registeredPlayerIsKickedAfterTenSecondsUnlessLoggedIn(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Stay 127.0.0.1", "Stay /zc abcd abcd", "join Late 127.0.0.1", "Late /zc abcd abcd",
                "quit Stay", "quit Late", "join Stay 127.0.0.1", "join Late 127.0.0.1", "Stay /dl abcd abcd");
        // Returning registered players are kicked after about ten seconds, although the default
        // timeout written to the config is 30 seconds. Only Late, who never ran /dl, is kicked.
        String out = test.run("wait 10.5", "tick");
        assertTrue(out.contains("[Late] disconnected: 登录超时，请重新进入服务器。"), out);
        assertFalse(out.contains("[Stay] disconnected"), out);
    }

    @Test
    void deathKeepsLoginOnlyWhenConfigured(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Die 127.0.0.1", "Die /zc abcd abcd", "Die die");
        assertTrue(LoginManager.isLoggedIn(test.server.player("Die")));
        assertTrue(test.run("Die useitem").contains("RightClickItem allowed"));
        // Stopping lets the next start read the changed config and a fresh data cache.
        test.run("stop");

        test = TestServer.start(dir, "[general.features]", "keepLoginAfterDeath = false");
        test.run("join Die 127.0.0.1", "Die /dl abcd abcd");
        String out = test.run("Die die");
        // With keepLoginAfterDeath off, dying logs the player out and shows the login prompt
        // again.
        assertTrue(out.contains("欢迎回来，请登录"), out);
        assertFalse(LoginManager.isLoggedIn(test.server.player("Die")));
        assertTrue(test.run("Die useitem").contains("RightClickItem cancelled"));
    }

    @Test
    void dimensionChangeKeepsLoginAndReanchors(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        test.run("join Trip 127.0.0.1", "Trip /zc abcd abcd", "Trip travel");
        assertTrue(LoginManager.isLoggedIn(test.server.player("Trip")));
        test.run("join Anchor 127.0.0.1", "tick 6", "Anchor move 9.5 65 8.5", "Anchor travel", "tick 6");
        // Moving on from where Anchor travelled is not pulled back, so the new dimension set a new
        // anchor.
        assertFalse(test.run("Anchor move 11 65 8.5", "tick").contains("teleported"));
    }
}
