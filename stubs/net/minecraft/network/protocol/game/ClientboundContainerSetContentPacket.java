// Stand-in for Minecraft 1.20.1's ClientboundContainerSetContentPacket: a container's whole content.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items,
        ItemStack carried) implements Packet<Object> {
}
