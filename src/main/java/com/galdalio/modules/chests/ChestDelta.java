package com.galdalio.modules.chests;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The change in a chest between opening and closing, per material name.
 */
final class ChestDelta
{
    private ChestDelta()
    {
    }

    /** after − before per material: positive was put in, negative taken out; unchanged ones are left out. */
    static Map<String, Integer> diff(Map<String, Integer> before, Map<String, Integer> after)
    {
        Set<String> materials = new LinkedHashSet<>(before.keySet());
        materials.addAll(after.keySet());
        Map<String, Integer> deltas = new LinkedHashMap<>();
        for (String material : materials)
        {
            int delta = after.getOrDefault(material, 0) - before.getOrDefault(material, 0);
            if (delta != 0)
            {
                deltas.put(material, delta);
            }
        }
        return deltas;
    }
}
