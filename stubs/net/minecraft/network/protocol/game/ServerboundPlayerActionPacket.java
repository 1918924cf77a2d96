// Stand-in for Minecraft 1.20.1's ServerboundPlayerActionPacket: digging, dropping and hand swaps.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/**
 * Lacks the direction and sequence number the game's packet carries.
 */
public class ServerboundPlayerActionPacket implements Packet<Object> {
    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM,
        RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND
    }

    private final Action action;
    private final BlockPos pos;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos) {
        this.action = action;
        this.pos = pos;
    }

    public Action m_134285_() { return action; }
    public BlockPos getPos() { return pos; }
}
