package com.galdalio.quest;

import com.galdalio.reward.RewardBundle;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A fully authored quest. This record owns the <em>design</em>; each player's progress through it lives
 * separately in {@link QuestProgress}.
 *
 * <p>The id and prerequisite ids are normalised to lower case; a blank name falls back to the id, and
 * missing optional values become empty.
 *
 * @param id                 stable lookup key, lowercase
 * @param name               display name shown in the journal
 * @param description        longer flavour / instructions
 * @param repeatable         whether the quest can be restarted after completion
 * @param npcId              id of the NPC that gives this quest, or a negative value when none is attached
 * @param prerequisites      ids of quests that must be complete before this one can start
 * @param requiredPermission permission node a player must hold to start this quest, or empty for no gate
 * @param objectives         ordered goals that drive progress
 * @param rewards            what completing the quest grants
 * @param icon               icon identifier for the quest, or empty
 */
public record QuestDefinition(
        String id,
        String name,
        String description,
        boolean repeatable,
        int npcId,
        List<String> prerequisites,
        String requiredPermission,
        List<QuestObjective> objectives,
        RewardBundle rewards,
        String icon
) {

    public QuestDefinition {
        Objects.requireNonNull(id, "id");
        // Checked for null before trimming. The id is lower-cased so it matches the lower-case
        // keys QuestGate looks up in the progress map.
        id = id.trim().toLowerCase(Locale.ROOT);
        // The fallback uses the normalised id, so a quest with no name shows its lower-case id.
        name = name == null || name.isBlank() ? id : name;
        description = description == null ? "" : description;
        // Blank entries are dropped but duplicates are kept; a null entry throws when trimmed.
        prerequisites = prerequisites == null
                ? List.of()
                : prerequisites.stream()
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isEmpty())
                .toList();
        requiredPermission = requiredPermission == null ? "" : requiredPermission.trim();
        // Copied so later edits to the caller's list cannot change the quest; a null element
        // throws.
        objectives = objectives == null ? List.of() : List.copyOf(objectives);
        rewards = rewards == null ? RewardBundle.EMPTY : rewards;
        icon = icon == null ? "" : icon.trim();
    }

    /** True when an NPC is linked to this quest (a non-negative {@link #npcId}). */
    public boolean hasNpc() {
        // 0 is a valid NPC id; only negative values mean none is attached.
        return npcId >= 0;
    }

    /** Looks up an objective by id, or null when absent. */
    public QuestObjective objective(String objectiveId) {
        if (objectiveId == null) {
            return null;
        }
        for (QuestObjective objective : objectives) {
            // If two objectives share an id, the first one in list order wins.
            if (objective.id().equalsIgnoreCase(objectiveId.trim())) {
                return objective;
            }
        }
        return null;
    }

    /** Sum of every objective's required amount - the denominator for overall progress. */
    public int totalRequired() {
        int total = 0;
        for (QuestObjective objective : objectives) {
            // Each amount is at least 1, so this equals the objective count or more; no objectives
            // gives 0.
            total += objective.amount();
        }
        return total;
    }
}
