/*
 * Drives the rotating-quest module end to end through one console harness on a temporary folder.
 * The config sets the daily reset to 23:30 and the weekly reset to Friday 06:15. Ordered tests
 * then grow the template catalogue, check listing and permissions, claim a reward, restart the
 * server, force expiry by rewriting saved reset times, and finally empty the catalogue. All tests
 * share the harness, folder and server state, so each relies on what the earlier ones left behind:
 * Ann's finished Quick Place, the three-template catalogue and the assignments file written before
 * the restart.
 */
package com.galdalio.modules.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** One server; the jobs run in order on Ann (progress, claim, restart, expiry) and Bo (no node, reset after the restart). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DynamicJobsTest {

    /**
     * Kept so later tests can edit the YAML files that the server reads again on reload.
     */
    private Path folder;
    private ConsoleHarness console;

    @BeforeAll
    void boot(@TempDir Path folder) throws IOException {
        this.folder = folder;
        // These reset times are what later checks look for: " 23:30" and " 06:15" in the list, and
        // a re-rolled reset-at that lands on 23:30 and on a Friday at 06:15.
        Files.writeString(folder.resolve("config.yml"), "modules: {dynamicquests: {enabled: true}}\n"
                + "dynamicquests:\n  daily: {reset-hour: 23, reset-minute: 30}\n"
                + "  weekly: {reset-day: friday, reset-hour: 6, reset-minute: 15}\n");
        // Built only after config.yml is written, so the server starts with these reset times. It
        // stays open across all ordered tests and is closed once in stop.
        console = new ConsoleHarness(folder);
    }

    @AfterAll
    void stop() {
        console.close();
    }

    @Test
    @Order(1)
    void sampleLoadsAndSnapshotOrUnknownTypesAreSkipped() throws IOException {
        // The catalogue loaded at boot holds two templates, and dynamic-quests.yml exists
        // afterwards, which the next line depends on when it reads the file back.
        assertTrue(console.transcript().contains("Loaded 2 rotating quest template(s)."), console.transcript());
        // Appends three entries at the two-space template indent. snap uses COLLECT_ITEM and is
        // refused as an inventory snapshot, and odd has an unknown type. Only quick_place is kept,
        // so the count becomes 2 + 1 = 3. Its amount of 2 and reward of 5 xp are what later tests
        // check.
        Files.writeString(folder.resolve("dynamic-quests.yml"), Files.readString(folder.resolve("dynamic-quests.yml"))
                + "\n  snap: {type: COLLECT_ITEM, target: WHEAT}\n  odd: {type: JUMP}\n"
                + "  quick_place: {type: PLACE_BLOCK, target: STONE, amount: 2, reward: {xp: 5}}\n");
        String out = console.run("console galdalio reload");
        assertTrue(out.contains("template 'snap' uses COLLECT_ITEM, which is an inventory snapshot"), out);
        assertTrue(out.contains("template 'odd' has unknown type 'JUMP'; skipped."), out);
        assertTrue(out.contains("Loaded 3 rotating quest template(s)."), out);
    }

    @Test
    @Order(2)
    void listShowsProgressStateAndResetForPlayersWithTheUseNode() {
        // Bo places his two stones while the use node is false, and the node is unset again before
        // his second listing. The transcript therefore holds one refusal for him and one list
        // still at 0/2, so his placements were not counted. Ann's two placements finish Quick
        // Place and her one kill gives 1/10.
        String out = console.run("join Ann", "join Bo", "perm Bo galdalio.dynamic.use false",
                "kill Ann ZOMBIE", "give Ann STONE 2", "place Ann 1 64 1 STONE", "place Ann 2 64 1 STONE",
                "give Bo STONE 2", "place Bo 1 64 2 STONE", "place Bo 2 64 2 STONE",
                "as Ann dailyquests", "as Bo dailyquests", "perm Bo galdalio.dynamic.use unset", "as Bo dailyquests");
        assertTrue(out.contains("[Ann] [Quests] Your daily quest Quick Place is done! Claim it with /dailyquests claim."), out);
        assertTrue(out.contains("[Ann] [Quests] Rotating quests (3)"), out);
        assertTrue(out.contains("[Ann] Zombie Patrol [daily] Kill 10 Zombie \u25A0"), out);
        // Reset times print as hour:minute taken from the config: 23:30 for daily rows and 06:15
        // for weekly ones.
        assertTrue(out.contains(" 1/10 resets ") && out.contains(" 23:30") && out.contains(" 06:15"), out);
        assertTrue(out.contains("[Ann] Quick Place [daily] ready! /dailyquests claim quick_place"), out);
        assertTrue(out.contains("[Bo] [Quests] You don't have permission to do that."), out);
        assertTrue(out.contains("[Bo] Quick Place [daily] Place 2 Stone") && out.contains(" 0/2 resets"), out);
    }

    @Test
    @Order(3)
    void claimGrantsOnceAndResetNeedsTheAdminNodeAndAKnownPlayer() {
        // The named claim runs twice, then a bare claim follows, so both later attempts find
        // nothing. Ann lacks the admin node, so her reset of Bo is refused. The console's reset
        // fails because no player with that name has joined.
        String out = console.run("as Ann dailyquests claim quick_place", "as Ann dailyquests claim quick_place",
                "as Ann dailyquests claim", "inv Ann", "as Ann dailyquests",
                "kill Bo ZOMBIE", "as Ann dailyquests reset Bo", "console dailyquests reset Nobody");
        assertTrue(out.contains("[Ann] [Quests] Reward for Quick Place claimed."), out);
        // Splitting on the message gives one more piece than there are matches, so subtracting 1
        // counts them: 2, one from the repeated named claim and one from the bare claim.
        assertEquals(2, out.split("\\[Ann] \\[Quests] There is nothing to claim.").length - 1, out);
        // Quick Place's 5 xp was granted exactly once, even though it was claimed three times.
        assertTrue(out.contains("(5 xp in total)"), out);
        assertTrue(out.contains("[Ann] Quick Place [daily] claimed - new one after "), out);
        assertTrue(out.contains("[Ann] [Quests] You don't have permission to do that."), out);
        assertTrue(out.contains("[CONSOLE] [Quests] No player named 'Nobody' is known."), out);
    }

    @Test
    @Order(4)
    void rowsSurviveARestartAreReRolledOfflineAndStartOverOnceTheirWindowHasPassed() throws IOException {
        // The restart reloads the persisted rows. The console then re-rolls Bo before he joins, so
        // the reset works on an offline player.
        console.restart();
        String out = console.run("console dailyquests reset Bo", "join Bo", "as Bo dailyquests", "join Ann", "as Ann dailyquests");
        assertTrue(out.contains("[CONSOLE] [Quests] Rotating quests of Bo re-rolled."), out);
        // Bo's zombie kill from the previous test was dropped by the re-roll.
        assertTrue(out.matches("(?s).*\\[Bo] Zombie Patrol [^\n]* 0/10 resets.*"), out);
        // Ann's rows survived the restart unchanged: Quick Place is still claimed and Zombie
        // Patrol is still at 1/10.
        assertTrue(out.contains("[Ann] Quick Place [daily] claimed") && out.contains(" 1/10 resets"), out);

        Path file = folder.resolve("dynamic-quest-assignments.yml");
        String saved = Files.readString(file);
        // Sets every reset-at at the six-space row indent to 1000, an epoch-millisecond time long
        // past, so each window has passed on reload. "$1" keeps the key and its indent in front of
        // the new digits.
        Files.writeString(file, saved.replaceAll("(?m)^(      reset-at: )\\d+$", "$11000"));
        out = console.run("console galdalio reload", "as Ann dailyquests");
        // Expired rows start over: Quick Place is back to 0/2, Zombie Patrol is back to 0/10, and
        // no row is marked claimed.
        assertTrue(out.contains("[Ann] Quick Place [daily] Place 2 Stone") && out.contains(" 0/2 resets"), out);
        assertTrue(out.contains(" 0/10 resets") && !out.contains("claimed"), out);

        // Each player section sits under a 36-character UUID key. Index 1 is the text between the
        // first and second such key, and the test reads it as Ann's section.
        String ann = Files.readString(file).split("  [0-9a-f-]{36}:\n")[1];
        ZonedDateTime daily = resetOf(ann, "quick_place"), weekly = resetOf(ann, "weekly_miner");
        // The new daily reset is the next 23:30 after now, read in the system zone that resetOf
        // uses.
        assertTrue(daily.isAfter(ZonedDateTime.now()) && daily.getHour() == 23 && daily.getMinute() == 30, ann);
        assertEquals(DayOfWeek.FRIDAY, weekly.getDayOfWeek(), ann);
        assertTrue(weekly.getHour() == 6 && weekly.getMinute() == 15, ann);
    }

    @Test
    @Order(5)
    void anEmptyCatalogueShowsTheEmptyList() throws IOException {
        // An empty templates map leaves nothing to load, so the list shows zero rows and the
        // empty-list line.
        Files.writeString(folder.resolve("dynamic-quests.yml"), "templates: {}\n");
        String out = console.run("console galdalio reload", "as Ann dailyquests");
        assertTrue(out.contains("[Ann] [Quests] Rotating quests (0)"), out);
        assertTrue(out.contains("[Ann] There are no rotating quests right now."), out);
    }

    /**
     * After "id:" the lazy group skips six-space-indented lines only until the first reset-at at
     * that indent, so the value belongs to this template and not a later one. The match fails the
     * test if nothing is found. The epoch millis are converted to the system zone so the hour and
     * minute checks compare local clock times.
     */
    private static ZonedDateTime resetOf(String yaml, String id) {
        Matcher m = Pattern.compile(id + ":\n(?: {6}.*\n)*? {6}reset-at: (\\d+)").matcher(yaml);
        assertTrue(m.find(), yaml);
        return Instant.ofEpochMilli(Long.parseLong(m.group(1))).atZone(ZoneId.systemDefault());
    }
}
