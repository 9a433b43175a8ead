package com.galdalio.modules.quests;

import com.galdalio.config.Messages;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestText;

import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * The quest-text service the quests module offers the other modules: quest titles,
 * descriptions and objective lines for a viewer.
 */
public final class DefaultQuestText implements QuestText {

    private final Messages messages;
    private final QuestLabels labels;

    public DefaultQuestText(Messages messages, QuestLabels labels) {
        this.messages = messages;
        this.labels = labels;
    }

    @Override
    public String questTitle(CommandSender viewer, QuestDefinition definition) {
        // quests.yml names are single-language, so there is nothing to translate.
        return definition == null ? "" : definition.name();
    }

    @Override
    public String questDescription(CommandSender viewer, QuestDefinition definition) {
        return definition == null ? "" : definition.description();
    }

    @Override
    public String objectiveText(CommandSender viewer, QuestDefinition definition, QuestObjective objective) {
        // A null objective gives an empty line instead of a message lookup.
        if (objective == null) {
            return "";
        }
        // The message key is "objective." followed by the type's key, so each objective type needs
        // its own message entry.
        return messages.text(viewer, "objective." + objective.type().messageKey(), Map.of(
                "amount", Integer.toString(objective.amount()),
                "target", labels.targetLabel(objective),
                "chest", labels.chestOf(objective)));
    }
}
