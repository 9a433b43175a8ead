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
 * The journal's front page: one button per category with its quest count, the quest givers and
 * close.
 */
public final class OverviewMenu extends Menu {

    /** One slot per {@link JournalCategory}, in declaration order, across the second row. */
    private static final int[] CATEGORY_SLOTS = {10, 12, 14, 16};

    private OverviewMenu(String title) {
        super(title, 5);
    }

    public static void open(GaldaLioPlugin plugin, QuestJournalService journal, Player player) {
        OverviewMenu menu = new OverviewMenu(plugin.messages().text(player, "journal.title.overview"));

        GuiFrame.fillRow(menu.getInventory(), 0, Material.GREEN_STAINED_GLASS_PANE);
        GuiFrame.fillRow(menu.getInventory(), 4, Material.GRAY_STAINED_GLASS_PANE);

        List<QuestCard> cards = journal.cards().cards(player, null, -1);
        JournalCategory[] categories = JournalCategory.values();
        for (int index = 0; index < categories.length; index++) {
            JournalCategory category = categories[index];
            long count = cards.stream().filter(card -> card.status() == category.status()).count();
            menu.set(CATEGORY_SLOTS[index], Items.of(category.icon(),
                category.status().colour() + plugin.messages().text(player, category.messageKey()),
                plugin.messages().lines(player, "journal.overview.category-lore",
                    Map.of("count", Long.toString(count)))), event ->
                    journal.openCategory(player, category, -1, 0));
        }

        // Without any quest giver the button would only open an empty list.
        List<Integer> npcIds = journal.npcIds();
        if (!npcIds.isEmpty()) {
            menu.set(31, Items.of(Material.VILLAGER_SPAWN_EGG,
                plugin.messages().text(player, "journal.button.npc-list"),
                plugin.messages().lines(player, "journal.button.npc-list-lore",
                    Map.of("count", Integer.toString(npcIds.size())))), event ->
                    journal.openNpcList(player, 0));
        }

        menu.set(44, Items.of(Material.BARRIER,
            plugin.messages().text(player, "journal.button.close"),
            plugin.messages().lines(player, "journal.button.close-lore")), event -> player.closeInventory());

        GuiFrame.fillEmpty(menu.getInventory(), Material.GRAY_STAINED_GLASS_PANE);
        menu.open(player);
    }
}
