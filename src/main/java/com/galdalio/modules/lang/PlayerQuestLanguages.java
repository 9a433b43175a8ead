/*
 * Keeps each player's /questlang language in a concurrent map backed by player-quest-languages.yml
 * under players.<uuid>.language. load replaces the map from disk, set changes one entry and writes
 * the whole map back at once, and stored names are trimmed and lower-cased on both paths.
 */
package com.galdalio.modules.lang;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.storage.YamlStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player {@code /questlang} overrides, kept in their own file.
 */
public final class PlayerQuestLanguages {

    private final YamlStore store;
    private final Map<UUID, String> byPlayer = new ConcurrentHashMap<>();

    public PlayerQuestLanguages(GaldaLioPlugin plugin) {
        this.store = new YamlStore(plugin, "player-quest-languages.yml");
    }

    public void load() {
        // Cleared first so entries removed from the file by hand do not survive a reload.
        byPlayer.clear();
        store.reload();
        ConfigurationSection root = store.config().getConfigurationSection("players");
        if (root == null) {
            return;
        }
        for (String raw : root.getKeys(false)) {
            try {
                String language = root.getString(raw + ".language", "");
                if (language != null && !language.isBlank()) {
                    // UUID.fromString throws IllegalArgumentException on a malformed key, caught
                    // below; a value of " FR " is stored as "fr".
                    byPlayer.put(UUID.fromString(raw), language.trim().toLowerCase(Locale.ROOT));
                }
            } catch (IllegalArgumentException ignored) {
                // An entry with a bad UUID; skip it rather than refuse to load the rest.
            }
        }
    }

    public void save() {
        // Built from the map alone, so a cleared override disappears from the file instead of
        // lingering.
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of(
            "GaldaLio - per-player /questlang overrides for quest content."));
        byPlayer.forEach((uuid, language) -> out.set("players." + uuid + ".language", language));
        store.replace(out);
        store.save();
    }

    /** The stored override, or {@code null} when the player has none. */
    public String get(UUID playerId) {
        // ConcurrentHashMap rejects null keys, so this guard returns null instead of throwing.
        return playerId == null ? null : byPlayer.get(playerId);
    }

    public boolean has(UUID playerId) {
        return get(playerId) != null;
    }

    /** Set or clear an override, and persist immediately. */
    public void set(UUID playerId, String language) {
        if (playerId == null) {
            return;
        }
        // Null or blank clears the entry, which is how /questlang reset removes an override.
        if (language == null || language.isBlank()) {
            byPlayer.remove(playerId);
        } else {
            byPlayer.put(playerId, language.trim().toLowerCase(Locale.ROOT));
        }
        save();
    }
}
