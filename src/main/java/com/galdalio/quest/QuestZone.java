package com.galdalio.quest;

import com.galdalio.util.Cuboid;

import java.util.Locale;
import java.util.Objects;

/**
 * A named cuboid region a {@code VISIT_ZONE} objective targets.
 *
 * <p>An administrator defines zones in-world with {@code /questzone pos1},{@code pos2},{@code create};
 * they are persisted in {@code zones.yml}. A quest references a zone by {@link #id()} from an objective's
 * {@code target}, so the same region can be reused by any number of quests.
 *
 * <p>{@code label} is the human name shown to players ({@link #displayLabel()}); {@code id} is the
 * stable lowercase key the objective matches against. The {@link Cuboid} carries both the world and the
 * block bounds.
 *
 * @param id     stable lookup key, lowercase
 * @param label  human-readable name shown to players (may be blank, in which case {@code id} is used)
 * @param region the cuboid the player must stand inside
 */
public record QuestZone(String id, String label, Cuboid region) {

    public QuestZone {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(region, "region");
        // Lower-casing here keeps the id equal to the repository's map key and to the key written
        // by save.
        id = id.trim().toLowerCase(Locale.ROOT);
        // The label is trimmed, so a label of only spaces becomes empty and displayLabel shows the
        // id.
        label = label == null ? "" : label.trim();
    }

    /** The name to show: the {@code label} when set, otherwise the {@link #id()}. */
    public String displayLabel() {
        return label.isBlank() ? id : label;
    }
}
