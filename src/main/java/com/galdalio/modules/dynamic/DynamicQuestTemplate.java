/*
 * Holds one validated catalogue entry and decides whether a reported progress event counts toward
 * it.
 */
package com.galdalio.modules.dynamic;

import com.galdalio.quest.QuestObjectiveType;
import com.galdalio.reward.RewardBundle;

import java.util.Locale;
import java.util.Objects;

/**
 * One rotating objective as authored in {@code dynamic-quests.yml}.
 */
public record DynamicQuestTemplate(
        String id,
        String bucket,
        QuestObjectiveType type,
        String target,
        int amount,
        RewardBundle reward
) {
    public DynamicQuestTemplate {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        id = id.trim().toLowerCase(Locale.ROOT);
        // Any bucket other than weekly, in any case and with surrounding spaces, becomes daily, so
        // isWeekly only needs an exact comparison.
        bucket = bucket == null || !bucket.trim().equalsIgnoreCase("weekly") ? "daily" : "weekly";
        target = target == null ? "" : target.trim();
        amount = Math.max(1, amount);
        reward = reward == null ? RewardBundle.EMPTY : reward;
    }

    public boolean isWeekly() {
        return "weekly".equals(bucket);
    }

    public boolean matches(QuestObjectiveType otherType, String otherTarget) {
        // Types must be identical and targets equal ignoring case, so a template with an empty
        // target matches only events whose target is null or blank.
        return type == otherType && target.equalsIgnoreCase(otherTarget == null ? "" : otherTarget.trim());
    }
}
