/*
 * Calls the audit's prerequisite and id rules directly on hand-built quest definitions, without
 * starting a server.
 */
package com.galdalio.modules.audit;

import com.galdalio.quest.QuestDefinition;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QuestAuditRulesTest {

    private static QuestDefinition quest(String id, String... prerequisites) {
        // Only id and prerequisites matter to these rules; every other argument is left empty.
        return new QuestDefinition(id, null, null, false, -1, List.of(prerequisites), null, null, null, null);
    }

    /**
     * a, b and h can start (h needs both a and b), c needs a missing quest, d and e require each
     * other, f waits on d, and g requires itself.
     */
    private final List<QuestDefinition> graph = List.of(
            quest("a"), quest("b", "a"), quest("h", "a", "b"), // reachable, incl. a diamond
            quest("c", "ghost"), // dangling
            quest("d", "e"), quest("e", "d"), quest("f", "d"), // cycle and downstream of it
            quest("g", "g")); // self-cycle

    @Test
    void danglingPrerequisitesNameQuestAndMissingId() {
        assertEquals(List.of(new QuestAuditRules.DanglingPrerequisite("c", "ghost")),
                QuestAuditRules.danglingPrerequisites(graph));
    }

    @Test
    void unreachableCoversCyclesTheirDownstreamAndDanglingInIdOrder() {
        // Anything that cannot start is listed: the dangling c, the d and e loop, f behind the
        // loop, and the self-loop g, sorted by id.
        assertEquals(List.of("c", "d", "e", "f", "g"), List.copyOf(QuestAuditRules.unreachableQuests(graph)));
    }

    @Test
    void duplicateIdsCompareTrimmedLowerCase() {
        // Ids are trimmed and lower-cased, so the three forms of mine collide, and null and ""
        // both count as the empty id.
        assertEquals(Set.of("", "mine"),
                QuestAuditRules.duplicateIds(Arrays.asList(" Mine", "farm", "MINE ", "mine", null, "")));
    }
}
