package com.galdalio.modules.audit;

import com.galdalio.quest.QuestDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The pure, engine-free rules the auditor applies to the quest graph.
 *
 * <p>Everything in here is ordinary logic over plain collections, so it runs without
 * a server.</p>
 */
public final class QuestAuditRules {

    private QuestAuditRules() {
    }

    /** A quest has a prerequisite that does not exist in the catalogue. */
    public record DanglingPrerequisite(String questId, String missingPrerequisite) {
    }

    /** Prerequisite references that point at quests that do not exist (typically typos). */
    public static List<DanglingPrerequisite> danglingPrerequisites(Collection<QuestDefinition> quests) {
        Set<String> ids = idsOf(quests);
        List<DanglingPrerequisite> dangling = new ArrayList<>();
        for (QuestDefinition quest : quests) {
            for (String prerequisite : quest.prerequisites()) {
                if (!ids.contains(prerequisite)) {
                    dangling.add(new DanglingPrerequisite(quest.id(), prerequisite));
                }
            }
        }
        return dangling;
    }

    /**
     * Quests that can never become completable, returned in id order.
     *
     * <p>A quest is <em>unreachable</em> when it sits on a prerequisite cycle or is
     * downstream of one: it waits on a quest which can, in turn, only be unlocked by
     * itself.</p>
     *
     * <p>A prerequisite that does not exist in the catalogue also makes the quest
     * unreachable here.</p>
     */
    public static Set<String> unreachableQuests(Collection<QuestDefinition> quests) {
        Map<String, QuestDefinition> byId = new HashMap<>();
        for (QuestDefinition quest : quests) {
            byId.put(quest.id(), quest);
        }

        Set<String> unreachable = new TreeSet<>();
        for (QuestDefinition quest : quests) {
            // Each root starts with a fresh stack and memo, so results are not shared between
            // roots. That costs repeated work but keeps cycle results independent.
            if (!isReachable(quest.id(), byId, new LinkedHashSet<>(), new HashMap<>())) {
                unreachable.add(quest.id());
            }
        }
        return unreachable;
    }

    /** Whether {@code questId} can ever be completed, given its prerequisites. */
    private static boolean isReachable(String questId,
                                       Map<String, QuestDefinition> byId,
                                       Set<String> onStack,
                                       Map<String, Boolean> memo) {
        Boolean cached = memo.get(questId);
        if (cached != null) {
            return cached;
        }
        // A failed add means the quest is already on the current path, so a prerequisite cycle has
        // been found.
        if (!onStack.add(questId)) {
            // We came back around to a quest we are still resolving: a prerequisite cycle.
            return false;
        }
        QuestDefinition quest = byId.get(questId);
        // An id that is not in the catalogue is unreachable, so a dangling prerequisite also shows
        // up here.
        boolean reachable = quest != null;
        if (reachable) {
            for (String prerequisite : quest.prerequisites()) {
                if (!isReachable(prerequisite, byId, onStack, memo)) {
                    reachable = false;
                    break;
                }
            }
        }
        onStack.remove(questId);
        // Memoising after a cycle cut can store false for a quest visited mid-cycle; every quest
        // on or past a cycle is unreachable anyway, so this does not change the result.
        memo.put(questId, reachable);
        return reachable;
    }

    /** Quest ids that collide once trimmed and lower-cased. */
    public static Set<String> duplicateIds(Collection<String> rawIds) {
        Set<String> seen = new HashSet<>();
        Set<String> duplicates = new TreeSet<>();
        for (String raw : rawIds) {
            // Null ids normalise to the empty string, so two nulls count as a duplicate.
            String id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            // A failed add means an earlier id had the same normalised form. The normalised form
            // is what gets reported, once, in sorted order.
            if (!seen.add(id)) {
                duplicates.add(id);
            }
        }
        return duplicates;
    }

    private static Set<String> idsOf(Collection<QuestDefinition> quests) {
        Set<String> ids = new HashSet<>();
        for (QuestDefinition quest : quests) {
            ids.add(quest.id());
        }
        return ids;
    }
}
