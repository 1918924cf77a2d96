// Stand-in for Minecraft 1.20.1's ServerboundCustomPayloadPacket: a mod channel message by its id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries no data buffer here, unlike the game's packet.
 */
public class ServerboundCustomPayloadPacket implements Packet<Object> {
    private final ResourceLocation identifier;

    public ServerboundCustomPayloadPacket(ResourceLocation identifier) { this.identifier = identifier; }

    /** The channel id. */
    public ResourceLocation m_179589_() { return identifier; }
}
