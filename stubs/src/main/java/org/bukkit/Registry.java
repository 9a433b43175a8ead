// Stand-in for the Paper API: the entries of one registry, by key.
package org.bukkit;

import java.util.Map;

public final class Registry<T> {

    private final Map<NamespacedKey, T> entries;

    public Registry(Map<NamespacedKey, T> entries) {
        this.entries = Map.copyOf(entries);
    }

    /** The entry under this key, or null. */
    public T get(NamespacedKey key) {
        return entries.get(key);
    }
}
