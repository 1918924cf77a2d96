// Stand-in for Forge's AttachCapabilitiesEvent: collects the providers and invalidation listeners.
package net.minecraftforge.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachCapabilitiesEvent<T> extends Event {
    private final T object;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    public AttachCapabilitiesEvent(T object) { this.object = object; }

    public T getObject() { return object; }

    /**
     * A repeated key replaces the provider here, while Forge throws IllegalStateException on a
     * duplicate key.
     */
    public void addCapability(ResourceLocation key, ICapabilityProvider provider) { capabilities.put(key, provider); }

    public void addListener(Runnable listener) { listeners.add(listener); }

    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() { return capabilities; }
    public List<Runnable> getListeners() { return listeners; }
}
