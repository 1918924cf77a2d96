// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command (a player or the console)
// and at what permission level, and where its answers go. Not the game's code.
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** Whether a player runs the command. */
    public boolean m_230897_() { return entity instanceof ServerPlayer; }

    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public MinecraftServer m_81377_() { return server; }

    public Entity m_81373_() { return entity; }

    /** A failure, shown in red. */
    public void m_81352_(Component message) {
        send(Component.m_237113_("").m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /** A success; with broadcast, the other online ops are told too. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        send(text);
        if (!broadcast) return;
        String name = entity == null ? "Server" : entity.m_7755_().getString();
        // The game first checks the sendCommandFeedback rule and sends ops the echo in gray
        // italics; this stub checks no rule and uses gray only.
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (op != entity && op.m_20310_(2)) {
                op.m_213846_(Component.m_237113_("[" + name + ": " + text.getString() + "]").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            server.print("[Server] " + message.toAnsi(Style.EMPTY));
        }
    }
}
