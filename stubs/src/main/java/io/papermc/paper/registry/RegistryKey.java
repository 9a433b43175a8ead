// Stand-in for the Paper API: names a registry; each holds the constants the stand-in knows.
package io.papermc.paper.registry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;

public final class RegistryKey<T> {

    public static final RegistryKey<EntityType> ENTITY_TYPE = new RegistryKey<>(EntityType.values(), RegistryKey::byName);
    public static final RegistryKey<Sound> SOUND_EVENT = new RegistryKey<>(Sound.values(), Sound::getKey);
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>(Enchantment.values(), RegistryKey::byName);

    final Registry<T> registry;

    private RegistryKey(T[] values, Function<T, NamespacedKey> keyOf) {
        Map<NamespacedKey, T> entries = new HashMap<>();
        for (T value : values) {
            entries.put(keyOf.apply(value), value);
        }
        this.registry = new Registry<>(entries);
    }

    /**
     * Keys are built here from constant names in lower case, whereas Paper's keys come from the
     * game's own registries.
     */
    private static NamespacedKey byName(Enum<?> constant) {
        return NamespacedKey.minecraft(constant.name().toLowerCase(Locale.ROOT));
    }
}
