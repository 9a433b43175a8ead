/*
 * Builds and opens the five-row page for one quest card: glass-pane header and footer, the quest
 * icon, a Start button whose look and click depend on the quest's status, an optional button
 * listing the giver NPC's quests, and Back and Close buttons. Clicks only call back into
 * QuestJournalService, which opens menus on the next tick, so each navigation builds a fresh
 * QuestDetailMenu instead of reusing this one.
 */
package com.galdalio.modules.journal;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.gui.GuiFrame;
import com.galdalio.gui.Menu;
import com.galdalio.util.Items;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A single quest's page: the quest, the start button, its NPC's quests and the way back.
 */
public final class QuestDetailMenu extends Menu {

    /**
     * Private: instances come only from open, which places every item before showing the menu.
     */
    private QuestDetailMenu(String title) {
        // Five rows of nine give slots 0 to 44, so slot 13 is the middle of the second row and 36
        // and 44 are the bottom corners.
        super(title, 5);
    }

    /**
     * @param backCategory the category to return to, or {@code null} (with a negative {@code backNpc})
     *                     if "back" goes to the overview
     * @param backNpc      the NPC filter to return to, or -1
     */
    public static void open(GaldaLioPlugin plugin, QuestJournalService journal, Player player,
                            QuestCard card, JournalCategory backCategory, int backNpc, int backPage) {
        QuestDetailMenu menu = new QuestDetailMenu(plugin.messages().text(
            player, "journal.title.detail", Map.of("quest", card.title())));

        GuiFrame.fillRow(menu.getInventory(), 0, Material.GREEN_STAINED_GLASS_PANE);
        // Slots 36 and 44 lie in this row and are set later, so their buttons take the place of
        // these panes.
        GuiFrame.fillRow(menu.getInventory(), 4, Material.GRAY_STAINED_GLASS_PANE);

        // The quest itself, centred in the second row.
        menu.set(13, Items.of(card.icon(), card.colouredTitle(), card.lore()));

        // --- Start quest (only for available quests) ---------------------------------------------
        if (card.status() == QuestStatus.AVAILABLE) {
            menu.set(29, Items.glowing(Material.EMERALD,
                plugin.messages().text(player, "journal.button.start"),
                plugin.messages().lines(player, "journal.button.start-lore",
                    Map.of("quest", card.title()))), event -> {
                // Closing first leaves this stale page behind; on success startQuest calls
                // openQuest, which shows the quest's new state in a fresh menu.
                player.closeInventory();
                journal.startQuest(player, card.id());
            });
        } else {
            // The lore key ends in the status's messageKey, e.g. LOCKED gives
            // journal.button.start-unavailable-lore.locked, and this slot gets no click handler.
            menu.set(29, Items.of(Material.GRAY_DYE,
                plugin.messages().text(player, "journal.button.start-unavailable"),
                plugin.messages().lines(player,
                    "journal.button.start-unavailable-lore." + card.status().messageKey())));
        }

        // --- All quests from this NPC -----------------------------------------------------------
        if (card.definition().hasNpc()) {
            // The click makes the same call openForNpc does: no category, this NPC id as the
            // filter, page 0.
            menu.set(33, Items.of(Material.VILLAGER_SPAWN_EGG,
                plugin.messages().text(player, "journal.button.npc-quests",
                    Map.of("npc", journal.cards().npcName(player, card.definition().npcId()))),
                plugin.messages().lines(player, "journal.button.npc-quests-lore")), event ->
                    journal.openCategory(player, null, card.definition().npcId(), 0));
        }

        // --- Back --------------------------------------------------------------------------------
        List<String> backLore = plugin.messages().lines(player, "journal.button.back-lore");
        menu.set(36, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.back"), backLore), event -> {
            // The overview is chosen only when both markers say "none", as openQuest passes (null,
            // -1, 0); a null category with an NPC id of 0 or more returns to that NPC's listing at
            // backPage.
            if (backCategory == null && backNpc < 0) {
                journal.openOverview(player);
            } else {
                journal.openCategory(player, backCategory, backNpc, backPage);
            }
        });

        menu.set(44, Items.of(Material.BARRIER,
            plugin.messages().text(player, "journal.button.close"),
            plugin.messages().lines(player, "journal.button.close-lore")), event -> player.closeInventory());

        // Runs last so it pads only the slots no button took, e.g. slot 33 when the quest has no
        // NPC.
        GuiFrame.fillEmpty(menu.getInventory(), Material.GRAY_STAINED_GLASS_PANE);
        menu.open(player);
    }
}
