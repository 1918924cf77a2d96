// Stand-in for Minecraft 1.20.1's GameType: the modes the mod sets.
package net.minecraft.world.level;

/**
 * Minecraft also has CREATIVE and ADVENTURE.
 */
public enum GameType { SURVIVAL, SPECTATOR }
