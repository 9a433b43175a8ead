package com.galdalio.quest;

import org.bukkit.entity.Player;

/**
 * Opens the quest journal views for a player: a per-NPC quest list, an overview, and a single quest's
 * detail view.
 */
public interface QuestJournal {

    /**
     * Opens the quest journal for an NPC.
     *
     * @param player the player opening the journal
     * @param npcId  the NPC's id
     */
    void openForNpc(Player player, int npcId);

    /**
     * Opens the journal overview.
     *
     * @param player the player opening the journal
     */
    void openOverview(Player player);

    /**
     * Opens one quest's detail view.
     *
     * @param player  the player opening the view
     * @param questId a quest's id
     */
    void openQuest(Player player, String questId);
}
