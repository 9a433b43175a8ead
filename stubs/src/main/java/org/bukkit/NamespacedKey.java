// Stand-in for the Paper API: a namespace:key identifier.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    private NamespacedKey(String namespace, String key) {
        // Paper refuses a namespace or key outside these characters.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key '" + namespace + ":" + key + "'");
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** {@code namespace:key}, or a bare key in the minecraft namespace; null when malformed. */
    public static NamespacedKey fromString(String text) {
        // An empty namespace, as in :stone, gives null here, where Bukkit falls back to minecraft.
        // Empty text also gives null here, where Bukkit throws IllegalArgumentException.
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        try {
            return new NamespacedKey(namespace, key);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
