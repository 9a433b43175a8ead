package com.galdalio.quest;

import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Pure rules for <em>whether a player may start a given quest</em>.
 *
 * <p>This takes the quest's {@link QuestDefinition} and the player's {@link QuestProgress} and answers with a
 * single {@link Verdict}.
 *
 * <p>A quest may be started when, and only when:
 * <ol>
 *   <li>its {@link QuestDefinition#requiredPermission()} is empty or the player holds that node;</li>
 *   <li>every {@link QuestDefinition#prerequisites()} id has been completed;</li>
 *   <li>it is not already active, and is either not yet done or {@link QuestDefinition#repeatable() repeatable}.</li>
 * </ol>
 */
public final class QuestGate {

    /** Why a start was allowed or denied. {@link #messageKey()} selects the player-facing line for a denial. */
    public enum Verdict {
        ALLOWED,
        ALREADY_COMPLETED,
        ALREADY_ACTIVE,
        MISSING_PREREQUISITE,
        MISSING_PERMISSION;

        public boolean allowed() {
            return this == ALLOWED;
        }

        /** The message key for this verdict: the constant name in lower case with dashes. */
        public String messageKey() {
            // For example, ALREADY_COMPLETED gives "already-completed".
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    private QuestGate() {
    }

    /**
     * Decides whether a player may start the quest.
     *
     * @param definition      the quest as authored, or null for an unknown id
     * @param progressByQuest the player's current quest progress keyed by quest id (lowercase); a present,
     *                        not-completed entry counts as active
     * @param hasPermission   whether the player holds a permission node; may be null when the quest carries
     *                        no permission gate
     */
    public static Verdict evaluate(QuestDefinition definition, Map<String, QuestProgress> progressByQuest,
                                   Predicate<String> hasPermission) {
        if (definition == null) {
            // No verdict exists for an unknown quest, so it is reported as a missing prerequisite.
            return Verdict.MISSING_PREREQUISITE; // unknown quest
        }
        // A null map means no progress at all: any prerequisite fails, and a quest without
        // prerequisites is allowed.
        Map<String, QuestProgress> progress = progressByQuest == null ? Map.of() : progressByQuest;

        // Permission is checked first, so a player lacking both the node and a prerequisite gets
        // the permission message.
        if (!definition.requiredPermission().isBlank()
                && (hasPermission == null || !hasPermission.test(definition.requiredPermission()))) {
            return Verdict.MISSING_PERMISSION;
        }

        for (String prerequisite : definition.prerequisites()) {
            // Prerequisite ids are lower case, so the map must be keyed by lower-case quest id for
            // this lookup to hit.
            QuestProgress previous = progress.get(prerequisite);
            if (previous == null || !previous.completed()) {
                return Verdict.MISSING_PREREQUISITE;
            }
        }

        QuestProgress existing = progress.get(definition.id());
        if (existing == null) {
            return Verdict.ALLOWED; // never started
        }
        if (!existing.completed()) {
            // A present entry that is not completed is treated as in progress, whatever its
            // counters hold.
            return Verdict.ALREADY_ACTIVE;
        }
        // A completed repeatable quest is allowed again; clearing the old progress is left to the
        // caller.
        return definition.repeatable() ? Verdict.ALLOWED : Verdict.ALREADY_COMPLETED;
    }

    /** Convenience - true when {@link #evaluate} allows the start. */
    public static boolean canStart(QuestDefinition definition, Map<String, QuestProgress> progressByQuest,
                                   Predicate<String> hasPermission) {
        return evaluate(definition, progressByQuest, hasPermission).allowed();
    }
}
