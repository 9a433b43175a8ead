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
 * A paged quest list: one category, one quest giver's quests, or both. Each entry opens the
 * quest's page, which leads back to the same page of this list.
 */
public final class CategoryMenu extends Menu {

    /** Quests fill the four rows between the top frame and the button row. */
    private static final int FIRST_SLOT = 9;
    private static final int PER_PAGE = 36;

    private CategoryMenu(String title) {
        super(title, 6);
    }

    /**
     * @param category  the status to list, or {@code null} for every quest
     * @param npcFilter the giver whose quests to list, or -1 for every giver
     * @param page      zero-based; clamped to the pages there are
     */
    public static void open(GaldaLioPlugin plugin, QuestJournalService journal, Player player,
                            JournalCategory category, int npcFilter, int page) {
        List<QuestCard> cards = journal.cards().cards(player, category, npcFilter);
        int pages = Math.max(1, (cards.size() + PER_PAGE - 1) / PER_PAGE);
        // The list may have shrunk since the page number was taken, e.g. after a quest completed.
        int shown = Math.max(0, Math.min(page, pages - 1));
        String pageCount = Integer.toString(pages);

        String title = npcFilter >= 0
            ? plugin.messages().text(player, "journal.title.npc", Map.of(
                "npc", journal.cards().npcName(player, npcFilter),
                "page", Integer.toString(shown + 1), "pages", pageCount))
            : plugin.messages().text(player, "journal.title.category", Map.of(
                "category", plugin.messages().text(player,
                    category == null ? "journal.category.all" : category.messageKey()),
                "page", Integer.toString(shown + 1), "pages", pageCount));
        CategoryMenu menu = new CategoryMenu(title);

        GuiFrame.fillRow(menu.getInventory(), 0, Material.GREEN_STAINED_GLASS_PANE);
        GuiFrame.fillRow(menu.getInventory(), 5, Material.GRAY_STAINED_GLASS_PANE);

        int from = shown * PER_PAGE;
        for (int index = from; index < Math.min(cards.size(), from + PER_PAGE); index++) {
            QuestCard card = cards.get(index);
            menu.set(FIRST_SLOT + index - from, Items.of(card.icon(), card.colouredTitle(), card.lore()), event ->
                journal.openDetail(player, card.id(), category, npcFilter, shown));
        }
        if (cards.isEmpty()) {
            menu.set(22, Items.of(Material.PAPER, plugin.messages().text(player, "journal.empty"),
                plugin.messages().lines(player, "journal.empty-lore")));
        }

        if (shown > 0) {
            menu.set(48, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.previous",
                Map.of("page", Integer.toString(shown), "pages", pageCount)), null), event ->
                journal.openCategory(player, category, npcFilter, shown - 1));
        }
        if (shown < pages - 1) {
            menu.set(50, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.next",
                Map.of("page", Integer.toString(shown + 2), "pages", pageCount)), null), event ->
                journal.openCategory(player, category, npcFilter, shown + 1));
        }

        // A giver's list is reached from the giver list (or the giver itself), so back leads there.
        menu.set(45, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.back"),
            plugin.messages().lines(player, "journal.button.back-lore")), event -> {
            if (npcFilter >= 0) {
                journal.openNpcList(player, 0);
            } else {
                journal.openOverview(player);
            }
        });
        menu.set(53, Items.of(Material.BARRIER,
            plugin.messages().text(player, "journal.button.close"),
            plugin.messages().lines(player, "journal.button.close-lore")), event -> player.closeInventory());

        GuiFrame.fillEmpty(menu.getInventory(), Material.GRAY_STAINED_GLASS_PANE);
        menu.open(player);
    }
}
