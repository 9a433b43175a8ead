package com.galdalio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GaldaLioPluginTest {

    @Test
    void chestContentsAndQuestProgressSurviveARestart(@TempDir Path folder) {
        try (ConsoleHarness console = new ConsoleHarness(folder)) {
            assertTrue(console.transcript().contains("GaldaLio enabled with modules: quests, questchests, questnpcs"),
                    console.transcript());
            console.run("join Alice", "op Alice", "block world 3 64 0 CHEST", "look Alice 3 64 0",
                    "as Alice questchest place village_chest", "as Alice quest start zombie_hunt",
                    "kill Alice ZOMBIE", "kill Alice ZOMBIE", "give Alice WHEAT 12", "use Alice 3 64 0",
                    "click Alice 27 PICKUP_ALL", "click Alice 0 PLACE_ALL", "close Alice");

            console.restart();
            String after = console.run("join Alice", "block world 3 64 0 CHEST", "use Alice 3 64 0", "open Alice",
                    "close Alice", "kill Alice ZOMBIE");
            assertTrue(after.contains("[0] WHEAT x12"), console.transcript());
            assertTrue(after.contains("3/5"), console.transcript());
        }
    }
}
