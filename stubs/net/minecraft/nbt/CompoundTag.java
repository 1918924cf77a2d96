// Stand-in for Minecraft 1.20.1's CompoundTag: named booleans, ints and longs; a missing key reads as
// 0 or false. Not the game's code.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public void m_128379_(String key, boolean value) { values.put(key, value); }
    public void m_128405_(String key, int value) { values.put(key, value); }
    public void m_128356_(String key, long value) { values.put(key, value); }

    /**
     * Other stored types read 0 here; the game converts numeric tags.
     */
    public int m_128451_(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    public long m_128454_(String key) { return values.get(key) instanceof Long l ? l : 0L; }
    public boolean m_128471_(String key) { return values.get(key) instanceof Boolean b && b; }
}
