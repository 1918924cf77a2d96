// Stand-in for Minecraft 1.20.1's Direction, which capability look-ups take (null here).
package net.minecraft.core;

public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }
