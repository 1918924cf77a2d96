/*
 * Attaches one LoginCapability to whoever holds this provider and saves it as NBT. getCapability
 * hands out a single lazy handle for LOGIN_CAPABILITY, and serializeNBT and deserializeNBT pass
 * straight to that same instance, so saved and handed-out state are one object.
 */
package com.garvomex.safelogin.manager;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Gives each player one LoginCapability and saves it with the player.
 */
public class LoginCapabilityProvider implements ICapabilitySerializable<CompoundTag> {
    /**
     * Looked up by the token's generic type, so every provider shares this one key.
     */
    public static final Capability<LoginCapability> LOGIN_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    private final LoginCapability capability = new LoginCapability();
    private final LazyOptional<LoginCapability> handle = LazyOptional.of(() -> capability);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Any other capability gets an empty optional.
        return LOGIN_CAPABILITY.orEmpty(cap, handle);
    }

    /**
     * After this the handed-out handle is empty.
     */
    public void invalidateCaps() {
        handle.invalidate();
    }

    @Override
    public CompoundTag serializeNBT() {
        return capability.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        capability.deserializeNBT(tag);
    }
}
