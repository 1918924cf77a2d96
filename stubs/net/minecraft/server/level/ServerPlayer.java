// Stand-in for Minecraft 1.20.1's ServerPlayer: a connected player whose messages, game mode changes
// and teleports the stand-in console prints as "[NAME] ...". Not the game's code.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import java.util.UUID;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;
    /** The connection. */
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, int permissionLevel) {
        super(level, uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer m_20194_() { return server; }

    private String prefix() { return "[" + m_7755_().getString() + "] "; }

    @Override
    public void m_213846_(Component message) { server.print(prefix() + message.toAnsi(Style.EMPTY)); }

    /**
     * This always returns true here, even for the current mode; the game returns false when the
     * mode does not change.
     */
    public boolean m_143403_(GameType type) {
        gameMode = type;
        server.print(prefix() + "game mode: " + type);
        return true;
    }

    public GameType getGameMode() { return gameMode; }

    /** Host part: keeps the game mode across a respawn, which shows the player nothing. */
    public void setGameMode(GameType type) { gameMode = type; }

    /**
     * The level is fixed at creation here; the game reads the server's op list.
     */
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    @Override
    public ServerLevel m_9236_() { return (ServerLevel) level; }

    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
        server.print(prefix() + "teleported to " + x + " " + y + " " + z);
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this, permissionLevel); }
}
