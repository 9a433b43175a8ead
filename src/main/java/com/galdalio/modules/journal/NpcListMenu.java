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
 * The paged list of quest givers; each opens the list of that giver's quests.
 */
public final class NpcListMenu extends Menu {

    private static final int FIRST_SLOT = 9;
    private static final int PER_PAGE = 36;

    private NpcListMenu(String title) {
        super(title, 6);
    }

    /** @param page zero-based; clamped to the pages there are */
    public static void open(GaldaLioPlugin plugin, QuestJournalService journal, Player player, int page) {
        List<Integer> npcIds = journal.npcIds();
        int pages = Math.max(1, (npcIds.size() + PER_PAGE - 1) / PER_PAGE);
        int shown = Math.max(0, Math.min(page, pages - 1));
        String pageCount = Integer.toString(pages);

        NpcListMenu menu = new NpcListMenu(plugin.messages().text(player, "journal.title.npc-list",
            Map.of("page", Integer.toString(shown + 1), "pages", pageCount)));

        GuiFrame.fillRow(menu.getInventory(), 0, Material.GREEN_STAINED_GLASS_PANE);
        GuiFrame.fillRow(menu.getInventory(), 5, Material.GRAY_STAINED_GLASS_PANE);

        int from = shown * PER_PAGE;
        for (int index = from; index < Math.min(npcIds.size(), from + PER_PAGE); index++) {
            int npcId = npcIds.get(index);
            List<QuestCard> offered = journal.cards().cards(player, null, npcId);
            long available = offered.stream().filter(card -> card.status() == QuestStatus.AVAILABLE).count();
            menu.set(FIRST_SLOT + index - from, Items.of(Material.VILLAGER_SPAWN_EGG,
                plugin.messages().text(player, "journal.npc-list.entry",
                    Map.of("npc", journal.cards().npcName(player, npcId))),
                plugin.messages().lines(player, "journal.npc-list.entry-lore", Map.of(
                    "count", Integer.toString(offered.size()), "available", Long.toString(available)))), event ->
                journal.openCategory(player, null, npcId, 0));
        }
        if (npcIds.isEmpty()) {
            menu.set(22, Items.of(Material.PAPER, plugin.messages().text(player, "journal.empty"),
                plugin.messages().lines(player, "journal.empty-lore")));
        }

        if (shown > 0) {
            menu.set(48, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.previous",
                Map.of("page", Integer.toString(shown), "pages", pageCount)), null), event ->
                journal.openNpcList(player, shown - 1));
        }
        if (shown < pages - 1) {
            menu.set(50, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.next",
                Map.of("page", Integer.toString(shown + 2), "pages", pageCount)), null), event ->
                journal.openNpcList(player, shown + 1));
        }

        menu.set(45, Items.of(Material.ARROW, plugin.messages().text(player, "journal.button.back"),
            plugin.messages().lines(player, "journal.button.back-lore")), event -> journal.openOverview(player));
        menu.set(53, Items.of(Material.BARRIER,
            plugin.messages().text(player, "journal.button.close"),
            plugin.messages().lines(player, "journal.button.close-lore")), event -> player.closeInventory());

        GuiFrame.fillEmpty(menu.getInventory(), Material.GRAY_STAINED_GLASS_PANE);
        menu.open(player);
    }
}
