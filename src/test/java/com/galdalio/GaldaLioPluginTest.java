/*
 * Boots the plug-in through the console harness in a JUnit temporary folder and checks its life
 * cycle and admin commands. The first test covers which modules start, which default files are
 * copied at first start, and what a stop writes or leaves alone. The second checks that status and
 * reload are refused to a plain player, and that reload reads edited files again. Each test owns
 * its folder and harness, so nothing carries over between them; files are edited while the server
 * runs, and a restart or reload makes the plug-in read them.
 */
package com.galdalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GaldaLioPluginTest {

    @Test
    void startEnablesConfiguredModulesCopiesDefaultsOnceAndSavesOnStop(@TempDir Path folder) throws IOException {
        // Try-with-resources stops the server even when an assertion fails, so no server outlives
        // the temporary folder.
        try (ConsoleHarness console = new ConsoleHarness(folder)) {
            // The whole transcript is the failure message, so a missing module shows up next to
            // the actual start-up log.
            assertTrue(console.transcript().contains(
                    "GaldaLio enabled with modules: quests, questchests, questnpcs, journal, questlang, questaudit"),
                    console.transcript());
            assertTrue(console.transcript().contains("Module 'dynamicquests' disabled by config."));
            // The folder starts empty, so these files can only come from the defaults copied at
            // first start.
            assertTrue(Files.exists(folder.resolve("lang/messages_nl.yml")));
            assertTrue(Files.exists(folder.resolve("quest-content_nl.yml")));

            // Starting a quest gives the player progress, which the stop inside restart must write
            // to player-quests.yml (checked below).
            console.run("join Alice", "as Alice quest start first_steps");
            Files.writeString(folder.resolve("config.yml"), "modules:\n  quests:\n    enabled: false\n");
            // quests.yml is replaced while the server runs; the equality check after the restart
            // shows the stop leaves this file as written and the start does not copy the default
            // over it.
            Files.writeString(folder.resolve("quests.yml"), "quests: {}\n");
            console.restart();

            assertEquals("quests: {}\n", Files.readString(folder.resolve("quests.yml")));
            assertTrue(Files.readString(folder.resolve("player-quests.yml")).contains("first_steps"));
            // The config only turns quests off, yet journal is expected to stay off because it
            // depends on the quests module.
            assertTrue(console.transcript().contains(
                    "Module 'journal' stays off: the 'quests' module is disabled"), console.transcript());
            assertTrue(console.transcript().contains("GaldaLio enabled with modules: none"));
        }
    }

    @Test
    void statusAndReloadAreForAdminsAndReloadRereadsTheFiles(@TempDir Path folder) throws IOException {
        try (ConsoleHarness console = new ConsoleHarness(folder)) {
            // Lines starting with console run as the server console, which holds every permission.
            String status = console.run("console galdalio status");
            assertTrue(status.contains("GaldaLio v1.0.0"), status);
            assertTrue(status.contains(" - journal: on") && status.contains(" - dynamicquests: off"), status);
            // The counts come from the default files copied at start, since the test writes no
            // quest or zone file of its own.
            assertTrue(status.contains("Quests: 7, zones: 0, languages: en, nl"), status);

            // Bob joins without op, so both commands must be refused, and the assertFalse confirms
            // the reload never ran.
            String refused = console.run("join Bob", "as Bob galdalio status", "as Bob galdalio reload");
            assertTrue(refused.contains("[Bob] [Quests] You don't have permission to do that."), refused);
            assertFalse(refused.contains("reloaded"), refused);
            // An unknown subcommand is expected to answer with usage text that names the reload
            // command.
            assertTrue(console.run("console galdalio bogus").contains("/galdalio reload"));

            Files.writeString(folder.resolve("quests.yml"), "quests: {}\n");
            assertTrue(console.run("console galdalio reload").contains("GaldaLio reloaded."));
            // The drop from 7 quests to 0 shows reload re-read the rewritten quests.yml without a
            // restart.
            assertTrue(console.run("console galdalio status").contains("Quests: 0, zones: 0"));
        }
    }
}
