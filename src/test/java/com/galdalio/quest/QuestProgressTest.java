/*
 * Checks QuestProgress, a player's counters for one quest: id normalising, floors at zero, walking
 * objectives in order, capping surplus, and reset.
 */
package com.galdalio.quest;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class QuestProgressTest {

    /**
     * The id is capitalised here, yet the counter read as kill below counts toward it, so
     * objective ids are normalised too.
     */
    private final QuestObjective kill = new QuestObjective("Kill", QuestObjectiveType.KILL_MOB, "zombie", 10);
    private final QuestObjective dig = new QuestObjective("dig", QuestObjectiveType.BREAK_BLOCK, "stone", 2);
    private final QuestDefinition quest =
            new QuestDefinition("q", null, null, true, -1, null, null, List.of(kill, dig), null, null);

    @Test
    void countersNormaliseIdsAndNeverGoNegative() {
        QuestProgress progress = new QuestProgress("q");
        // The id is trimmed and lower-cased, and the new total, 3, is returned.
        assertEquals(3, progress.increment(" KILL ", 3));
        assertEquals(3, progress.get("kill"));
        // 3 - 5 would be -2, so the counter stops at 0.
        assertEquals(0, progress.increment("kill", -5));
        progress.putCounter("dig", -4);
        progress.putCounter("  ", 9);
        assertEquals(0, progress.get("dig"));
        // kill and dig are kept at 0 and the blank id is dropped, leaving two entries.
        assertEquals(2, progress.counters().size());
        assertThrows(UnsupportedOperationException.class, () -> progress.counters().put("x", 1));
    }

    @Test
    void completionWalksObjectivesInOrderAndCapsSurplus() {
        QuestProgress progress = new QuestProgress("q");
        assertSame(kill, progress.currentObjective(quest));
        progress.increment("kill", 13); // increments are not capped
        assertEquals(13, progress.get("kill"));
        assertEquals(10, progress.clamped(kill));
        // 10 comes from kill, clamped from 13, plus 0 from dig.
        assertEquals(10, progress.totalDone(quest));
        assertSame(dig, progress.currentObjective(quest));
        assertFalse(progress.satisfies(quest));
        progress.increment("dig", 2);
        assertTrue(progress.satisfies(quest));
        assertNull(progress.currentObjective(quest));
        // The total is now 10 + 2 = 12, and no current objective remains.
        assertEquals(12, progress.totalDone(quest));
        // Null and objective-less definitions.
        assertFalse(progress.satisfies(null));
        assertEquals(0, progress.totalDone(null));
        assertEquals(0, progress.clamped(null));
        // A definition without objectives is satisfied at once.
        assertTrue(new QuestProgress("e").satisfies(
                new QuestDefinition("e", null, null, false, -1, null, null, null, null, null)));
    }

    @Test
    void resetKeepsTheCompletionCount() {
        QuestProgress progress = new QuestProgress("q");
        progress.increment("kill", 10);
        progress.setCompleted(true);
        progress.setCompletions(2);
        // Counters and the completed flag clear, but completions stays at 2.
        progress.reset();
        assertFalse(progress.completed());
        assertTrue(progress.counters().isEmpty());
        assertEquals(2, progress.completions());
        progress.setCompletions(-3);
        assertEquals(0, progress.completions());
    }
}
