package com.galdalio.modules.journal;

import org.bukkit.Material;

/**
 * A quest list of the journal: the quests that stand at one {@link QuestStatus} for the reader.
 */
public enum JournalCategory {

    ACTIVE(QuestStatus.ACTIVE, Material.WRITABLE_BOOK),
    AVAILABLE(QuestStatus.AVAILABLE, Material.BOOK),
    LOCKED(QuestStatus.LOCKED, Material.GRAY_DYE),
    COMPLETED(QuestStatus.COMPLETED, Material.ENCHANTED_BOOK);

    private final QuestStatus status;
    private final Material icon;

    JournalCategory(QuestStatus status, Material icon) {
        this.status = status;
        this.icon = icon;
    }

    public QuestStatus status() {
        return status;
    }

    public Material icon() {
        return icon;
    }

    /** The name key, under {@code journal.category.*}. */
    public String messageKey() {
        return "journal.category." + status.messageKey();
    }

    /** The category listing quests of this status. */
    public static JournalCategory of(QuestStatus status) {
        for (JournalCategory category : values()) {
            if (category.status == status) {
                return category;
            }
        }
        throw new IllegalArgumentException("no journal category for " + status);
    }
}
