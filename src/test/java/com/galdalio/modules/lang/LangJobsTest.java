/*
 * Checks how each player's quest language is chosen and shown, on a server configured with en, nl
 * and fr. fr supplies only a list header and one quest name, and nl blanks the name of
 * zombie_hunt. Ordered tests cover the choice order (stored choice, permission node, client
 * locale, default), then the questlang command with NPC holograms and persistence across a
 * restart. The last test uses its own folder and harness with the module switched off.
 */
package com.galdalio.modules.lang;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LangJobsTest {

    /**
     * Kept so the second test can read the saved player-quest-languages.yml.
     */
    private Path folder;
    private ConsoleHarness console;

    @BeforeAll
    void boot(@TempDir Path folder) throws IOException {
        this.folder = folder;
        // A third, partial language, and a blanked Dutch name, to see what falls back to the default.
        Files.writeString(folder.resolve("config.yml"), "languages: [en, nl, fr]\n");
        Files.createDirectories(folder.resolve("lang"));
        Files.writeString(folder.resolve("lang/messages_fr.yml"), "quest:\n  list-header: \"Vos quetes\"\n");
        Files.writeString(folder.resolve("quest-content_fr.yml"), "quests:\n  first_steps:\n    name: \"Premiers pas\"\n");
        // The blank Dutch name falls back to English, which is why Bo still sees "Zombie Hunt".
        Files.writeString(folder.resolve("quest-content_nl.yml"), "quests:\n  zombie_hunt:\n    name: \"\"\n");
        console = new ConsoleHarness(folder);
    }

    @AfterAll
    void stop() {
        console.close();
    }

    @Test
    @Order(1)
    void choiceThenPermissionThenClientLocaleThenDefaultAndMissingKeysFallBack() {
        // Ann's de_DE locale is not configured, so she gets English. Bo's nl_NL locale gives
        // Dutch. Cy has en_US but holds the nl node, and the node wins. Cy's later "questlang en"
        // beats the node. Ann's choice of fr gives the French header and name, with English for
        // everything fr lacks.
        String out = console.run("join Ann", "locale Ann de_DE", "join Bo", "locale Bo nl_NL",
                "join Cy", "locale Cy en_US", "perm Cy galdalio.lang.nl true",
                "as Ann quest list", "as Bo quest list", "as Cy quest list",
                "as Bo quest start first_steps", "as Cy questlang en", "as Cy quest list",
                "as Ann questlang fr", "as Ann quest list", "as Ann quest start first_steps");
        // Four quests are available before any start.
        assertTrue(out.contains("[Ann] [Quests] Your quests (0 active, 4 available)"), out);
        assertTrue(out.contains("[Bo] + Eerste stappen (first_steps)"), out);
        assertTrue(out.contains("[Bo] + Zombie Hunt (zombie_hunt)"), out);
        assertTrue(out.contains("[Cy] [Quests] Je quests (0 bezig, 4 beschikbaar)"), out);
        assertTrue(out.contains("[Bo] Eerst: Praat met de dorpsoudste"), out);
        assertTrue(out.contains("[Cy] + First Steps (first_steps)"), out);
        assertTrue(out.contains("[Ann] [Quests] Vos quetes"), out);
        assertTrue(out.contains("[Ann] + Premiers pas (first_steps)") && out.contains("[Ann] + Zombie Hunt"), out);
        assertTrue(out.contains("[Ann] [Quests] Quest started: Premiers pas"), out);
    }

    @Test
    @Order(2)
    void questlangShowsSetsRefusesResetsRepaintsAndIsKept() throws IOException {
        // Fay is op only for creating the NPC. The bare questlang reports the automatic choice,
        // "de" is refused, and "NL" is accepted without case.
        String out = console.run("join Fay", "op Fay", "as Fay questnpc create", "op Fay false", "tick 40",
                "as Fay questlang", "as Fay questlang de", "as Fay questlang NL", "as Fay questlang");
        assertTrue(out.contains("[Fay] [Quests] Your quest language is chosen automatically: en. Available: en, nl, fr"), out);
        assertTrue(out.contains("[Fay] [Quests] Unknown language 'de'. Available: en, nl, fr"), out);
        assertTrue(out.contains("[Fay] [Quests] Questtaal ingesteld op nl."), out);
        assertTrue(out.contains("[Fay] [Quests] Je questtaal is nl."), out);
        // The Dutch hologram of NPC 1 now lists Fay, and the English one no longer does.
        assertTrue(hologramSeenBy("Questgever #1", "Fay") && !hologramSeenBy("Quest Giver #1", "Fay"));
        // The choice is written to player-quest-languages.yml at once.
        assertTrue(Files.readString(folder.resolve("player-quest-languages.yml")).contains("language: nl"));

        console.restart();
        // After the restart the saved choice is read back.
        assertTrue(console.run("join Fay", "tick 40", "as Fay questlang").contains("Je questtaal is nl."));
        out = console.run("as Fay questlang auto");
        // "auto" removes the stored choice from the file and moves Fay back to the English
        // hologram.
        assertTrue(out.contains("[Fay] [Quests] Quest language reset; you now see en."), out);
        assertTrue(hologramSeenBy("Quest Giver #1", "Fay") && !hologramSeenBy("Questgever #1", "Fay"));
        assertFalse(Files.readString(folder.resolve("player-quest-languages.yml")).contains("language: nl"));
    }

    /**
     * Looks at the part after the last " seen by " on a line holding the quoted text, so a player
     * name elsewhere on that line does not count.
     */
    private boolean hologramSeenBy(String text, String player) {
        String entities = console.run("entities");
        return entities.lines().anyMatch(line -> line.contains("\"" + text + "\"")
                && line.substring(line.lastIndexOf(" seen by ")).contains(player));
    }

    @Test
    @Order(3)
    void moduleOffLeavesQuestTextToQuestsYmlAndMessagesToPermissionOrLocale(@TempDir Path off) throws IOException {
        // With questlang off, Eve's nl_NL locale and Finn's nl node still give Dutch messages, but
        // quest names come from quests.yml unchanged.
        Files.writeString(off.resolve("config.yml"), "modules:\n  questlang:\n    enabled: false\n");
        try (ConsoleHarness offConsole = new ConsoleHarness(off)) {
            String out = offConsole.run("join Eve", "locale Eve nl_NL", "join Finn",
                    "perm Finn galdalio.lang.nl true", "as Eve quest list", "as Finn quest start first_steps");
            assertTrue(out.contains("[Eve] [Quests] Je quests (0 bezig, 4 beschikbaar)"), out);
            assertTrue(out.contains("[Eve] + First Steps (first_steps)"), out);
            assertTrue(out.contains("[Finn] [Quests] Quest begonnen: First Steps"), out);
        }
    }
}
