/*
 * Checks that objective types parse leniently by name and map to dashed lower-case message keys.
 */
package com.galdalio.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class QuestObjectiveTypeTest {

    @Test
    void parseToleratesCaseDashesAndSpacesButNotUnknownNames() {
        assertEquals(QuestObjectiveType.KILL_MOB, QuestObjectiveType.parse("KILL_MOB"));
        assertEquals(QuestObjectiveType.DEPOSIT_TO_CHEST, QuestObjectiveType.parse(" deposit-to-chest "));
        assertEquals(QuestObjectiveType.VISIT_ZONE, QuestObjectiveType.parse("Visit Zone"));
        // A name that no constant has gives null rather than an exception, as do empty and null
        // text.
        assertNull(QuestObjectiveType.parse("CHEST_DELIVER"));
        assertNull(QuestObjectiveType.parse(""));
        assertNull(QuestObjectiveType.parse(null));
        assertEquals("withdraw-from-chest", QuestObjectiveType.WITHDRAW_FROM_CHEST.messageKey());
    }
}
