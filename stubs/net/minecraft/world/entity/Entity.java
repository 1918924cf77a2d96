// Stand-in for Minecraft 1.20.1's Entity with Forge's capabilities: identity, position, level and
// the capability providers that AttachCapabilitiesEvent attached. Not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import java.util.Map;
import java.util.UUID;

public class Entity {
    private final UUID uuid;
    private final String name;
    protected Level level;
    private double x;
    private double y;
    private double z;
    private boolean removed;
    private AttachCapabilitiesEvent<Entity> capabilities;

    public Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID m_20148_() { return uuid; }
    public Component m_7755_() { return Component.m_237113_(name); }
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Level m_9236_() { return level; }
    public boolean m_213877_() { return removed; }
    public void setRemoved() { removed = true; }
    public void setLevel(Level level) { this.level = level; }

    /** Moves the entity, as a movement packet does. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Shows a message: only players read them. */
    public void m_213846_(Component message) {
    }

    /** Teleports the entity. */
    public void m_6021_(double x, double y, double z) { setPos(x, y, z); }

    /** Sets the velocity; the stand-in has no motion, so there is nothing to stop. */
    public void m_20334_(double x, double y, double z) {
    }

    /**
     * No side argument is taken here, and the providers are asked even after invalidateCaps; Forge
     * takes a Direction and answers empty until reviveCaps.
     */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        if (capabilities != null) {
            for (ICapabilityProvider provider : capabilities.getCapabilities().values()) {
                LazyOptional<T> found = provider.getCapability(capability, null);
                if (found.isPresent()) return found;
            }
        }
        return LazyOptional.empty();
    }

    /** Host part: keeps what the AttachCapabilitiesEvent posted for this entity collected. */
    public void setCapabilities(AttachCapabilitiesEvent<Entity> event) { capabilities = event; }

    public Map<ResourceLocation, ICapabilityProvider> getCapabilityProviders() { return capabilities.getCapabilities(); }

    /** Runs the listeners added through AttachCapabilitiesEvent. */
    public void invalidateCaps() { capabilities.getListeners().forEach(Runnable::run); }
}
