package com.galdalio.modules.journal;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.ProgressBar;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestNpcDirectory;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestProgress;
import com.galdalio.util.Items;
import com.galdalio.util.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Resolves quests into {@link QuestCard}s for one reader: status, text in their language, icon
 * and lore.
 */
public final class QuestCardFactory {

    private static final char CELL = '\u25A0';
    /** Descriptions on list cards are cut to this many characters; the quest page shows all. */
    private static final int SHORT_DESCRIPTION = 40;

    private final GaldaLioPlugin plugin;
    private final QuestService quests;

    public QuestCardFactory(GaldaLioPlugin plugin, QuestService quests) {
        this.plugin = plugin;
        this.quests = quests;
    }

    /**
     * @param detailed the full lore of the quest page (objectives, giver) rather than the
     *                 short lore of a list entry
     */
    public QuestCard card(Player player, QuestDefinition definition, boolean detailed) {
        QuestProgress progress = quests.progressOf(player, definition.id());
        QuestStatus status = QuestStatus.of(progress != null, progress != null && progress.completed(),
                quests.gate(player, definition));
        String title = quests.title(player, definition);

        List<String> lore = new ArrayList<>();
        String description = quests.description(player, definition);
        if (!description.isBlank()) {
            if (detailed) {
                for (String line : description.split("\n")) {
                    lore.add(plugin.messages().text(player, "journal.card.description", Map.of("description", line)));
                }
            } else {
                lore.add(plugin.messages().text(player, "journal.card.description",
                        Map.of("description", Text.compact(description, SHORT_DESCRIPTION))));
            }
        }
        if (status == QuestStatus.ACTIVE) {
            int done = progress.totalDone(definition);
            int total = definition.totalRequired();
            lore.add(plugin.messages().text(player, "journal.card.progress", Map.of(
                    "bar", ProgressBar.render(done, total, 10, "&a", "&8", CELL),
                    "current", Integer.toString(done), "required", Integer.toString(total),
                    "percent", Integer.toString(ProgressBar.percent(done, total)))));
        }
        if (detailed) {
            addObjectives(player, definition, progress, status, lore);
        }
        addRewards(player, definition, lore);
        if (detailed && definition.hasNpc()) {
            lore.add(plugin.messages().text(player, "journal.card.npc",
                    Map.of("npc", npcName(player, definition.npcId()))));
        }
        lore.add(plugin.messages().text(player, "journal.card.status", Map.of("status",
                status.colour() + plugin.messages().text(player, JournalCategory.of(status).messageKey()))));
        if (!detailed) {
            lore.add(plugin.messages().text(player, "journal.card.click"));
        }

        // The name's own colour codes would hide the status colour.
        return new QuestCard(definition, title, status.colour() + Text.stripColors(title),
                Items.material(definition.icon(), JournalCategory.of(status).icon()), lore, status);
    }

    private void addObjectives(Player player, QuestDefinition definition, QuestProgress progress,
                               QuestStatus status, List<String> lore) {
        if (!definition.objectives().isEmpty()) {
            lore.add(plugin.messages().text(player, "journal.card.objectives"));
        }
        for (QuestObjective objective : definition.objectives()) {
            // Counters count only on a run in progress; a finished quest shows full bars, and a
            // quest to be (re)started shows what a fresh run begins with.
            int done = status == QuestStatus.ACTIVE ? progress.clamped(objective)
                    : status == QuestStatus.COMPLETED ? objective.amount() : 0;
            lore.add(plugin.messages().text(player, "journal.card.objective", Map.of(
                    "objective", quests.objectiveText(player, definition, objective),
                    "current", Integer.toString(done), "required", Integer.toString(objective.amount()),
                    "bar", ProgressBar.render(done, objective.amount(), 10, "&a", "&8", CELL))));
        }
    }

    /** The rewards preview, on list cards as well as the quest page. */
    private void addRewards(Player player, QuestDefinition definition, List<String> lore) {
        List<String> rewards = definition.rewards().preview(
                plugin.messages().text(player, "journal.card.reward-command"),
                plugin.messages().text(player, "journal.card.reward-xp"));
        if (!rewards.isEmpty()) {
            lore.add(plugin.messages().text(player, "journal.card.rewards"));
            for (String reward : rewards) {
                lore.add(plugin.messages().text(player, "journal.card.reward", Map.of("reward", reward)));
            }
        }
    }

    /**
     * The cards of one list, active quests first and catalogue order within a status.
     *
     * @param category  the status to list, or {@code null} for every quest
     * @param npcFilter the giver whose quests to list, or -1 for every giver
     */
    public List<QuestCard> cards(Player player, JournalCategory category, int npcFilter) {
        Collection<QuestDefinition> source = npcFilter >= 0 ? quests.questsForNpc(npcFilter) : quests.allQuests();
        return source.stream()
                .map(definition -> card(player, definition, false))
                .filter(card -> category == null || card.status() == category.status())
                .sorted(Comparator.comparingInt(card -> card.status().sortOrder()))
                .toList();
    }

    /** A giver's name in the player's language; "#id" when no directory or NPC is known. */
    public String npcName(Player player, int npcId) {
        String name = plugin.services().get(QuestNpcDirectory.class)
                .map(npcs -> npcs.npcName(npcId, plugin.messages().languageOf(player)))
                .orElse(null);
        return name == null || name.isBlank() ? quests.labels().npcName(npcId) : name;
    }
}
