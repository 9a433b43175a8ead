package com.galdalio.modules.journal;

import com.galdalio.quest.QuestGate;

import java.util.Locale;

/**
 * Where a quest stands for one player, as the reader sees it.
 */
public enum QuestStatus {

    /** In progress. Sorted first. */
    ACTIVE("&6", 0),
    /** Eligible to start. */
    AVAILABLE("&b", 1),
    /** Visible, but a gate keeps the Start button greyed out. */
    LOCKED("&c", 2),
    /** Already finished and not startable again. */
    COMPLETED("&a", 3);

    private final String colour;
    private final int sortOrder;

    QuestStatus(String colour, int sortOrder) {
        this.colour = colour;
        this.sortOrder = sortOrder;
    }

    /** Colour code for this status. */
    public String colour() {
        return colour;
    }

    public int sortOrder() {
        return sortOrder;
    }

    /** Lore-line key under {@code journal.button.start-unavailable-lore.*}. */
    public String messageKey() {
        // For example LOCKED gives "locked".
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Derive the status from whether the player started and completed the quest, and the gate verdict.
     */
    public static QuestStatus of(boolean started, boolean completed, QuestGate.Verdict verdict) {
        // A started, unfinished quest is ACTIVE whatever the gate says.
        if (started && !completed) {
            return ACTIVE;
        }
        // A completed quest the gate allows again shows as AVAILABLE, so it can be repeated; only
        // a closed gate makes it COMPLETED.
        if (completed && !verdict.allowed()) {
            return COMPLETED;
        }
        return verdict.allowed() ? AVAILABLE : LOCKED;
    }
}
