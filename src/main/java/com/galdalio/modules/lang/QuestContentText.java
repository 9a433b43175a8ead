package com.galdalio.modules.lang;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestText;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Resolves quest text through the viewer's language, falling back to the previously registered
 * {@link QuestText} when a key is missing.
 *
 * <p>Per-player overrides are checked first, then the messages language of the viewer.</p>
 */
public final class QuestContentText implements QuestText {

    private final GaldaLioPlugin plugin;
    private final QuestContentRepository content;
    private final PlayerQuestLanguages languages;
    private final QuestText fallback;

    public QuestContentText(GaldaLioPlugin plugin, QuestContentRepository content,
                            PlayerQuestLanguages languages, QuestText fallback) {
        this.plugin = plugin;
        this.content = content;
        this.languages = languages;
        this.fallback = fallback;
    }

    /** The language to read {@code viewer}'s text in: their {@code /questlang} choice, else the messages language. */
    public String languageOf(CommandSender viewer) {
        if (viewer instanceof Player player) {
            String override = languages.get(player.getUniqueId());
            // An override naming a language no longer configured is ignored rather than cleared,
            // so it applies again if that language returns.
            if (override != null && plugin.languages().contains(override)) {
                return override;
            }
        }
        return plugin.messages().languageOf(viewer);
    }

    @Override
    public String questTitle(CommandSender viewer, QuestDefinition definition) {
        if (definition == null) {
            // A null definition gives empty text and never reaches the wrapped QuestText.
            return "";
        }
        // A key such as "quests.q1.name"; lookup already tries the default language before the
        // wrapped QuestText is asked.
        String value = content.lookup(languageOf(viewer), "quests." + definition.id() + ".name");
        return value != null ? value : fallback.questTitle(viewer, definition);
    }

    @Override
    public String questDescription(CommandSender viewer, QuestDefinition definition) {
        if (definition == null) {
            return "";
        }
        String value = content.lookup(languageOf(viewer), "quests." + definition.id() + ".description");
        return value != null ? value : fallback.questDescription(viewer, definition);
    }

    @Override
    public String objectiveText(CommandSender viewer, QuestDefinition definition, QuestObjective objective) {
        if (definition == null || objective == null) {
            return "";
        }
        // Keyed by objective id.
        String value = content.lookup(languageOf(viewer),
            "quests." + definition.id() + ".objectives." + objective.id());
        return value != null ? value : fallback.objectiveText(viewer, definition, objective);
    }
}
