/*
 * Checks the quest journal menus through one console harness. The server boots from a generated
 * quests.yml with 40 one-objective quests plus a "gated" quest that requires q00. Tests act with
 * "click" on slot numbers and click types, and read menus from the "open" slot dump and the "sees"
 * title lines. Each menu test joins its own player, so progress such as Cal completing q00 reaches
 * no other player's lists. The last test calls QuestStatus.of directly, without the server.
 */
package com.galdalio.modules.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;
import com.galdalio.quest.QuestGate.Verdict;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Each job with its own player on one server; 40 quests, so "Available" has two pages. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JournalJobsTest {

    private ConsoleHarness console;

    @BeforeAll
    void boot(@TempDir Path folder) throws IOException {
        // Two-digit ids, q00 to q39, keep the quests sorted in page order. Only q00 gets npc-id 1
        // and a 5 xp reward.
        StringBuilder yml = new StringBuilder("quests:\n");
        for (int i = 0; i < 40; i++) {
            yml.append(String.format("  q%02d:%n    name: \"&aQuest %02d\"%n", i, i))
                .append(i == 0 ? "    npc-id: 1\n    rewards: {xp: 5}\n" : "")
                .append("    objectives: [{id: a, type: BREAK_BLOCK, target: STONE, amount: 1}]\n");
        }
        // gated also belongs to NPC 1 but needs q00, so NPC 1 has two quests and only one of them
        // is startable.
        yml.append("  gated:\n    name: Gated\n    npc-id: 1\n    prerequisites: [q00]\n")
            .append("    objectives: [{id: a, type: BREAK_BLOCK, target: STONE, amount: 1}]\n");
        Files.writeString(folder.resolve("quests.yml"), yml);
        console = new ConsoleHarness(folder);
    }

    @AfterAll
    void stop() {
        console.close();
    }

    @Test
    void questCommandOpensTheOverview() {
        String out = console.run("join Ann", "as Ann quest", "open Ann", "as Ann quest menu", "open Ann");
        // Both "quest" and "quest menu" open the overview, so its holder appears twice; the split
        // count is matches plus one, minus 1.
        assertEquals(2, out.split("holder OverviewMenu").length - 1, out);
        // The 40 generated quests count as available, and gated is the single locked quest.
        assertTrue(out.contains("[12] BOOK x1 \"Available\" lore: 40 quest(s)"), out);
        assertTrue(out.contains("[14] GRAY_DYE x1 \"Locked\" lore: 1 quest(s)"), out);
        assertTrue(out.contains("[31] VILLAGER_SPAWN_EGG x1 \"Quest Givers\" lore: 1 quest giver(s)"), out);
        assertTrue(console.run("click Ann 44 PICKUP_ALL").contains("Ann has no inventory open"));
        // The console is refused because the journal opens only for players.
        assertTrue(console.run("console quest").contains("Only players can do that."));
    }

    @Test
    void categoryListsCardsInPages() {
        // Slot 16 opens a category whose only page is the "Nothing here" placeholder, 45 goes
        // back, and 12 opens Available.
        String first = console.run("join Bea", "as Bea quest", "click Bea 16 PICKUP_ALL", "open Bea",
                "click Bea 45 PICKUP_ALL", "click Bea 12 PICKUP_ALL", "open Bea");
        assertTrue(first.contains("\"Completed (1/1)\"") && first.contains("[22] PAPER x1 \"Nothing here\""), first);
        assertTrue(first.contains("[9] BOOK x1 \"Quest 00\" lore: Rewards: / - 5 XP / Status: Available / Click for details"), first);
        // Page 1 holds slots 9 to 44, which is 36 quests (q00 to q35). It shows Next in slot 50
        // but no Previous in slot 48.
        assertTrue(first.contains("[50] ARROW x1 \"Next page (2/2)\"") && !first.contains("[48] ARROW"), first);
        String second = console.run("click Bea 50 PICKUP_ALL", "open Bea");
        // Page 2 holds the remaining 4 quests, Quest 36 in slot 9 through Quest 39 in slot 12.
        assertTrue(second.contains("\"Available (2/2)\"") && second.contains("[12] BOOK x1 \"Quest 39\""), second);
        assertTrue(second.contains("[48] ARROW x1 \"Previous page (1/2)\"") && !second.contains("[50] ARROW"), second);
        assertTrue(console.run("click Bea 48 PICKUP_ALL").contains("\"Available (1/2)\""));
    }

    @Test
    void questPageStartsExplainsAndLeadsBack() {
        // On page 2, slot 9 opens Quest 36's page, and slot 36 on that page leads back to the same
        // Available page.
        String page = console.run("join Cal", "as Cal quest", "click Cal 12 PICKUP_ALL", "click Cal 50 PICKUP_ALL",
                "click Cal 9 PICKUP_ALL", "click Cal 36 PICKUP_ALL");
        assertTrue(page.contains("Cal sees \"Quest: Quest 36\"") && page.endsWith("Cal sees \"Available (2/2)\" (54 slots)\n"), page);

        // Back on page 1, Quest 00 is opened and slot 29 starts it. Reopening shows the same slot
        // as a gray "Can't start" button.
        String started = console.run("click Cal 48 PICKUP_ALL", "click Cal 9 PICKUP_ALL", "click Cal 29 PICKUP_ALL", "open Cal");
        assertTrue(started.contains("[Cal] [Quests] Quest started: Quest 00"), started);
        assertTrue(started.contains("[29] GRAY_DYE x1 \"Can't start\" lore: You are already on this quest."), started);
        // Slot 33 opens the giver's list. The started q00 shows as a writable book, and gated
        // stays gray.
        String giver = console.run("click Cal 33 PICKUP_ALL", "open Cal");
        assertTrue(giver.contains("[9] WRITABLE_BOOK x1 \"Quest 00\"") && giver.contains("[10] GRAY_DYE x1 \"Gated\""), giver);

        String locked = console.run("click Cal 10 PICKUP_ALL", "open Cal");
        assertTrue(locked.contains("lore: Finish the quests before it first, / or you lack the permission."), locked);
        // "quest info" opens a quest page directly. Its back button then leads to the "Quest
        // Journal" overview, because no category page came before it.
        String done = console.run("console quest complete Cal q00", "as Cal quest info q00", "open Cal",
                "click Cal 36 PICKUP_ALL", "as Cal quest info nope", "click Cal 44 PICKUP_ALL");
        assertTrue(done.contains("lore: You have completed this quest."), done);
        assertTrue(done.contains("Cal sees \"Quest Journal\""), done);
        assertTrue(done.contains("There is no quest 'nope'.") && done.endsWith("Cal has no inventory open\n"), done);
    }

    @Test
    void giverListAndTalkingToTheGiverOpenItsQuests() {
        // Dan must be op to create the NPC and rename it. The givers list in slot 31 then shows
        // its 2 quests, 1 of them startable.
        String out = console.run("join Dan", "op Dan", "tick 45", "as Dan questnpc create",
                "as Dan questnpc name 1 en Elder Bram", "as Dan quest", "click Dan 31 PICKUP_ALL", "open Dan");
        assertTrue(out.contains("[9] VILLAGER_SPAWN_EGG x1 \"Elder Bram\" lore: 2 quest(s), 1 to start"), out);
        // Slot 9 opens the giver's quests and 45 returns to the givers list. After closing,
        // right-clicking the villager body opens the same giver list one tick later.
        String list = console.run("click Dan 9 PICKUP_ALL", "click Dan 45 PICKUP_ALL", "close Dan",
                "interact Dan VILLAGER", "tick", "open Dan");
        assertTrue(list.contains("Dan sees \"Quests of Elder Bram (1/1)\"") && list.contains("Dan sees \"Quest Givers (1/1)\""), list);
        // The dump ends with the giver-list frame: filler panes, Back in slot 45 and Close in slot
        // 53.
        assertTrue(list.endsWith("[10] GRAY_DYE x1 \"Gated\" lore: Status: Locked / Click for details\n"
                + "  [11-44] GRAY_STAINED_GLASS_PANE x1 \" \"\n  [45] ARROW x1 \"Back\" lore: To the previous page.\n"
                + "  [46-52] GRAY_STAINED_GLASS_PANE x1 \" \"\n  [53] BARRIER x1 \"Close\" lore: Close the journal.\n"), list);
        assertTrue(list.contains("holder CategoryMenu"), list);
    }

    @Test
    void noItemMovesInOrOutOfAMenu() {
        // The cursor holds the emeralds while the journal is open.
        console.run("join Eve", "give Eve DIAMOND 5", "give Eve EMERALD 2", "click Eve 6 PICKUP_ALL", "as Eve quest");
        String before = console.run("open Eve");
        // Seven click types aimed at menu slots each must be cancelled. The menu must then dump
        // exactly as before, and after closing, the emeralds held on the cursor are back in
        // inventory slot 1.
        String clicks = console.run("click Eve 13 SWAP_WITH_CURSOR", "click Eve 13 HOTBAR_SWAP 0",
                "click Eve 13 MOVE_TO_OTHER_INVENTORY", "click Eve 13 DROP_ALL_SLOT", "click Eve 45 MOVE_TO_OTHER_INVENTORY",
                "click Eve 13 COLLECT_TO_CURSOR", "click Eve 46 PLACE_ONE");
        assertEquals(7, clicks.split("InventoryClickEvent was cancelled").length - 1, clicks);
        assertEquals(before, console.run("open Eve"));
        String inv = console.run("close Eve", "inv Eve");
        assertTrue(inv.contains("cursor empty\n  [0] DIAMOND x5\n  [1] EMERALD x2\n"), inv);
    }

    @Test
    void statusFollowsProgressThenGate() {
        // In these four cases an ALREADY_ACTIVE or ALREADY_COMPLETED verdict decides the status,
        // ALLOWED gives AVAILABLE, and a missing permission gives LOCKED.
        assertEquals(QuestStatus.ACTIVE, QuestStatus.of(true, false, Verdict.ALREADY_ACTIVE));
        assertEquals(QuestStatus.AVAILABLE, QuestStatus.of(true, true, Verdict.ALLOWED));
        assertEquals(QuestStatus.COMPLETED, QuestStatus.of(true, true, Verdict.ALREADY_COMPLETED));
        assertEquals(QuestStatus.LOCKED, QuestStatus.of(false, false, Verdict.MISSING_PERMISSION));
    }
}
