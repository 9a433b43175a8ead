package com.galdalio.quest;

import java.util.Locale;
import java.util.Objects;

/**
 * One goal a player must accomplish to complete a {@link QuestDefinition}.
 *
 * <p>Objectives are pure data with stable string ids so progress ({@link QuestProgress}) can be keyed by
 * them. {@code target} is type-dependent and matched case-insensitively.
 *
 * <p>Chest objectives carry their chest and material together in one {@code target} text form -
 * {@code chestId:MATERIAL} - see {@link ChestTarget}.
 *
 * <p>{@code amount} is clamped to at least 1 so a typo can never create an instantly-complete objective.
 */
public record QuestObjective(
        String id,
        QuestObjectiveType type,
        String target,
        int amount
) {

    public QuestObjective {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        id = id.trim().toLowerCase(Locale.ROOT);
        target = target == null ? "" : target.trim();
        // A zero or negative amount becomes 1.
        amount = Math.max(1, amount);
    }

    /**
     * The parsed {@link ChestTarget} this objective targets, or null when the type is not a chest target or
     * {@link #target()} is not in the {@code chestId:MATERIAL} form.
     */
    public ChestTarget chestTarget() {
        // Only chest-typed objectives are parsed; other types return null even when their target
        // contains a colon.
        return type.isChestTarget() ? ChestTarget.parse(target) : null;
    }

    /** True when this objective names {@code otherType} and {@code otherTarget} (case-insensitive). */
    public boolean matches(QuestObjectiveType otherType, String otherTarget) {
        // A null target compares as empty, so it matches an objective whose target is blank. Chest
        // targets compare in the canonical form QuestService builds, so "depot : coal" matches too.
        ChestTarget chest = chestTarget();
        String own = chest == null ? target : chest.toTarget();
        return type == otherType && own.equalsIgnoreCase(otherTarget == null ? "" : otherTarget.trim());
    }
}
