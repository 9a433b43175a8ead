package com.galdalio.quest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mutable, per-player progress toward a single {@link QuestDefinition}.
 *
 * <p>Progress is a map of objective id to a running counter, so completion is a simple <em>every counter
 * reaches its objective's required amount</em> check with no per-type special cases. The {@code completed}
 * flag stays set until {@link #reset()} or {@link #setCompleted(boolean)} clears it.
 */
public final class QuestProgress {

    private final String questId;
    private final Map<String, Integer> counters = new LinkedHashMap<>();
    private boolean completed;
    private int completions;

    public QuestProgress(String questId) {
        // A null id becomes "", which no definition id can equal, because definitions reject a
        // null id.
        this.questId = questId == null ? "" : questId.trim().toLowerCase(Locale.ROOT);
    }

    /** The quest id this progress belongs to, lowercase. */
    public String questId() {
        return questId;
    }

    /** True once the quest is complete and has not been reset since. */
    public boolean completed() {
        return completed;
    }

    /** Marks (or clears) completion state. */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** How many times this player has finished the quest; not cleared by {@link #reset()}. */
    public int completions() {
        return completions;
    }

    /** Sets the completion count, never below zero. */
    public void setCompletions(int completions) {
        this.completions = Math.max(0, completions);
    }

    /** Read-only view of the objective counters (objective id -> progress value). */
    public Map<String, Integer> counters() {
        return Collections.unmodifiableMap(counters);
    }

    /** Directly seeds a counter - used when loading persisted progress. */
    public void putCounter(String objectiveId, int value) {
        if (objectiveId == null || objectiveId.isBlank()) {
            return;
        }
        // Blank ids are ignored and negative values are stored as 0, so bad persisted data cannot
        // create negative counters.
        counters.put(key(objectiveId), Math.max(0, value));
    }

    /** Adds {@code amount} to an objective's counter and returns the new running total. */
    public int increment(String objectiveId, int amount) {
        String key = key(objectiveId);
        // A negative amount can lower the counter but never below zero: 3 + (-5) stores 0.
        int updated = Math.max(0, counters.getOrDefault(key, 0) + amount);
        counters.put(key, updated);
        return updated;
    }

    /** Current value of an objective's counter, 0 when untouched. */
    public int get(String objectiveId) {
        // The id is trimmed and lower-cased, so " Kill_Zombies" and "kill_zombies" read the same
        // counter.
        return counters.getOrDefault(key(objectiveId), 0);
    }

    /**
     * Wipes all counters and the completion flag.
     *
     * <p>Does <em>not</em> reset {@link #completions()}.
     */
    public void reset() {
        counters.clear();
        // completions is left alone so the finish count survives a restart of a repeatable quest.
        completed = false;
    }

    /** True when every objective has reached its required amount. False for a null quest. */
    public boolean satisfies(QuestDefinition definition) {
        if (definition == null) {
            return false;
        }
        // A quest with no objectives is satisfied immediately. Counters for ids not in the
        // definition are ignored.
        for (QuestObjective objective : definition.objectives()) {
            if (get(objective.id()) < objective.amount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Completed units across all objectives, capped per-objective at its required amount so a surplus on
     * one objective cannot inflate overall progress past 100%.
     */
    public int totalDone(QuestDefinition definition) {
        if (definition == null) {
            return 0;
        }
        int done = 0;
        for (QuestObjective objective : definition.objectives()) {
            done += clamped(objective);
        }
        return done;
    }

    /**
     * The first objective that has not yet been met, for "what do I do next" hints. Null once satisfied.
     */
    public QuestObjective currentObjective(QuestDefinition definition) {
        if (definition == null) {
            return null;
        }
        for (QuestObjective objective : definition.objectives()) {
            if (get(objective.id()) < objective.amount()) {
                return objective;
            }
        }
        return null;
    }

    /** A single objective's progress clamped to its required amount for display. */
    public int clamped(QuestObjective objective) {
        // A counter of 12 on an objective needing 10 gives 10.
        return objective == null ? 0 : Math.min(get(objective.id()), objective.amount());
    }

    private static String key(String objectiveId) {
        return objectiveId == null ? "" : objectiveId.trim().toLowerCase(Locale.ROOT);
    }
}
