/*
 * Unit checks of ChestTarget, the name:item pair a chest objective aims at, covering parsing,
 * formatting and matching, all of which trim spaces and ignore case.
 */
package com.galdalio.quest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChestTargetTest {

    @Test
    void parseNormalisesAndSplitsAtFirstColon() {
        ChestTarget target = ChestTarget.parse("  Depot : iron_ingot ");
        assertEquals(new ChestTarget("depot", "IRON_INGOT"), target);
        assertEquals("depot:IRON_INGOT", target.toTarget());
        // Only the first colon splits, so b:c stays the item and is upper-cased to B:C.
        assertEquals(new ChestTarget("a", "B:C"), ChestTarget.parse("a:b:c"));
    }

    @Test
    void parseRejectsMalformedTargets() {
        // Each case lacks a non-blank name, a non-blank item, or the colon between them.
        for (String raw : new String[]{null, "", "depot", ":iron_ingot", " : iron_ingot", "depot:", "depot :  "}) {
            assertNull(ChestTarget.parse(raw), String.valueOf(raw));
        }
    }

    @Test
    void formatAndMatchIgnoreCaseAndSpaces() {
        assertEquals("depot:IRON_INGOT", ChestTarget.format(" Depot ", "iron_ingot"));
        // format throws on a null name, whereas matches just answers false for null arguments.
        assertThrows(NullPointerException.class, () -> ChestTarget.format(null, "iron_ingot"));
        ChestTarget target = new ChestTarget("depot", "iron_ingot");
        assertTrue(target.matches(" DEPOT ", "Iron_Ingot"));
        assertFalse(target.matches("depot", "gold_ingot"));
        assertFalse(target.matches(null, "iron_ingot"));
        assertFalse(target.matches("depot", null));
    }

    @Test
    void onlyChestObjectivesParseTheirTarget() {
        assertEquals(new ChestTarget("depot", "IRON_INGOT"),
                new QuestObjective("d", QuestObjectiveType.DEPOSIT_TO_CHEST, "depot:iron_ingot", 1).chestTarget());
        // A kill objective gives null even though its target has a colon.
        assertNull(new QuestObjective("k", QuestObjectiveType.KILL_MOB, "depot:zombie", 1).chestTarget());
    }
}
