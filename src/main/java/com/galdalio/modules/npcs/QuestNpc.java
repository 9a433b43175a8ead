package com.galdalio.modules.npcs;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;

/**
 * Authoring data for a quest NPC — its position plus per-language name/description/dialogue and an
 * optional body type. Pure data (no Bukkit entities).
 *
 * <p>Texts are keyed by language code and resolved per language.</p>
 */
public record QuestNpc(
        int id,
        Location location,
        Map<String, String> names,
        Map<String, String> descriptions,
        /* language -> dialogue line */
        Map<String, String> dialogues,
        /* optional EntityType name; {@link #BODY_NONE} = no body */
        String bodyType,
        boolean enabled) {

    /** Sentinel body type meaning "no entity body". */
    public static final String BODY_NONE = "NONE";

    public QuestNpc {
        // Every text map is re-normalized on each construction, including through the with
        // editors, so keys are always trimmed lower-case and blank texts never appear.
        names = normalize(names);
        descriptions = normalize(descriptions);
        dialogues = normalize(dialogues);
        // A blank body type becomes "", which hasBody treats the same as BODY_NONE; other values
        // are upper-cased to match EntityType names.
        bodyType = bodyType == null || bodyType.isBlank() ? "" : bodyType.trim().toUpperCase(Locale.ROOT);
    }

    private static Map<String, String> normalize(Map<String, String> source) {
        Map<String, String> result = new LinkedHashMap<>();
        if (source != null) {
            source.forEach((lang, text) -> {
                if (lang != null && text != null && !text.isBlank()) {
                    // Values are kept untrimmed; only the language key is normalized. If two keys
                    // normalize to the same language, the later one in the source's order wins.
                    result.put(lang.trim().toLowerCase(Locale.ROOT), text);
                }
            });
        }
        // Map.copyOf makes the record's maps immutable, so the with editors must copy before
        // changing them.
        return Map.copyOf(result);
    }

    /** True once a location with a world has been stored. */
    public boolean placed() {
        return location != null && location.getWorld() != null;
    }

    /** True when this NPC has a visible entity body. */
    public boolean hasBody() {
        return !bodyType.isBlank() && !BODY_NONE.equals(bodyType);
    }

    /** Resolves text for a language, falling back to English, then any available language. */
    public String name(String language) {
        return pick(names, language);
    }

    /** Resolves text for a language, falling back to English, then any available language. */
    public String description(String language) {
        return pick(descriptions, language);
    }

    /** Resolves the dialogue for a language, falling back to English, then any authored line. */
    public String dialogue(String language) {
        return pick(dialogues, language);
    }

    private static String pick(Map<String, String> values, String language) {
        if (values.isEmpty()) {
            return null;
        }
        // A null language becomes "", which never matches a normalized key, so the lookup goes
        // straight to the fallbacks.
        String lang = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
        String exact = values.get(lang);
        if (exact != null) {
            return exact;
        }
        String english = values.get("en");
        // The last fallback is any entry of an immutable map, whose iteration order is
        // unspecified, so which non-English text appears is not fixed.
        return english != null ? english : values.values().iterator().next();
    }

    // ---- immutable "with" editors ----

    public QuestNpc withLocation(Location newLocation) {
        return new QuestNpc(id, newLocation, names, descriptions, dialogues, bodyType, enabled);
    }

    public QuestNpc withId(int newId) {
        return new QuestNpc(newId, location, names, descriptions, dialogues, bodyType, enabled);
    }

    public QuestNpc withName(String language, String value) {
        return new QuestNpc(id, location, put(names, language, value), descriptions, dialogues, bodyType, enabled);
    }

    public QuestNpc withDescription(String language, String value) {
        return new QuestNpc(id, location, names, put(descriptions, language, value), dialogues, bodyType, enabled);
    }

    public QuestNpc withDialogue(String language, String value) {
        return new QuestNpc(id, location, names, descriptions, put(dialogues, language, value), bodyType, enabled);
    }

    public QuestNpc withBodyType(String newBodyType) {
        return new QuestNpc(id, location, names, descriptions, dialogues, newBodyType, enabled);
    }

    public QuestNpc withEnabled(boolean newEnabled) {
        return new QuestNpc(id, location, names, descriptions, dialogues, bodyType, newEnabled);
    }

    private static Map<String, String> put(Map<String, String> source, String language, String value) {
        Map<String, String> copy = new LinkedHashMap<>(source);
        // A null language defaults to "en", the same language pick falls back to.
        String lang = language == null ? "en" : language.trim().toLowerCase(Locale.ROOT);
        // A blank value removes the language instead of storing empty text, so clearing a text is
        // done with an empty argument.
        if (value == null || value.isBlank()) {
            copy.remove(lang);
        } else {
            copy.put(lang, value);
        }
        return copy;
    }
}
