package com.galdalio.quest;

import java.util.Locale;

/**
 * What kind of action an objective counts; the objective's {@code target} is read accordingly.
 */
public enum QuestObjectiveType {
    KILL_MOB,
    BREAK_BLOCK,
    PLACE_BLOCK,
    COLLECT_ITEM,
    TALK_TO_NPC,
    VISIT_ZONE,
    DEPOSIT_TO_CHEST,
    WITHDRAW_FROM_CHEST;

    /** The type named by a quest file ({@code KILL_MOB}, {@code kill-mob}, {@code Kill Mob}), or null. */
    public static QuestObjectiveType parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Locale.ROOT keeps the upper-casing of 'i' the same under any default locale. Each hyphen
        // or space becomes one underscore, so "kill  mob" gives KILL__MOB and matches nothing.
        String name = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (QuestObjectiveType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        // An unknown name yields null rather than an exception, so the caller decides how to
        // report it.
        return null;
    }

    /** The part after {@code objective.} in the message files, e.g. {@code kill-mob}. */
    public String messageKey() {
        // Inverse of parse's hyphen form: KILL_MOB gives kill-mob, which parse reads back as
        // KILL_MOB.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Chest types carry a {@code chestId:MATERIAL} target. */
    public boolean isChestTarget() {
        return this == DEPOSIT_TO_CHEST || this == WITHDRAW_FROM_CHEST;
    }

    /** Counted from what the inventory holds now rather than accumulated from events. */
    public boolean isInventorySnapshot() {
        return this == COLLECT_ITEM;
    }
}
