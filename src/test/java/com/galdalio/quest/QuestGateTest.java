/*
 * Checks QuestGate.evaluate, which rules on starting a quest from its definition, the player's
 * progress map and a permission predicate. It also checks the order in which the denials are
 * tried.
 */
package com.galdalio.quest;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static com.galdalio.quest.QuestGate.Verdict.*;
import static com.galdalio.quest.QuestGate.evaluate;
import static org.junit.jupiter.api.Assertions.*;

class QuestGateTest {

    private static QuestDefinition quest(String id, boolean repeatable, String permission, String... prerequisites) {
        // Only id, repeatability, prerequisites and permission are set; the other arguments are
        // null or -1.
        return new QuestDefinition(id, null, null, repeatable, -1, List.of(prerequisites), permission, null, null, null);
    }

    private static QuestProgress done(String id) {
        QuestProgress progress = new QuestProgress(id);
        progress.setCompleted(true);
        return progress;
    }

    @Test
    void verdictsFollowTheirPrecedence() {
        // The permission is padded and the prerequisite capitalised, while the map keys are lower
        // case. The verdicts below show both are normalised.
        QuestDefinition hunt = quest("Hunt", false, " quests.hunt ", "Intro");
        Predicate<String> holds = "quests.hunt"::equals;
        QuestProgress active = new QuestProgress("hunt");

        // Permission wins over a missing prerequisite and over an active entry; no predicate denies.
        assertEquals(MISSING_PERMISSION, evaluate(hunt, Map.of("hunt", active), node -> false));
        // A null predicate counts as not holding the permission.
        assertEquals(MISSING_PERMISSION, evaluate(hunt, null, null));
        // Prerequisites next: absent (null map) or started but unfinished.
        assertEquals(MISSING_PREREQUISITE, evaluate(hunt, null, holds));
        // An intro entry that is not completed is still a missing prerequisite, and that verdict
        // comes ahead of hunt being active.
        assertEquals(MISSING_PREREQUISITE, evaluate(hunt, Map.of("intro", new QuestProgress("intro"), "hunt", active), holds));
        assertEquals(ALLOWED, evaluate(hunt, Map.of("intro", done("intro")), holds));
        assertEquals(ALREADY_ACTIVE, evaluate(hunt, Map.of("intro", done("intro"), "hunt", active), holds));
        assertEquals(ALREADY_COMPLETED, evaluate(hunt, Map.of("intro", done("intro"), "hunt", done("hunt")), holds));
        // A repeatable quest without a permission gate needs no predicate and reopens once done.
        assertTrue(QuestGate.canStart(quest("daily", true, null), Map.of("daily", done("daily")), null));
        // A null definition is refused as a missing prerequisite, even with an empty map.
        assertEquals(MISSING_PREREQUISITE, evaluate(null, Map.of(), holds));
    }

    @Test
    void denialsMapToMessageKeys() {
        assertEquals("already-completed", ALREADY_COMPLETED.messageKey());
        assertEquals("missing-permission", MISSING_PERMISSION.messageKey());
        assertFalse(ALREADY_ACTIVE.allowed());
    }
}
