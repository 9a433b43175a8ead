/*
 * End-to-end checks of /quest, /questzone and objective progress, run through one ConsoleHarness
 * booted once for the whole class. Boot seeds the temporary folder with the bundled config, two
 * quests and one zone. Each test then feeds script lines to console.run and either searches the
 * transcript with printed or reads saved YAML with saved and progress. Folder and harness are
 * static, so files written and restarts made by one test carry over to the tests after it, and
 * each test uses its own player names.
 */
package com.galdalio.modules.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of /quest, /questzone and progress from play, all on one server. */
class QuestJobsTest {

    @TempDir
    static Path folder;
    static ConsoleHarness console;

    @BeforeAll
    static void boot() throws IOException {
        // The tick 100 line in the timer test relies on saving every 100 ticks, and the line Bo
        // sees in the reward test relies on broadcasts being on. replace changes nothing if the
        // resource words either line differently.
        try (InputStream config = QuestJobsTest.class.getResourceAsStream("/config.yml")) {
            Files.writeString(folder.resolve("config.yml"), new String(config.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("auto-save-interval-ticks: 1200", "auto-save-interval-ticks: 100")
                    .replace("broadcast-completions: false", "broadcast-completions: true"));
        }
        // t.play is undeclared, so only operators may start these quests.
        Files.writeString(folder.resolve("quests.yml"), """
                quests:
                  hunt:
                    {name: Hunt, description: Kill two zombies., repeatable: true, required-permission: t.play,
                     objectives: [{id: kz, type: KILL_MOB, target: ZOMBIE, amount: 2}],
                     rewards: {xp: 15, levels: 1, items: [{type: DIAMOND, amount: 2}],
                               commands: ["give {player} emerald"], messages: ["Well done, {player}!"]}}
                  trail:
                    {name: Trail, prerequisites: [hunt], required-permission: t.play, objectives: [
                      {id: bs, type: BREAK_BLOCK, target: STONE, amount: 2}, {id: pt, type: PLACE_BLOCK, target: TORCH},
                      {id: w, type: COLLECT_ITEM, target: WHEAT, amount: 5}, {id: v, type: VISIT_ZONE, target: square}]}
                """);
        // square covers blocks 10 to 14 on x and z and 60 to 70 on y, so moving Pia to 12 64 12
        // counts as a visit.
        Files.writeString(folder.resolve("zones.yml"),
                "zones: {square: {world: world, min-x: 10, min-y: 60, min-z: 10, max-x: 14, max-y: 70, max-z: 14}}\n");
        console = new ConsoleHarness(folder);
    }

    @AfterAll
    static void stop() {
        console.close();
    }

    private static void printed(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " in\n" + out);
        }
    }

    private static String saved(String file) throws IOException {
        return Files.readString(folder.resolve(file));
    }

    /** A value under the player (uuid from their join line) in player-quests.yml, or null. */
    private static Object progress(String out, String player, String path) {
        // The uuid comes from the join line, so the transcript passed in must contain that join,
        // even when the player has since quit.
        Matcher join = Pattern.compile("\\* " + player + " joined \\((.+)\\)").matcher(out);
        assertTrue(join.find(), out);
        // The file is read afresh on each call, so it sees only what the plug-in has already
        // written to disk.
        return YamlConfiguration.loadConfiguration(folder.resolve("player-quests.yml").toFile())
                .get("players." + join.group(1) + "." + path);
    }

    @Test
    void listShowsActiveBarsAndStartableQuestsOrNothing() {
        // Trail waits for hunt, so Lia has nothing available. Nobody lacks t.play, so gets the
        // empty-list line.
        printed(console.run("join Lia", "op Lia", "as Lia quest start hunt", "kill Lia ZOMBIE", "as Lia quest list",
                        "join Nobody", "as Nobody quest list"),
                "[Lia] [Quests] Your quests (1 active, 0 available)\n[Lia] > Hunt (hunt) ", " 1/2\n",
                "[Nobody] You have no active quests and none to start right now.");
    }

    @Test
    void infoOpensTheJournalPageOrWithoutJournalTheChatPage() throws IOException {
        printed(console.run("join Ian", "as Ian quest info HUNT", "as Ian quest info nope", "as Ian quest info"),
                "* Ian sees \"Quest: Hunt\"", "There is no quest 'nope'.", "Usage: /quest info <quest>");

        // The four-space indent must match the saved file, or replaceFirst changes nothing. Tests
        // that run after this one also see the journal off.
        Files.writeString(folder.resolve("config.yml"), saved("config.yml").replaceFirst(
                "journal:\n    enabled: true", "journal:\n    enabled: false"));
        console.restart();
        printed(console.run("join Ian", "op Ian", "as Ian quest start hunt", "kill Ian ZOMBIE",
                        "as Ian quest info hunt"),
                "[Ian] [Quests] Quest: Hunt\n[Ian] Kill two zombies.\n[Ian] - Kill 2 Zombie ", " 1/2\n");
    }

    @Test
    void startRefusesEachGateAndRestartsARepeatableQuestFromZero() {
        // The gates are hit in order: no t.play before op, then the missing hunt prerequisite for
        // trail, then a successful start, then the duplicate start.
        printed(console.run("join Sam", "as Sam quest start hunt", "op Sam", "as Sam quest start trail",
                        "as Sam quest start hunt", "as Sam quest start hunt"),
                "You are not allowed to start Hunt.", "You can't start Trail yet: finish the quests before it first.",
                "[Sam] [Quests] Quest started: Hunt\n[Sam] Kill two zombies.\n[Sam] First: Kill 2 Zombie\n"
                        + "[Sam sound] minecraft:block.note_block.pling", "You are already on Hunt.");
        // Non-repeatable trail stays closed once completed, while repeatable hunt starts over at 0
        // of 2.
        printed(console.run("console quest complete Sam hunt", "console quest complete Sam trail",
                        "as Sam quest start trail", "as Sam quest start hunt", "as Sam quest list"),
                "You have already completed Trail.", "Quest started: Hunt", " 0/2\n");
    }

    /**
     * 2304 stone is 36 stacks of 64, one per storage slot. The expected block after the second
     * kill fixes the order: command, message, completion notice, level-up sound. Bo, who is not on
     * the quest, gets the broadcast turned on at boot.
     */
    @Test
    void playAdvancesObjectivesAndCompletionGrantsEveryRewardOnce() {
        // A full inventory, so the item reward drops; the stand-in has no vanilla commands.
        printed(console.run("join Pia", "join Bo", "op Pia", "as Pia quest start hunt", "give Pia STONE 2304",
                        "kill Pia ZOMBIE", "kill Pia ZOMBIE", "entities", "inv Pia"),
                "[Pia action bar] Kill 2 Zombie ", " 1/2\n",
                "[Pia] [Quests] Objective done: Kill 2 Zombie\n[Pia sound] minecraft:entity.experience_orb",
                "[CONSOLE] Unknown command: give Pia emerald\n[Pia] Well done, Pia!\n"
                        + "[Pia] [Quests] Quest completed: Hunt\n[Pia sound] minecraft:entity.player.levelup",
                "[Bo] [Quests] Pia has completed the quest Hunt!", "ITEM world 0.50 64.00 0.50 DIAMOND x2",
                "level 2 (15 xp in total)");

        String out = console.run("drop Pia STONE 2304", "give Pia WHEAT 3", "give Pia TORCH",
                "as Pia quest start trail", "block world 5 64 5 STONE", "block world 5 65 5 STONE",
                "break Pia 5 64 5", "break Pia 5 65 5", "place Pia 6 64 6 TORCH", "move Pia 12 64 12",
                "pickup Pia WHEAT 1", "drop Pia WHEAT 2", "as Pia quest list", "pickup Pia WHEAT 3", "pickup Pia WHEAT 1");
        // 6/9 is trail's total, since its objectives require 2 + 1 + 5 + 1 = 9.
        printed(out, "[Pia action bar] Collect 5 Wheat ", " 3/5\n", " 4/5\n", "Objective done: Break 2 Stone",
                "Objective done: Place 1 Torch", "Objective done: Visit square", "> Trail (trail) ", " 6/9\n");
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // number of notices. The later pickups must not complete trail again.
        assertEquals(1, out.split("Quest completed: Trail", -1).length - 1, out);
    }

    @Test
    void adminResetAndCompleteReachOfflineAndUnknownPlayersAndSave() {
        // Zed never joined, so complete stops at not online, while reset looks further and finds
        // no known player of that name.
        String out = console.run("join Ada", "join Kim", "op Kim", "as Ada quest reset Kim", "as Kim quest start hunt",
                "console quest complete Kim nope", "console quest complete Zed hunt", "console quest reset Zed",
                "console quest complete Kim hunt");
        printed(out, "[Ada] [Quests] You don't have permission to do that.", "There is no quest 'nope'.",
                "Zed is not online.", "No player named 'Zed' is known.", "Completed quest hunt for Kim.");
        assertEquals(true, progress(out, "Kim", "hunt.completed"));

        printed(console.run("quit Kim", "console quest complete Kim hunt", "console quest reset Kim hunt"),
                "Kim is not online.", "Removed 1 quest record(s) of Kim.");
        // The first transcript is reused because only it holds Kim's join line.
        assertEquals(null, progress(out, "Kim", "hunt"));
    }

    @Test
    void progressIsSavedByTheTimerAndOnStopAndKeptAcrossARestart() {
        String out = console.run("join Tom", "op Tom", "as Tom quest start hunt", "kill Tom ZOMBIE");
        // 100 ticks is the auto-save interval set at boot, so the kill reaches the file.
        console.run("tick 100");
        assertEquals(1, progress(out, "Tom", "hunt.objectives.kz"));
        // This kill comes after the last timer save, so only the save made on stop can carry the
        // 1/2 across the restart.
        console.run("console quest complete Tom hunt", "as Tom quest start hunt", "kill Tom ZOMBIE");
        console.restart();
        printed(console.run("join Tom", "as Tom quest list"), "> Hunt (hunt) ", " 1/2\n");
    }

    @Test
    void zonesAreDefinedSavedListedAndRefusedWithTheirOwnLines() throws IOException {
        // pos1 in world and pos2 in nether trip the same-world rule. A new pos1 at 5 66 5 in
        // nether then gives a 3 by 1 by 3 region of 9 blocks. After create, the first word is the
        // id, stored as gate, and the rest is the label.
        printed(console.run("join Zoe", "as Zoe questzone list", "op Zoe", "as Zoe questzone create gate",
                        "as Zoe questzone pos1", "world nether", "move Zoe 3 66 3 nether", "as Zoe questzone pos2",
                        "as Zoe questzone create gate", "move Zoe 5 66 5", "as Zoe questzone pos1",
                        "as Zoe questzone create Gate Nether Gate", "as Zoe questzone info gate",
                        "as Zoe questzone tp nope"),
                "[Zoe] [Quests] You don't have permission to do that.", "Mark both corners first",
                "Both corners must be in the same world.", "Zone gate saved: nether 3, 66, 3 -> 5, 66, 5",
                "[Zoe] Label: Nether Gate\n[Zoe] Region: nether 3, 66, 3 -> 5, 66, 5\n[Zoe] Blocks: 9",
                "There is no zone 'nope'.");
        printed(saved("zones.yml"), "gate:\n    label: Nether Gate\n    world: nether");

        console.restart();
        // The restarted server has no nether world loaded, so tp refuses. remove accepts the id in
        // any case.
        printed(console.run("join Zoe", "op Zoe", "as Zoe questzone list", "as Zoe questzone tp gate",
                        "as Zoe questzone remove GATE"),
                "gate (Nether Gate) nether 3, 66, 3 -> 5, 66, 5", "World 'nether' is not loaded.",
                "Zone GATE removed.");
        assertTrue(!saved("zones.yml").contains("gate:"));
    }

    @Test
    void tabCompletesStartableQuestsPlayerNamesAndZones() {
        // The expected text is one block, so the nine answers must come in this order. Tab, an
        // operator, sees every subcommand and only hunt as startable. Nix sees four subcommands
        // and nothing elsewhere.
        printed(console.run("join Tab", "join Nix", "op Tab", "tab Tab quest ", "tab Tab quest start ",
                        "tab Tab quest reset Ni", "tab Tab quest complete Tab t", "tab Nix quest ",
                        "tab Nix quest start ", "tab Tab questzone ", "tab Tab questzone info s", "tab Nix questzone "),
                "suggestions: menu, list, info, start, reset, complete\n* suggestions: hunt\n* suggestions: Nix\n"
                        + "* suggestions: trail\n* suggestions: menu, list, info, start\n* suggestions: none\n"
                        + "* suggestions: pos1, pos2, create, remove, list, info, tp\n* suggestions: square\n"
                        + "* suggestions: none");
    }
}
