package com.galdalio.modules.journal;

import com.galdalio.quest.QuestDefinition;

import java.util.List;

import org.bukkit.Material;

/**
 * One quest as a player sees it in the journal: its text already resolved for that player.
 *
 * @param title         the quest's name in the player's language
 * @param colouredTitle the name behind its status colour
 * @param lore          the item lore, short for lists and full for the quest page
 */
public record QuestCard(QuestDefinition definition, String title, String colouredTitle,
                        Material icon, List<String> lore, QuestStatus status) {

    public String id() {
        return definition.id();
    }
}
