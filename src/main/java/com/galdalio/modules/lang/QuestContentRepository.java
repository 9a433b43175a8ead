/*
 * Loads each configured language's quest text into its own flat map of lower-case dotted keys,
 * first from the copy bundled in the jar, then from the file in the data folder, whose keys
 * overwrite the bundled ones. lookup reads the requested language, then the default language,
 * warning once per missing language and key pair. load must run before lookups; each call rebuilds
 * every map, clears the warning memory and logs how many default-language keys each other language
 * lacks.
 */
package com.galdalio.modules.lang;

import com.galdalio.GaldaLioPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The quest-content files, one ({@code quest-content_<lang>.yml}) per language, flattened into
 * dotted keys. Built-in defaults are read from the jar, live files are layered over the top, and a
 * missing key falls back to the default language rather than blanking text.
 */
public final class QuestContentRepository {

    private final GaldaLioPlugin plugin;
    /**
     * Insertion order follows plugin.languages(), and keyCounts reports in that order.
     */
    private final Map<String, Map<String, String>> byLanguage = new LinkedHashMap<>();
    /**
     * Holds "language:key" ids already warned about, so a missing key is logged once between
     * loads.
     */
    private final Set<String> warned = new HashSet<>();

    public QuestContentRepository(GaldaLioPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        byLanguage.clear();
        warned.clear();

        for (String language : plugin.languages()) {
            Map<String, String> values = new HashMap<>();
            readBundled(language, values);
            // Live after bundled: a key in both ends with the live value, and keys found only in
            // the jar stay.
            readLive(language, values);
            byLanguage.put(language, values);
        }

        auditSummary();
    }

    private void readBundled(String language, Map<String, String> target) {
        // Any failure here is logged and this language keeps whatever was read, so one bad bundled
        // file does not stop the others loading.
        try (InputStream in = plugin.getResource("quest-content_" + language + ".yml")) {
            if (in != null) {
                flatten(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)),
                    "", target);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read bundled quest-content_" + language + ".yml: " + e.getMessage());
        }
    }

    private void readLive(String language, Map<String, String> target) {
        File file = new File(plugin.getDataFolder(), "quest-content_" + language + ".yml");
        if (file.isFile()) {
            flatten(YamlConfiguration.loadConfiguration(file), "", target);
        }
    }

    private void flatten(ConfigurationSection section, String prefix, Map<String, String> target) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Nested sections become dotted paths: quests, then q1, then name: Hi is stored as
            // quests.q1.name = Hi.
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                flatten(section.getConfigurationSection(key), path, target);
                continue;
            }
            Object value = section.get(key);
            // List values are skipped.
            if (value != null && !(value instanceof List)) {
                // Keys are lower-cased here and in lookup so casing in files or callers does not
                // matter; numbers and booleans are stored as their text.
                target.put(path.toLowerCase(Locale.ROOT), String.valueOf(value));
            }
        }
    }

    /** The translated value, or {@code null} if neither the language nor the default has it. */
    public String lookup(String language, String key) {
        if (key == null) {
            return null;
        }
        String normalized = key.toLowerCase(Locale.ROOT);
        String value = valueIn(language, normalized);
        if (value != null) {
            return value;
        }
        // Reached when the language lacks the key, holds a blank value or is not loaded; a miss in
        // the default too returns null with no warning, leaving QuestContentText to use its own
        // fallback.
        String fallback = valueIn(plugin.messages().defaultLanguage(), normalized);
        if (fallback != null) {
            warnOnce(language + ":" + normalized,
                "Missing quest content '" + normalized + "' for language '" + language
                    + "'; using " + plugin.messages().defaultLanguage() + ".");
        }
        return fallback;
    }

    private String valueIn(String language, String key) {
        // Language names are matched lower-cased, and a null language is looked up under the empty
        // name instead of throwing.
        Map<String, String> values = byLanguage.get(language == null ? "" : language.toLowerCase(Locale.ROOT));
        if (values == null) {
            return null;
        }
        String value = values.get(key);
        // Blank counts as missing, so an empty translation falls through to the default language
        // instead of showing nothing.
        return value == null || value.isBlank() ? null : value;
    }

    /** Per-language key counts. */
    public Map<String, Integer> keyCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        byLanguage.forEach((language, values) -> counts.put(language, values.size()));
        return counts;
    }

    /** Keys that {@code language} is missing relative to the default language, sorted. */
    public List<String> missingKeys(String language) {
        Map<String, String> reference = byLanguage.getOrDefault(plugin.messages().defaultLanguage(), Map.of());
        Map<String, String> values = byLanguage.getOrDefault(language, Map.of());
        // If the default has keys a, b, c and the language has only b, the result is [a, c]; a key
        // with a blank value still counts as present here.
        return reference.keySet().stream()
            .filter(key -> !values.containsKey(key))
            .sorted()
            .toList();
    }

    private void auditSummary() {
        String reference = plugin.messages().defaultLanguage();
        for (String language : plugin.languages()) {
            if (language.equals(reference)) {
                continue;
            }
            // Only the count is logged at load; missingKeys gives the key names.
            int missing = missingKeys(language).size();
            if (missing > 0) {
                plugin.getLogger().info("Quest content: '" + language + "' is missing " + missing
                    + " key(s) present in '" + reference + "'. Run /questaudit for the list.");
            }
        }
    }

    private void warnOnce(String id, String message) {
        if (warned.add(id)) {
            plugin.getLogger().warning(message);
        }
    }
}
