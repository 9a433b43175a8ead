/*
 * Looks up message text by language and sends it to recipients as Adventure components. For each
 * configured language it keeps the data-folder file ("live") and, when the jar has one, the
 * bundled copy. A lookup tries live, then bundled, then repeats both in the default language, and
 * only then yields "missing:<path>". The default language's prefix is added to prefixed sends but
 * not to bare, list or action-bar sends. A pluggable resolver picks each recipient's language, and
 * load must run before any lookup.
 */
package com.galdalio.config;

import com.galdalio.util.Text;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Multilingual message lookup. Unknown languages and missing paths fall back
 * to the default language before a "missing:" placeholder is shown.
 */
public final class Messages {

    private final Plugin plugin;
    private final String defaultLanguage;
    private final Map<String, YamlConfiguration> live = new HashMap<>();
    private final Map<String, YamlConfiguration> bundled = new HashMap<>();
    /**
     * Until a resolver is set, every recipient gets the default language.
     */
    private LanguageResolver languageResolver = sender -> null;
    private String prefix = "";

    public Messages(Plugin plugin, String defaultLanguage) {
        this.plugin = plugin;
        // A null or blank default becomes "en".
        this.defaultLanguage = defaultLanguage == null || defaultLanguage.isBlank() ? "en" : defaultLanguage;
    }

    /** Resolves which language code should be used for a given recipient. */
    public void setLanguageResolver(LanguageResolver resolver) {
        // A null resolver is ignored and the previous one is kept.
        if (resolver != null) {
            this.languageResolver = resolver;
        }
    }

    public void load(List<String> languages) {
        // Both maps are cleared so that a language removed from the list stops resolving after a
        // reload.
        live.clear();
        bundled.clear();
        for (String code : languages) {
            // Every configured language gets a live entry even when its file does not exist.
            // loadConfiguration then gives an empty configuration, so lookups pass on to the
            // bundled copy.
            live.put(code, loadLive(code));
            YamlConfiguration built = loadBundled(code);
            if (built != null) {
                bundled.put(code, built);
            }
        }
        // A default language with no prefix key gives an empty prefix instead of showing the
        // missing marker in front of every message.
        prefix = raw(defaultLanguage, "prefix");
        if (prefix.startsWith("missing:")) {
            prefix = "";
        }
    }

    public List<String> loadedLanguages() {
        return List.copyOf(live.keySet());
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    private YamlConfiguration loadLive(String code) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "lang/messages_" + code + ".yml"));
    }

    private YamlConfiguration loadBundled(String code) {
        try (InputStream in = plugin.getResource("lang/messages_" + code + ".yml")) {
            if (in == null) {
                return null;
            }
            // Read as UTF-8, so non-ASCII text loads the same whatever the platform charset.
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** The language code a recipient resolves to, or the default language. */
    public String languageOf(CommandSender sender) {
        return languageCode(sender);
    }

    private String languageCode(CommandSender sender) {
        String code = languageResolver.codeFor(sender);
        // A code counts only if it is loaded in either map. A resolver answer of "fr" with
        // languages [en, nl] therefore becomes the default.
        if (code == null || (!live.containsKey(code) && !bundled.containsKey(code))) {
            return defaultLanguage;
        }
        return code;
    }

    public String raw(CommandSender sender, String path) {
        return raw(languageCode(sender), path);
    }

    /**
     * For raw("nl", "a.b") the order is nl live, nl bundled, default live, default bundled, then
     * "missing:a.b". isString skips a list-valued path.
     */
    public String raw(String code, String path) {
        YamlConfiguration lang = live.get(code);
        if (lang != null && lang.isString(path)) {
            return lang.getString(path);
        }
        YamlConfiguration builtIn = bundled.get(code);
        if (builtIn != null && builtIn.isString(path)) {
            return builtIn.getString(path);
        }
        // The default language ends the recursion, and if it is not loaded at all the lookup goes
        // straight to the missing marker.
        if (!code.equals(defaultLanguage)) {
            return raw(defaultLanguage, path);
        }
        return "missing:" + path;
    }

    /**
     * Same order as raw, but it ends with an empty list, so sendList on an undefined path sends
     * nothing.
     */
    private List<String> rawList(String code, String path) {
        YamlConfiguration lang = live.get(code);
        if (lang != null && lang.isList(path)) {
            return lang.getStringList(path);
        }
        YamlConfiguration builtIn = bundled.get(code);
        if (builtIn != null && builtIn.isList(path)) {
            return builtIn.getStringList(path);
        }
        if (!code.equals(defaultLanguage)) {
            return rawList(defaultLanguage, path);
        }
        return List.of();
    }

    /** Whether the recipient's language (or the default) defines this path. */
    public boolean has(CommandSender sender, String path) {
        // A path defined only in the default language still counts as present, because raw falls
        // back to it first.
        return !raw(sender, path).startsWith("missing:");
    }

    public String text(CommandSender sender, String path) {
        return text(sender, path, Map.of());
    }

    public String text(CommandSender sender, String path, Map<String, String> placeholders) {
        return Text.replace(raw(languageCode(sender), path), placeholders);
    }

    public String textIn(String code, String path, Map<String, String> placeholders) {
        return Text.replace(raw(code, path), placeholders);
    }

    public List<String> lines(CommandSender sender, String path) {
        return lines(sender, path, Map.of());
    }

    public List<String> lines(CommandSender sender, String path, Map<String, String> placeholders) {
        return linesIn(languageCode(sender), path, placeholders);
    }

    public List<String> linesIn(String code, String path, Map<String, String> placeholders) {
        List<String> source = rawList(code, path);
        // Builds a new list with placeholders applied to each line, leaving the loaded list
        // untouched.
        List<String> result = new ArrayList<>(source.size());
        for (String line : source) {
            result.add(Text.replace(line, placeholders));
        }
        return result;
    }

    public Component get(CommandSender sender, String path) {
        return get(sender, path, Map.of());
    }

    public Component get(CommandSender sender, String path, Map<String, String> placeholders) {
        // The prefix is joined to the text before conversion, so both become one component.
        return Text.component(prefix + text(sender, path, placeholders));
    }

    public Component bare(CommandSender sender, String path, Map<String, String> placeholders) {
        return Text.component(text(sender, path, placeholders));
    }

    public void send(CommandSender sender, String path) {
        sender.sendMessage(get(sender, path));
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        sender.sendMessage(get(sender, path, placeholders));
    }

    public void sendBare(CommandSender sender, String path, Map<String, String> placeholders) {
        sender.sendMessage(bare(sender, path, placeholders));
    }

    /**
     * Sends each line of a list-valued message path as its own chat line.
     */
    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        for (String line : lines(sender, path, placeholders)) {
            // List lines are sent without the prefix.
            sender.sendMessage(Text.component(line));
        }
    }

    /** Sends to an action bar, for brief non-chat feedback. */
    public void actionBar(Player player, String path, Map<String, String> placeholders) {
        player.sendActionBar(bare(player, path, placeholders));
    }

    /** Broadcasts to every online player, each in their own language. */
    public void broadcast(String path, Map<String, String> placeholders) {
        // Each player goes through send, so each gets their own language and the prefix.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            send(player, path, placeholders);
        }
        // The console always gets the default language, logged once.
        plugin.getServer().getConsoleSender()
                .sendMessage(Text.component(prefix + textIn(defaultLanguage, path, placeholders)));
    }

    public String prefix() {
        return prefix;
    }

    /** Maps a sender to a message language code. */
    @FunctionalInterface
    public interface LanguageResolver {
        String codeFor(CommandSender sender);
    }
}
