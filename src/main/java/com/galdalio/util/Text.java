package com.galdalio.util;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Plain text helpers: {@code {name}} placeholders, {@code &} colour codes and readable ids.
 */
public final class Text {

    /** Matches both the {@code &} form used in files and the section-sign form. */
    private static final Pattern COLOR_CODE = Pattern.compile("(?i)[&\u00A7][0-9a-fk-or]");

    private Text() {
    }

    /** Replaces each {@code {name}} token by its value; tokens without a value stay as written. */
    public static String replace(String template, Map<String, String> placeholders) {
        if (template == null) {
            return "";
        }
        if (placeholders == null || placeholders.isEmpty()) {
            return template;
        }
        String result = template;
        // Entries are applied one after another in map order, so a value that itself holds a
        // {token} can be replaced by a later entry.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // A null value is written as the text "null".
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }

    public static Component component(String text) {
        // Reads & codes, as the files use them; null renders as an empty component.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text == null ? "" : text);
    }

    public static String stripColors(String text) {
        return text == null ? "" : COLOR_CODE.matcher(text).replaceAll("");
    }

    /** {@code IRON_INGOT} or {@code iron-ingot} becomes {@code Iron Ingot}; a namespace is dropped. */
    public static String humanize(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        // With no colon, indexOf is -1 and the whole id is kept; minecraft:iron_ingot keeps
        // iron_ingot.
        String bare = id.substring(id.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        // A run of underscores, hyphens or whitespace is one separator. A leading one yields an
        // empty first word, which is skipped below.
        for (String word : bare.trim().toLowerCase(Locale.ROOT).split("[_\\-\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** One line of at most {@code max} characters: whitespace runs collapse, and a longer text ends in "...". */
    public static String compact(String text, int max) {
        String line = text == null ? "" : text.strip().replaceAll("\\s+", " ");
        if (line.length() <= max) {
            return line;
        }
        // The three dots count toward max: compact("hello world", 8) gives "hello...". Math.max
        // stops substring from failing when max is below 3.
        return line.substring(0, Math.max(0, max - 3)) + "...";
    }
}
