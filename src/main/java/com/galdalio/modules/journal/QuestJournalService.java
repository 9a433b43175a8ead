package com.galdalio.modules.journal;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestJournal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.entity.Player;

/**
 * Owns the journal menus and implements the {@link QuestJournal} contract.
 *
 * <p>Menus are opened on the next server tick, and only if the player is still online.</p>
 */
public final class QuestJournalService implements QuestJournal {

    private final GaldaLioPlugin plugin;
    private final QuestService quests;
    private final QuestCardFactory cards;

    public QuestJournalService(GaldaLioPlugin plugin, QuestService quests) {
        this.plugin = plugin;
        this.quests = quests;
        this.cards = new QuestCardFactory(plugin, quests);
    }

    public QuestCardFactory cards() {
        return cards;
    }

    @Override
    public void openOverview(Player player) {
        // Every menu goes through next, so a click handler never swaps inventories inside its own
        // event.
        next(player, () -> OverviewMenu.open(plugin, this, player));
    }

    @Override
    public void openForNpc(Player player, int npcId) {
        next(player, () -> CategoryMenu.open(plugin, this, player, null, npcId, 0));
    }

    @Override
    public void openQuest(Player player, String questId) {
        QuestDefinition definition = quests.quest(questId);
        if (definition == null) {
            // String.valueOf turns a null id into readable text for the placeholder, since Map.of
            // rejects null values.
            plugin.messages().send(player, "quest.unknown", Map.of("quest", String.valueOf(questId)));
            return;
        }
        // Opened with no back target (null, -1), so "back" leads to the overview.
        next(player, () -> QuestDetailMenu.open(plugin, this, player,
            cards.card(player, definition, true), null, -1, 0));
    }

    /** Open a category listing; {@code npcFilter} narrows to one giver (-1 for all). */
    public void openCategory(Player player, JournalCategory category, int npcFilter, int page) {
        next(player, () -> CategoryMenu.open(plugin, this, player, category, npcFilter, page));
    }

    /** The list of quest-giving NPCs. */
    public void openNpcList(Player player, int page) {
        next(player, () -> NpcListMenu.open(plugin, this, player, page));
    }

    /** Open a quest page, remembering where "back" should lead. */
    public void openDetail(Player player, String questId, JournalCategory backCategory,
                           int backNpc, int backPage) {
        QuestDefinition definition = quests.quest(questId);
        if (definition == null) {
            // Unlike openQuest, this path also falls back to the overview so the player is not
            // left without a menu.
            plugin.messages().send(player, "quest.unknown", Map.of("quest", questId));
            openOverview(player);
            return;
        }
        next(player, () -> QuestDetailMenu.open(plugin, this, player,
            cards.card(player, definition, true), backCategory, backNpc, backPage));
    }

    /** Start a quest and bring the player back to its page so they see the result. */
    public void startQuest(Player player, String questId) {
        if (quests.start(player, questId)) {
            // Only a successful start reopens the page; on failure the inventory stays closed.
            openQuest(player, questId);
        }
    }

    /** The NPC ids that own at least one quest, in ascending order. */
    public List<Integer> npcIds() {
        // The TreeSet drops duplicate ids and sorts them, so an NPC owning several quests appears
        // once.
        return new ArrayList<>(new TreeSet<>(quests.catalogue().npcIds()));
    }

    private void next(Player player, Runnable action) {
        // Deferred one tick and skipped if the player left in between, so no menu opens for an
        // offline player.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                action.run();
            }
        });
    }
}
