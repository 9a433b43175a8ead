/*
 * Writes one quest package in which every audit rule fires at least once, starts the plug-in on it
 * a single time for the class, and checks the delayed startup summary, the full report, the errors
 * filter, tab completion and the permission check. A last run then covers module switches,
 * max-lines, clean packages and duplicate ids. The tests share one static folder and harness and
 * run in @Order: test 1 counts ticks from the start, test 2 reads the untouched package, and test
 * 3 rewrites config and files, then restarts and reloads, so a different order would break the
 * counts.
 */
package com.galdalio.modules.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** One broken quest package that trips every rule, audited through the console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestAuditJobsTest {

    @TempDir
    static Path folder;
    static ConsoleHarness console;

    /**
     * Every file is written before the harness starts, so the first start and its timed audit
     * already see the broken package.
     */
    @BeforeAll
    static void boot() throws IOException {
        // With stub creation off, chest ids named only by objectives (such as nochest) stay
        // missing, which the c2 error depends on.
        write("config.yml", "questchests:\n  create-missing-stubs: false\n");
        // Each quest trips particular rules: loader has an unknown type FLY, an unknown mob and a
        // repeated id k; empty has no objectives and a missing NPC 9; orphan depends on the
        // missing ghost and names a bad material and zone; loop_a and loop_b require each other,
        // so neither can start. loop_a's target 8 is expected to be read as an NPC that does not
        // exist, and loop_b's chest targets pair with the chest file below.
        write("quests.yml", """
                quests:
                  loader:
                    objectives:
                      - {id: a, type: FLY, target: x}
                      - {id: k, type: KILL_MOB, target: DRAGONZ}
                      - {id: k, type: KILL_MOB, target: ZOMBIE}
                    rewards: {xp: 1}
                  empty: {npc-id: 9}
                  orphan:
                    npc-id: 5
                    prerequisites: [ghost]
                    objectives:
                      - {id: b, type: BREAK_BLOCK, target: STONEZ}
                      - {id: z, type: VISIT_ZONE, target: nowhere}
                    rewards: {xp: 1}
                  loop_a:
                    prerequisites: [loop_b]
                    objectives:
                      - {id: t, type: TALK_TO_NPC, target: bob}
                      - {id: t2, type: TALK_TO_NPC, target: "8"}
                    rewards: {xp: 1}
                  loop_b:
                    prerequisites: [loop_a]
                    objectives:
                      - {id: c1, type: DEPOSIT_TO_CHEST, target: nocolon}
                      - {id: c2, type: DEPOSIT_TO_CHEST, target: "nochest:WHEAT"}
                      - {id: c3, type: DEPOSIT_TO_CHEST, target: "picky:DIRT"}
                      - {id: c4, type: WITHDRAW_FROM_CHEST, target: "picky:WHEAT"}
                      - {id: c5, type: DEPOSIT_TO_CHEST, target: "taker:BREADZ"}
                      - {id: c6, type: WITHDRAW_FROM_CHEST, target: "taker:BREAD"}
                      - {id: c7, type: WITHDRAW_FROM_CHEST, target: "attic:WHEAT"}
                    rewards: {xp: 1}
                """);
        // picky is CONSUME and accepts only WHEAT, so c3 (DIRT) and c4 (a withdrawal) fail; taker
        // is WITHDRAW, so c5 fails, and being personal gives c6 a warning; attic has no position,
        // so c7 warns; spare is never named and gives a note.
        write("questchests.yml", """
                questchests:
                  picky: {world: world, x: 1, y: 64, z: 1, mode: CONSUME, allowed-items: [WHEAT]}
                  taker: {world: world, x: 2, y: 64, z: 1, mode: WITHDRAW}
                  attic: {mode: BOTH, shared: true}
                  spare: {}
                """);
        // NPC 5 exists but is never placed, which makes it a warning for orphan, while NPC 9 and
        // NPC 8 do not exist and are errors.
        write("quest-npcs.yml", "npcs:\n  \"5\": {names: {en: Bob}}\n");
        // Zone idle is valid but no objective names it, which yields a note.
        write("zones.yml", "zones:\n  idle: {world: world, min-x: 0, min-y: 60, min-z: 0, max-x: 4, max-y: 70, max-z: 4}\n");
        // English has orphan's name and description and empty's name; Dutch has only orphan's
        // name, so Dutch lacks exactly 2 texts: quests.empty.name and quests.orphan.description.
        write("quest-content_en.yml", "quests:\n  orphan: {name: Orphan, description: Lost}\n  empty: {name: Empty}\n");
        write("quest-content_nl.yml", "quests:\n  orphan: {name: Wees}\n");
        console = new ConsoleHarness(folder);
    }

    @AfterAll
    static void stop() {
        console.close();
    }

    @Test
    @Order(1)
    void startupSummaryIsLogged160TicksAfterStart() {
        // After 159 ticks there must be no summary; one more tick, making 160, must print it with
        // the same totals the full report shows.
        assertFalse(console.run("tick 159").contains("Quest package audit"));
        assertTrue(console.run("tick 1").contains("[WARNING] [GaldaLio] Quest package audit: 17 error(s) and "
                + "7 warning(s). Run /questaudit for details."), console.transcript());
    }

    @Test
    @Order(2)
    void reportShowsEveryRuleErrorsFirstAndFiltersErrors() {
        // The report is 29 lines: a header, 17 errors, 7 warnings and 4 notes, always in that
        // order of severity. The quests.yml load warnings head the warning block, and the
        // backslash at the end of a text-block line joins the next source line onto it.
        String report = console.run("console questaudit");
        // Each console line carries a [CONSOLE] prefix, which is removed before comparing.
        assertEquals("""
                [Quests] Quest audit - 5 quest(s): 17 error(s), 7 warning(s), 4 note(s)
                [ERROR] Quest orphan needs quest ghost, which does not exist.
                [ERROR] Quest loop_a can never be started: its prerequisites form a loop or are missing.
                [ERROR] Quest loop_b can never be started: its prerequisites form a loop or are missing.
                [ERROR] Quest orphan can never be started: its prerequisites form a loop or are missing.
                [ERROR] Quest loader, objective k: unknown entity type 'DRAGONZ'.
                [ERROR] Quest empty has no objectives and can never be completed.
                [ERROR] Quest empty points at NPC 9, which does not exist.
                [ERROR] Quest orphan, objective b: unknown material 'STONEZ'.
                [ERROR] Quest orphan, objective z: zone 'nowhere' does not exist (/questzone create).
                [ERROR] Quest loop_a, objective t: 'bob' is not an NPC id.
                [ERROR] Quest loop_a points at NPC 8, which does not exist.
                [ERROR] Quest loop_b, objective c1: 'nocolon' is not <chestId>:<MATERIAL>.
                [ERROR] Quest loop_b, objective c2: quest chest 'nochest' does not exist.
                [ERROR] Quest loop_b, objective c3: quest chest 'picky' does not accept DIRT.
                [ERROR] Quest loop_b, objective c4: quest chest 'picky' does not allow taking items out.
                [ERROR] Quest loop_b, objective c5: unknown material 'BREADZ'.
                [ERROR] Quest loop_b, objective c5: quest chest 'taker' does not allow putting items in.
                [WARNING] quests.yml: quest 'loader' has an objective with unknown type 'FLY'
                [WARNING] quests.yml: quest 'loader' has a duplicate objective id 'k'; the later one was skipped
                [WARNING] quests.yml: quest 'empty' has no usable objectives and can never be completed
                [WARNING] quests.yml: quest 'loop_b' objective 'c1' has target 'nocolon', which is not in \
                <chestId>:<MATERIAL> form
                [WARNING] Quest orphan: NPC 5 has not been placed.
                [WARNING] Quest loop_b, objective c6: quest chest 'taker' is personal, so each player must fill \
                it before taking from it.
                [WARNING] Quest loop_b, objective c7: quest chest 'attic' has not been placed.
                [INFO] Quest empty gives no reward.
                [INFO] Quest chest 'spare' is not used by any quest.
                [INFO] Zone 'idle' is not used by any quest.
                [INFO] Language nl lacks 2 quest text(s), e.g. quests.empty.name, quests.orphan.description.
                """, report.replace("[CONSOLE] ", ""));
        // The errors filter must print the header and the 17 errors unchanged, so it equals the
        // first 18 lines of the full output, prefixes included.
        assertEquals(report.lines().limit(18).collect(Collectors.joining("\n", "", "\n")),
                console.run("console questaudit errors"));

        // Completion after the trailing space offers both modes, and the capital E still matches
        // errors, so matching ignores case.
        assertEquals("* suggestions: all, errors\n", console.run("tab console questaudit "));
        assertEquals("* suggestions: errors\n", console.run("tab console questaudit E"));
        // Bob is not op, so both the command and its completion must give him nothing, not even
        // the errors suggestion.
        String player = console.run("join Bob", "as Bob questaudit", "tab Bob questaudit ");
        assertTrue(player.contains("[Bob] [Quests] You don't have permission to do that."), player);
        assertFalse(player.contains("errors"), player);
    }

    @Test
    @Order(3)
    void offModulesSkipTheirChecksMaxLinesTruncatesCleanPackageSaysSoAndDuplicateIdsAreErrors() throws IOException {
        write("config.yml", "modules:\n  questchests: {enabled: false}\n  questnpcs: {enabled: false}\n"
                + "  questlang: {enabled: false}\naudit:\n  max-lines: 3\n  run-on-startup: false\n");
        console.restart();
        String all = console.run("console questaudit");
        assertTrue(all.startsWith("[CONSOLE] [Quests] Quest audit - 5 quest(s): 11 error(s), 4 warning(s), 2 note(s)\n"
                + "[CONSOLE] [ERROR] Quest orphan needs quest ghost"), all);
        // Five lines: the header, 3 findings, and the remainder line; 11 + 4 + 2 = 17 findings
        // minus the 3 shown leaves 14.
        assertEquals(5, all.lines().count(), all);
        assertTrue(all.endsWith("[CONSOLE] ... and 14 more.\n"), all);
        // Filtered to errors, the same limit leaves 11 - 3 = 8 hidden.
        assertTrue(console.run("console questaudit errors").endsWith("[CONSOLE] ... and 8 more.\n"));
        // With run-on-startup off, even 200 ticks after the restart must bring no summary.
        assertFalse(console.run("tick 200").contains("Quest package audit"));

        // Emptying the zones removes the unused-zone note, so only the missing reward of the
        // single quest remains as a note.
        write("zones.yml", "zones: {}\n");
        write("quests.yml", "quests:\n  mine:\n    objectives:\n      - {id: s, type: BREAK_BLOCK, target: STONE}\n");
        console.run("console galdalio reload");
        // The errors filter reports No errors when there are none, even though a note still
        // exists.
        assertTrue(console.run("console questaudit errors").endsWith("0 error(s), 0 warning(s), 1 note(s)\n"
                + "[CONSOLE] No errors.\n"));
        // The appended rewards line is indented four spaces so it lands under mine, next to
        // objectives; that clears the last note.
        write("quests.yml", Files.readString(folder.resolve("quests.yml")) + "    rewards: {xp: 5}\n");
        console.run("console galdalio reload");
        assertTrue(console.run("console questaudit").endsWith("1 quest(s): 0 error(s), 0 warning(s), 0 note(s)\n"
                + "[CONSOLE] No problems found.\n"));

        // Two ids that differ only in case are both written; the header expects 1 quest loaded,
        // and the error names the lower-case form.
        String quest = ": {objectives: [{id: s, type: BREAK_BLOCK, target: STONE}], rewards: {xp: 5}}\n";
        write("quests.yml", "quests:\n  Twin_Quest" + quest + "  twin_quest" + quest);
        console.run("console galdalio reload");
        assertEquals("""
                [CONSOLE] [Quests] Quest audit - 1 quest(s): 1 error(s), 0 warning(s), 0 note(s)
                [CONSOLE] [ERROR] Quest id twin_quest is written more than once in quests.yml; only one of them is loaded.
                """, console.run("console questaudit"));
    }

    /**
     * Overwrites the named file in the shared folder; changes take effect only at the next restart
     * or reload.
     */
    private static void write(String name, String text) throws IOException {
        Files.writeString(folder.resolve(name), text);
    }
}
