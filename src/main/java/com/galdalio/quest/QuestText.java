package com.galdalio.quest;

import org.bukkit.command.CommandSender;

/**
 * How quest text - a quest's name, its description, and each objective's line - is presented to a
 * given sender.
 */
public interface QuestText {

    /** The quest's display name for {@code sender}. */
    String questTitle(CommandSender sender, QuestDefinition quest);

    /** The quest's description for {@code sender}. */
    String questDescription(CommandSender sender, QuestDefinition quest);

    /** One objective's line for {@code sender}. */
    String objectiveText(CommandSender sender, QuestDefinition quest, QuestObjective objective);
}
