/*
 * Drives quest chests through the console: admin commands and their error lines, stubs created
 * from quest objectives, menus that credit deliveries, deposits and withdrawals, break protection,
 * and a chest in a world that is not loaded. One static folder and harness serve all the tests,
 * and their order is not fixed. Restarts clear blocks and players, so each test places its own,
 * and only the files carry state between tests.
 */
package com.galdalio.modules.chests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The issue-5 jobs through the console; each test sets its own blocks and players (restarts clear them). */
class QuestChestJobsTest {

    @TempDir
    static Path folder;
    static ConsoleHarness console;

    @BeforeAll
    static void boot() throws IOException {
        // The four quests name chests depot, store and vault that the chest file lacks, so the
        // first start must make stubs for them. The spaced, lower-case depot : coal target is
        // expected to be read as COAL.
        Files.writeString(folder.resolve("quests.yml"), """
                quests:
                  deliver: {name: Deliver, objectives: [{id: coal, type: DEPOSIT_TO_CHEST, target: "depot : coal", amount: 2}]}
                  stock: {name: Stock, objectives: [{id: g, type: DEPOSIT_TO_CHEST, target: "store:GOLD_INGOT", amount: 4}]}
                  fetch: {name: Fetch, objectives: [{id: g, type: WITHDRAW_FROM_CHEST, target: "store:GOLD_INGOT", amount: 2}]}
                  pull: {name: Pull, objectives: [{id: d, type: WITHDRAW_FROM_CHEST, target: "vault:DIAMOND", amount: 1}]}
                """);
        // The nether world is not loaded at start, so tower keeps its stored position but is not
        // placed.
        Files.writeString(folder.resolve("questchests.yml"), "questchests:\n  tower: {world: nether, x: 1, y: 70, z: 2}\n");
        console = new ConsoleHarness(folder);
    }

    @AfterAll
    static void stop() {
        console.close();
    }

    /**
     * Each expected line may appear anywhere in the output; the failure message is built only when
     * the check fails.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing <" + line + "> in\n" + out);
        }
    }

    @Test
    void adminCommandsConfigureChestsWithTheirErrorLinesAndSurviveARestart() throws IOException {
        // Read in order: looking at stone is refused, a plain chest is not a quest chest, crate is
        // created, spare is created and removed, and a bad or missing mode gives an error or
        // usage. A size of 20 is reported as 27 slots, and an unknown item, quest or chest is each
        // named back. The vault stub cannot be teleported to, and toggling crate off makes it open
        // as a plain 27-slot Chest.
        has(console.run("join Ann", "op Ann", "block world -3 64 0 CHEST", "block world 0 64 -3 STONE",
                        "look Ann 0 64 -3", "as Ann questchest create bad", "look Ann -3 64 0", "as Ann questchest info",
                        "as Ann questchest create crate", "as Ann questchest create spare", "console questchest remove spare",
                        "console questchest mode crate sideways", "console questchest mode crate", "console questchest mode crate deposit",
                        "console questchest title crate &bCrate", "console questchest size crate 20",
                        "console questchest filter add crate NOT_A_THING", "console questchest filter add crate IRON_INGOT",
                        "console questchest link crate nosuch", "console questchest link crate stock",
                        "console questchest shared crate", "console questchest info zzz", "as Ann questchest tp vault",
                        "as Ann questchest tp crate", "console questchest toggle crate", "use Ann -3 64 0"),
                "[Ann] [Quests] Look at a chest, trapped chest or barrel.", "[Ann] [Quests] That is not a quest chest.",
                "Quest chest crate created: Quest Chest crate", "Quest chest spare removed.", "Unknown mode 'sideways'.",
                "Usage: /questchest mode <id>", "Quest chest crate now has 27 slots.", "Unknown item 'NOT_A_THING'.",
                "There is no quest 'nosuch'.", "There is no quest chest 'zzz'.", "Quest chest vault has not been placed yet.",
                "Teleported to quest chest crate.", "disabled: it opens as a normal container", "* Ann sees \"Chest\" (27 slots)");
        console.restart();
        // After the restart, every setting made above must have been saved and read back, and the
        // removed spare must be gone from the file.
        has(console.run("console questchest info crate", "console questchest list"), "Title: Crate", "Mode: DEPOSIT Size: 27",
                "Enabled: false Shared: true", "Location: world -3, 64, 0", "Accepts: IRON_INGOT", "Quests: stock");
        assertFalse(Files.readString(folder.resolve("questchests.yml")).contains("spare"));
    }

    @Test
    void startCreatesStubsWithTheModesMaterialsAndQuestsTheObjectivesNeed() {
        has(console.transcript(), "Created 3 unplaced quest chest stub(s) from quests.yml.");
        // store serves a deposit and a withdrawal, so its stub is BOTH and shared, listing both
        // quests; vault only serves a withdrawal.
        has(console.run("console questchest info depot", "console questchest info store", "console questchest info vault"),
                "Mode: CONSUME", "Accepts: COAL", "Quests: deliver", "Mode: BOTH", "Shared: true", "Accepts: GOLD_INGOT",
                "Quests: stock, fetch", "Mode: WITHDRAW", "Accepts: DIAMOND", "Quests: pull");
    }

    @Test
    void chestMenusCreditDeliveriesDepositsAndWithdrawalsAndKeepContents() throws IOException {
        // Kept in an array because the restart below clears blocks and players, and the same setup
        // must be run again.
        String[] setup = {"block world 3 64 -3 TRAPPED_CHEST", "block world 3 64 3 BARREL", "block world -3 64 -3 CHEST",
                "join Cal", "join Dan", "join Gus", "op Cal"};
        has(console.run(setup), "Cal joined");
        // Cal places the depot and store stubs on two blocks and turns the third into bin, in
        // DEPOSIT mode. Dan and Gus start the quests whose progress the menus below must credit.
        // In the clicks that follow, slots 0 to 26 are the chest and 27 onward the player's own
        // inventory.
        console.run("look Cal 3 64 -3", "as Cal questchest place depot", "look Cal 3 64 3", "as Cal questchest place store",
                "look Cal -3 64 -3", "as Cal questchest create bin", "console questchest mode bin deposit",
                "as Dan quest start deliver", "as Gus quest start stock", "as Gus quest start fetch");
        // CONSUME: only what the quest still needs is taken; the filter and the delivery-only rule cancel clicks
        has(console.run("give Dan COAL 3", "give Dan DIRT 1", "use Dan 3 64 -3", "click Dan 27 PICKUP_ALL", "click Dan 0 PLACE_ALL",
                        "click Dan 0 PICKUP_ALL", "click Dan 28 PICKUP_ALL", "click Dan 1 PLACE_ALL", "close Dan", "inv Dan"),
                "Put in what your quests ask for", "[Dan] [Quests] This chest only takes deliveries.",
                "[Dan] [Quests] This chest doesn't accept that item.", "Objective done: Put 2 Coal into Quest Chest depot",
                "Delivered to Quest Chest depot.", "[0] COAL x1", "DIRT x1");
        // BOTH, shared: one viewer at a time; the change since opening is credited
        has(console.run("give Gus GOLD_INGOT 6", "give Gus DIRT 2", "use Gus 3 64 3", "use Cal 3 64 3",
                        "click Gus 27 PICKUP_ALL", "click Gus 0 PLACE_ALL", "click Gus 28 PICKUP_ALL", "drag Gus 1 2",
                        "click Gus 28 PLACE_ALL", "close Gus", "use Gus 3 64 3", "click Gus 0 PICKUP_HALF", "click Gus 27 PLACE_ALL",
                        "close Gus"),
                "[Cal] [Quests] Quest Chest store is being used by another player right now.", "InventoryDragEvent was cancelled",
                "Objective done: Put 4 Gold Ingot into Quest Chest store", "Objective done: Take 2 Gold Ingot from Quest Chest store");
        // DEPOSIT, personal: taking out is refused, also by a double-click in the own inventory;
        // contents are per player
        has(console.run("give Cal DIRT 3", "use Cal -3 64 -3", "click Cal 27 PICKUP_HALF", "click Cal 0 PLACE_ALL",
                        "click Cal 0 PICKUP_ALL", "click Cal 27 PICKUP_ALL", "click Cal 28 COLLECT_TO_CURSOR",
                        "close Cal", "use Dan -3 64 -3", "open Dan", "close Dan"),
                "[Cal] [Quests] You can't take items out of this chest.", "* Dan sees \"Quest Chest bin\" (27 slots, holder QuestChestHolder)\n* Dan has no");
        // Dan kept 1 of his 3 coal, since only the 2 the quest needed were taken. Gus left 6 - 3 =
        // 3 gold in store, and Cal left 2 dirt in his own bin.
        console.restart();
        has(console.run(setup), "Gus joined");
        // Contents must come back from questchest-storage.yml: 3 gold in the shared store, 2 dirt
        // in Cal's personal bin.
        has(console.run("use Cal 3 64 3", "open Cal", "close Cal", "use Cal -3 64 -3", "open Cal"), "[0] GOLD_INGOT x3", "[0] DIRT x2");
        has(Files.readString(folder.resolve("questchest-storage.yml")), "GOLD_INGOT", "DIRT");
    }

    @Test
    void breakingAPlacedQuestChestNeedsTheAdminNode() {
        // Eve lacks op, so her break is cancelled; Fay is op and breaks the barrel.
        has(console.run("block world 0 64 3 BARREL", "join Eve", "join Fay", "op Fay", "look Fay 0 64 3",
                        "as Fay questchest create keep", "break Eve 0 64 3", "break Fay 0 64 3"),
                "[Eve] [Quests] This is quest chest keep; it can't be broken.", "BlockBreakEvent was cancelled", "Fay broke BARREL");
    }

    @Test
    void aChestInAnUnloadedWorldKeepsItsPositionAndIsPlacedWhenTheWorldLoads() throws IOException {
        // Restarting unloads nether again in case another test loaded it.
        console.restart();
        has(console.run("console questchest title tower &bTower", "console questchest list"), "tower - Tower [CONSUME] not placed");
        // Editing the title must rewrite the file without dropping the stored world of the
        // unplaced chest.
        has(Files.readString(folder.resolve("questchests.yml")), "world: nether");
        // Once nether loads, the chest is expected to be placed within 100 ticks and listed at its
        // stored coordinates.
        has(console.run("world nether", "tick 100", "console questchest list"), "tower - Tower [CONSUME] nether 1, 70, 2");
    }
}
