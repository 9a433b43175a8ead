/*
 * Exercises the quest-NPC module, each test with its own temporary folder and console harness. One
 * test edits NPCs by command and reads them back from quest-npcs.yml after a restart. Another
 * checks the entities spawned per NPC (hitbox, body, one hologram per language), the sweeping of
 * leftovers and the removal on shutdown. The last covers talking to an NPC: dialogue, objectives,
 * the talk permission and the journal switched off. Assertions find entities in the "entities"
 * dump by the persistent keys galdalio:quest_npc_id and galdalio:quest_npc_role.
 */
package com.galdalio.modules.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalio.ConsoleHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Interaction;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestNpcJobsTest {

    /**
     * Checks each fragment in turn. The supplier builds the failure message, with the whole
     * output, only when a fragment is missing.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
        }
    }

    /** A tagged entity no NPC owns, as a crashed earlier run would leave behind. */
    private static void leftover(int x, int z) {
        // Uses the running Bukkit server, so a harness must be open. Id 99 belongs to no NPC these
        // tests create.
        World world = Bukkit.getServer().getWorld("world");
        world.spawn(new Location(world, x, 64, z), Interaction.class, entity -> entity.getPersistentDataContainer()
                .set(NamespacedKey.fromString("galdalio:quest_npc_id"), PersistentDataType.INTEGER, 99));
    }

    @Test
    void questnpcEditsAreSavedAndReadBackWithEveryErrorPath(@TempDir Path folder) throws IOException {
        try (ConsoleHarness console = new ConsoleHarness(folder)) {
            // NPC 1 is created at spawn and NPC 2 at x 30, then NPC 1 is moved to Alice at x 30.
            // Id 2 is renumbered to 7 and edited, then a series of bad inputs each hits its error
            // message. In the nether a new NPC gets id 2, and NPC 1 is removed.
            String out = console.run("join Alice", "op Alice", "tick 40", "as Alice questnpc create",
                    "move Alice 30 64 0", "as Alice questnpc create", "as Alice questnpc move 1",
                    "as Alice questnpc id 2 7", "as Alice questnpc name 7 en Miller",
                    "as Alice questnpc name 7 nl Molenaar", "as Alice questnpc description 7 en Grinds wheat",
                    "as Alice questnpc dialogue 7 en Bread!", "as Alice questnpc dialogue 7 en",
                    "as Alice questnpc body 7 NONE", "as Alice questnpc toggle 7", "as Alice questnpc info",
                    "as Alice questnpc info 9", "as Alice questnpc id 7 -1", "as Alice questnpc id 7 1",
                    "as Alice questnpc name 7 fr X", "as Alice questnpc body 7 DRAGON",
                    "as Alice questnpc body 7 zombie!", "world nether", "move Alice 0 64 0 nether", "as Alice questnpc create", "as Alice questnpc tp 1",
                    "as Alice questnpc remove 1");
            assertHas(out, "Quest NPC 1 created.", "Quest NPC 1 moved to you.", "Quest NPC 2 is now 7.",
                    "Quest NPC 7: name (nl) set to Molenaar", "Quest NPC 7: dialogue (en) cleared.",
                    "Quest NPC 7 now has body NONE.", "Quest NPC 7 disabled.", "Give the NPC id",
                    "There is no quest NPC '9'.", "NPC ids can't be negative.", "NPC id 1 is already taken.",
                    "Unknown language 'fr'. Available: en, nl", "Unknown entity type 'DRAGON'.",
                    "Unknown entity type 'zombie!'.",
                    "Quest NPC 2 created.", "Teleported to quest NPC 1.", "Quest NPC 1 removed.");

            console.restart();
            String file = Files.readString(folder.resolve("quest-npcs.yml"));
            // Quoted keys show the ids are saved as strings. The file keeps the x position and
            // both names of NPC 7.
            assertHas(file, "'7':", "x: 30.0", "body-type: NONE", "enabled: false", "en: Miller",
                    "nl: Molenaar", "en: Grinds wheat");
            // NPC 1 was removed, and clearing NPC 7's only dialogue left no dialogues section.
            assertFalse(file.contains("'1':") || file.contains("dialogues"), file);
            // NPC 2 stands in the nether, not loaded at start; a save meanwhile keeps its placement.
            out = console.run("join Alice", "op Alice", "as Alice questnpc list", "as Alice questnpc tp 2",
                    "as Alice questnpc toggle 7", "world nether", "console galdalio reload", "as Alice questnpc tp 2");
            // "tp 2" fails while the nether is not loaded and succeeds after "world nether" and a
            // reload.
            assertHas(out, "Quest NPCs (2)", "#7 Miller - 0 quest(s) world 30, 64, 0",
                    "Quest NPC 2 has not been placed.", "Teleported to quest NPC 2.");
        }
    }

    @Test
    void entitiesSpawnPerLanguageAreKeptAliveSweptAndRemovedOnStop(@TempDir Path folder) {
        // Not try-with-resources, because the shutdown message is read from the transcript after
        // close.
        ConsoleHarness console = new ConsoleHarness(folder);
        try {
            // Creates NPC 1 at spawn, NPC 2 at 200, 200 and NPC 3 at 0, 64, 40.
            console.run("join Alice", "op Alice", "as Alice questnpc create", "move Alice 200 64 200",
                    "as Alice questnpc create", "move Alice 0 64 40", "as Alice questnpc create");
            console.restart();
            leftover(5, 5);
            String out = console.run("join Alice", "op Alice", "join Bob", "locale Bob nl_NL", "entities");
            // Right after the restart and joins, no NPC entities exist yet.
            assertFalse(out.contains("quest_npc_role"), out);

            // After the ticks, NPC entities are spawned and the leftover at 5, 5 has been swept.
            out = console.run("tick 40", "join Carl", "entities");
            assertHas(console.transcript(), "Removed 1 leftover quest-NPC entit(y/ies) from a previous run.");
            // NPC 1 has one hologram per language in use: the English one seen by Alice and Carl,
            // and the Dutch one seen by Bob through nl_NL.
            assertHas(out, "INTERACTION world 0.50 64.00 0.50 galdalio:quest_npc_id=1 galdalio:quest_npc_role=hitbox",
                    "VILLAGER world 0.50 64.00 0.50 health 20.0 galdalio:quest_npc_id=1 galdalio:quest_npc_role=body",
                    "\"Quest Giver #1\" galdalio:quest_npc_id=1 galdalio:quest_npc_role=hologram",
                    "scale=0.85, see-through=false, shadowed=true, view-range=0.375} seen by Alice, Carl",
                    "\"Questgever #1\" galdalio:quest_npc_id=1", "view-range=0.375} seen by Bob");
            // NPC 2's chunk is not loaded yet, and the leftover with id 99 is gone.
            assertFalse(out.contains("quest_npc_id=2") || out.contains("quest_npc_id=99"), out);

            out = console.run("as Bob questlang en", "entities");
            // Bob's choice of en moves him onto the English hologram.
            assertHas(out, "view-range=0.375} seen by Alice, Bob, Carl");

            leftover(400, 400);
            out = console.run("move Alice 400 64 400", "entities");
            // The leftover placed at 400, 400 is gone once Alice moves there.
            assertFalse(out.contains("quest_npc_id=99"), out);
            leftover(5, 5);
            // A leftover spawned after the sweep is still found by the cleanup command.
            assertHas(console.run("as Alice questnpc cleanup"), "Removed 1 stray NPC entit(y/ies).");

            // NPC 2 stood in an unloaded chunk at start; maintenance brings it once the chunk loads,
            // but never revives the disabled NPC 3.
            out = console.run("as Alice questnpc toggle 3", "move Alice 200 64 200", "tick 2400", "entities");
            assertHas(out, "galdalio:quest_npc_id=2 galdalio:quest_npc_role=body");
            assertFalse(out.contains("quest_npc_id=3"), out);
        } finally {
            console.close();
        }
        assertHas(console.transcript(), "Removed 16 quest-NPC entit(y/ies) on shutdown.");
    }

    @Test
    void talkingShowsDialogueObjectiveProgressAndQuestsWithinTheRules(@TempDir Path folder) throws IOException {
        try (ConsoleHarness console = new ConsoleHarness(folder)) {
            // NPC 1 gets a dialogue and two names. NPCs 2 and 3 are created at 0, 64, 40 and NPC 2
            // is removed, so NPC 3 keeps its default name and greeting. Alice starts first_steps,
            // whose first objective is talking to Elder Tom.
            console.run("join Alice", "op Alice", "tick 40", "as Alice questnpc create",
                    "as Alice questnpc dialogue 1 en Welcome, stranger.", "as Alice questnpc name 1 en Elder Tom",
                    "as Alice questnpc name 1 nl Oude Tom",
                    "move Alice 0 64 40", "as Alice questnpc create", "as Alice questnpc create",
                    "as Alice questnpc remove 2", "move Alice 0 64 0", "as Alice quest start first_steps");
            String out = console.run("interact Alice INTERACTION", "interact Alice VILLAGER");
            assertHas(out, "[Alice] Elder Tom: Welcome, stranger.", "[Alice] First Steps: Talk to Elder Tom (0/1)",
                    "Objective done: Talk to Elder Tom", "* Alice sees \"Quests of Elder Tom (1/1)\"");
            // Both clicks come within the talk cooldown, so the dialogue is shown once.
            assertEquals(out.indexOf("Welcome"), out.lastIndexOf("Welcome"), "second click within the cooldown:\n" + out);

            out = console.run("join Bob", "locale Bob nl_NL", "interact Bob TEXT_DISPLAY", "join Carl",
                    "perm Carl galdalio.npc.talk false", "interact Carl INTERACTION", "attack Carl VILLAGER 5",
                    "join Dave", "move Dave 0 64 40", "interact Dave INTERACTION");
            // Bob reads the Dutch name over the same dialogue, Carl is refused without the talk
            // node and his attack is cancelled, and NPC 3 offers Dave nothing.
            assertHas(out, "[Bob] Oude Tom: Welcome, stranger.", "[Carl] [Quests] You don't have permission to do that.",
                    "* EntityDamageEvent was cancelled", "[Dave] Quest Giver #3: Hello, traveller!",
                    "[Dave] [Quests] This NPC has no quests for you.");

            // String.replace changes nothing if this exact text is absent, so this depends on the
            // config's layout.
            Files.writeString(folder.resolve("config.yml"), Files.readString(folder.resolve("config.yml"))
                    .replace("journal:\n    enabled: true", "journal:\n    enabled: false"));
            console.restart();
            out = console.run("join Alice", "tick 40", "interact Alice INTERACTION");
            // With the journal off, talking prints progress and startable quests as chat lines.
            assertHas(out, "[Alice] First Steps: Visit Spawn Square (0/1)", "[Alice] > First Steps (in progress)",
                    "[Alice] + Lumberjack - /quest start lumberjack");
        }
    }
}
