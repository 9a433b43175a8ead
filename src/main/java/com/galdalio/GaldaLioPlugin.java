/*
 * Starts and stops the plugin. On enable it copies bundled default files into the data folder,
 * then builds the service registry and the message catalogue. It then registers the menu listener
 * and seven modules, enables them, and registers the admin command. The catalogue asks
 * resolveLanguage for each recipient's language, and that method reads a per-player override from
 * the service registry, so both exist before any module is enabled. Reload re-reads the config,
 * message files and module content in that order. Disable shuts modules down before clearing
 * services.
 */
package com.galdalio;

import com.galdalio.config.Messages;
import com.galdalio.gui.MenuListener;
import com.galdalio.module.ModuleManager;
import com.galdalio.module.Services;
import com.galdalio.modules.audit.QuestAuditModule;
import com.galdalio.modules.chests.QuestChestsModule;
import com.galdalio.modules.dynamic.DynamicQuestsModule;
import com.galdalio.modules.journal.JournalModule;
import com.galdalio.modules.lang.PlayerQuestLanguages;
import com.galdalio.modules.lang.QuestLangModule;
import com.galdalio.modules.npcs.QuestNpcsModule;
import com.galdalio.modules.quests.QuestsModule;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * GaldaLio entry point.
 */
public final class GaldaLioPlugin extends JavaPlugin {

    private Messages messages;
    private Services services;
    private ModuleManager modules;

    @Override
    public void onEnable() {
        // Runs first because saveBundledDefaults and the Messages setup below both read the
        // configuration.
        saveDefaultConfig();
        saveBundledDefaults();

        this.services = new Services();
        this.messages = new Messages(this, getConfig().getString("default-language", "en"));
        // The resolver is set before load so every later send uses it.
        messages.setLanguageResolver(this::resolveLanguage);
        messages.load(languages());

        getServer().getPluginManager().registerEvents(new MenuListener(), this);

        this.modules = new ModuleManager(this);
        modules.register(new QuestsModule());
        modules.register(new QuestChestsModule());
        modules.register(new QuestNpcsModule());
        modules.register(new JournalModule());
        modules.register(new QuestLangModule());
        modules.register(new DynamicQuestsModule());
        modules.register(new QuestAuditModule());
        modules.enableAll();

        new GaldaLioCommand(this).register("galdalio");

        getLogger().info("GaldaLio enabled with modules: "
                + (modules.activeIds().isEmpty() ? "none" : String.join(", ", modules.activeIds())));
    }

    @Override
    public void onDisable() {
        // Null checks cover a disable that follows an onEnable which stopped before these fields
        // were assigned.
        if (modules != null) {
            modules.disableAll();
        }
        if (services != null) {
            services.clear();
        }
    }

    /** Reloads the config, languages, and every module's content. */
    public void reloadEverything() {
        reloadConfig();
        messages.load(languages());
        modules.reloadAll();
    }

    /** Configured message languages (default: en + nl). */
    public List<String> languages() {
        // An empty or absent "languages" key falls back to en and nl, and any configured list
        // replaces that default entirely.
        List<String> configured = getConfig().getStringList("languages");
        return configured.isEmpty() ? List.of("en", "nl") : configured;
    }

    /**
     * Resolution order: the player's stored override first. Next comes the first configured
     * language whose galdalio.lang.<code> permission they hold; with languages [en, nl], a player
     * holding only galdalio.lang.nl gets nl. Last comes the client locale's language part when
     * use-client-locale is on, which it is by default. A null result, or a code Messages has not
     * loaded, ends at the default language.
     */
    private String resolveLanguage(CommandSender sender) {
        if (sender instanceof Player player) {
            // PlayerQuestLanguages is found only once something has registered it, and until then
            // players fall through to permissions and locale.
            PlayerQuestLanguages store = services == null ? null
                    : services.get(PlayerQuestLanguages.class).orElse(null);
            String override = store == null ? null : store.get(player.getUniqueId());
            if (override != null) {
                return override;
            }
            for (String code : languages()) {
                if (player.hasPermission("galdalio.lang." + code)) {
                    return code;
                }
            }
            if (getConfig().getBoolean("use-client-locale", true)) {
                // A client locale of nl_NL gives "nl", which Messages still replaces with the
                // default if nl is not loaded.
                return player.locale().getLanguage();
            }
            return null;
        }
        // Non-player senders get the configured default language.
        return null;
    }

    /**
     * Saves every bundled default file that exists in the jar (messages,
     * the quest files, and the quest content of each configured language),
     * without overwriting files that already exist.
     */
    private void saveBundledDefaults() {
        List<String> resources = new ArrayList<>(List.of(
                "lang/messages_en.yml", "lang/messages_nl.yml",
                "quests.yml", "questchests.yml", "quest-npcs.yml",
                "zones.yml", "dynamic-quests.yml"));
        // One content file per configured language; languages [en, de] adds quest-content_en.yml
        // and quest-content_de.yml.
        for (String language : languages()) {
            resources.add("quest-content_" + language + ".yml");
        }
        for (String resource : resources) {
            // Only resources present in the jar are saved, because saveResource throws for a
            // missing one. The false flag leaves existing files untouched.
            if (getResource(resource) != null) {
                saveResource(resource, false);
            }
        }
    }

    public Messages messages() { return messages; }

    public Services services() { return services; }

    public ModuleManager modules() { return modules; }
}
