package com.galdalio.modules.lang;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.module.ModuleDependencyException;
import com.galdalio.modules.npcs.QuestNpcService;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestText;

/**
 * Per-language quest content: {@code quest-content_<lang>.yml} translates quest names,
 * descriptions and objective text without touching the quest definitions.
 *
 * <p>Players pick their language with {@code /questlang}.</p>
 *
 * <p>It wraps whatever {@link QuestText} the quest service already has, and needs the quests
 * module to be enabled.</p>
 */
public final class QuestLangModule implements com.galdalio.module.Module {

    private QuestContentRepository content;
    private PlayerQuestLanguages languages;
    private QuestService quests;
    private QuestText previousText;

    @Override
    public String id() {
        return "questlang";
    }

    @Override
    public void enable(GaldaLioPlugin plugin) throws ModuleDependencyException {
        // Fails enable when the quests service is absent, before anything is loaded or registered.
        this.quests = plugin.services().get(QuestService.class)
            .orElseThrow(() -> new ModuleDependencyException(
                "the 'quests' module is disabled, so there is no quest content to translate."));

        this.content = new QuestContentRepository(plugin);
        content.load();

        this.languages = new PlayerQuestLanguages(plugin);
        languages.load();

        // The current text is kept as both the fallback and the value restored on disable; setting
        // text twice without disable would wrap the wrapper.
        this.previousText = quests.text();
        QuestContentText text = new QuestContentText(plugin, content, languages, previousText);
        quests.setText(text);

        plugin.services().register(QuestContentRepository.class, content);
        plugin.services().register(PlayerQuestLanguages.class, languages);

        // Changing language repaints holograms, since their text is read through the new language
        // choice.
        new QuestLangCommand(plugin, languages, () -> refreshHolograms(plugin)).register("questlang");
    }

    /**
     * Repaint the giver holograms after a player changes language.
     *
     * <p>Looked up through the service registry on each call, so nothing happens when the npcs
     * service is not registered.</p>
     */
    private void refreshHolograms(GaldaLioPlugin plugin) {
        plugin.services().get(QuestNpcService.class)
            .ifPresent(npcs -> npcs.entities().applyVisibility());
    }

    @Override
    public void reload() {
        // Null checks cover reload being called when enable never finished.
        if (content != null) {
            content.load();
        }
        if (languages != null) {
            languages.load();
        }
    }

    @Override
    public void disable() {
        // Hand the quest service back exactly what it had.
        if (quests != null && previousText != null) {
            quests.setText(previousText);
        }
        if (languages != null) {
            // Saved on disable, although every set already persisted immediately.
            languages.save();
        }
    }
}
