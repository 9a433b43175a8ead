package com.galdalio.quest;

import java.util.Locale;
import java.util.Objects;

/**
 * The structured {@code target} of a chest-related quest objective, encoding both <em>which</em> chest
 * and <em>which</em> material the objective concerns as a single {@code chestId:MATERIAL} string.
 *
 * <pre>
 * type: DEPOSIT_TO_CHEST   target: depot:IRON_INGOT
 * </pre>
 *
 * <p>The chest id is stored lower-case and the material name upper-case.
 *
 * @param chestId      id of the target chest
 * @param materialName material name the objective concerns (upper-case)
 */
public record ChestTarget(String chestId, String materialName) {

    public ChestTarget {
        Objects.requireNonNull(chestId, "chestId");
        Objects.requireNonNull(materialName, "materialName");
        // Normalising here means the record's equals and hashCode compare the canonical forms, so
        // "Depot" and "depot" are the same chest.
        chestId = chestId.trim().toLowerCase(Locale.ROOT);
        materialName = materialName.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Parses a {@code chest:MATERIAL} objective target. Returns null when {@code raw} is not a well-formed
     * chest target - there is no separator, or either side is blank - so callers can treat null as "not a
     * chest objective" rather than throwing on a malformed quest file.
     */
    public static ChestTarget parse(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.trim();
        // Splits at the first colon, so any further colons stay in the material: "a:b:c" gives
        // chest "a" and material "B:C".
        int separator = text.indexOf(':');
        // No separator, a leading separator (blank chest id), or a trailing one (blank material).
        if (separator <= 0 || separator == text.length() - 1) {
            return null;
        }
        String chest = text.substring(0, separator).trim();
        String material = text.substring(separator + 1).trim();
        return chest.isEmpty() || material.isEmpty() ? null : new ChestTarget(chest, material);
    }

    /** Composes canonical {@code chestId:MATERIAL} target text from its parts. */
    public static String format(String chestId, String materialName) {
        // Goes through the constructor, so format(" Depot ", "iron_ingot") gives
        // "depot:IRON_INGOT" and a null part throws.
        return new ChestTarget(chestId, materialName).toTarget();
    }

    /** This target rendered back to its {@code chestId:MATERIAL} text form. */
    public String toTarget() {
        return chestId + ":" + materialName;
    }

    /** True when this is a target for exactly {@code otherChestId} and {@code otherMaterialName} (case-insensitive). */
    public boolean matches(String otherChestId, String otherMaterialName) {
        // A null argument gives false rather than throwing.
        return otherChestId != null
                && otherMaterialName != null
                && chestId.equalsIgnoreCase(otherChestId.trim())
                && materialName.equalsIgnoreCase(otherMaterialName.trim());
    }
}
