package com.galdalio.modules.chests;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * An immutable quest chest — a fixed chest block in the world with its own inventory.
 *
 * @param id             internal id, lower-case
 * @param location       the world block this chest is anchored to; {@code null} while unplaced
 * @param title          inventory title
 * @param size           inventory size, a multiple of 9 from 9–54
 * @param mode           duty behaviour
 * @param allowedMaterials materials accepted into the GUI; empty means "anything"
 * @param linkedQuestIds linked quest ids, lower-case and without duplicates
 * @param shared         whether the chest is shared
 * @param enabled        whether right-clicking the block opens the GUI
 */
public record QuestChestDefinition(
        String id,
        Location location,
        String title,
        int size,
        QuestChestMode mode,
        Set<Material> allowedMaterials,
        List<String> linkedQuestIds,
        boolean shared,
        boolean enabled) {

    /**
     * The constructor normalises every field so all with-copies and loaded data share the same
     * invariants.
     */
    public QuestChestDefinition {
        Objects.requireNonNull(id, "id");
        // Ids are stored trimmed and lower-case, so lookups and links must normalise the same way.
        id = id.trim().toLowerCase(Locale.ROOT);

        // A null or blank title becomes "Quest Chest " followed by the id, so a title can never be
        // empty.
        title = (title == null || title.isBlank()) ? "Quest Chest " + id : title;
        size = normalizeSize(size);
        mode = mode == null ? QuestChestMode.CONSUME : mode;
        // Copying detaches the record from the caller's collection; Set.copyOf drops order and
        // rejects null elements.
        allowedMaterials = allowedMaterials == null ? Set.of() : Set.copyOf(allowedMaterials);
        linkedQuestIds = linkedQuestIds == null
                ? List.of()
                : linkedQuestIds.stream()
                        .map(value -> value.trim().toLowerCase(Locale.ROOT))
                        .distinct()
                        .toList();
    }

    /** Snap a requested size to a valid inventory height: 9–54 in multiples of 9. */
    public static int normalizeSize(int size) {
        // Clamp first, then round up to a multiple of 9: 10 gives 18, 0 gives 9, 60 gives 54.
        int clamped = Math.max(9, Math.min(54, size));
        return ((clamped + 8) / 9) * 9;
    }

    public boolean placed() {
        // A location whose world is null counts as unplaced as well.
        return location != null && location.getWorld() != null;
    }

    public boolean accepts(Material material) {
        // An empty filter accepts any non-null material.
        return material != null && (allowedMaterials.isEmpty() || allowedMaterials.contains(material));
    }

    // -- copy-on-write mutations ---------------------------------------------

    public QuestChestDefinition withLocation(Location newLocation) {
        return new QuestChestDefinition(id, newLocation, title, size, mode, allowedMaterials, linkedQuestIds, shared, enabled);
    }

    public QuestChestDefinition withTitle(String newTitle) {
        return new QuestChestDefinition(id, location, newTitle, size, mode, allowedMaterials, linkedQuestIds, shared, enabled);
    }

    public QuestChestDefinition withSize(int newSize) {
        return new QuestChestDefinition(id, location, title, newSize, mode, allowedMaterials, linkedQuestIds, shared, enabled);
    }

    public QuestChestDefinition withMode(QuestChestMode newMode) {
        return new QuestChestDefinition(id, location, title, size, newMode, allowedMaterials, linkedQuestIds, shared, enabled);
    }

    public QuestChestDefinition withAllowedMaterials(Set<Material> newMaterials) {
        return new QuestChestDefinition(id, location, title, size, mode, newMaterials, linkedQuestIds, shared, enabled);
    }

    public QuestChestDefinition withLinkedQuests(List<String> newQuestIds) {
        return new QuestChestDefinition(id, location, title, size, mode, allowedMaterials, newQuestIds, shared, enabled);
    }

    public QuestChestDefinition withShared(boolean newShared) {
        return new QuestChestDefinition(id, location, title, size, mode, allowedMaterials, linkedQuestIds, newShared, enabled);
    }

    public QuestChestDefinition withEnabled(boolean newEnabled) {
        return new QuestChestDefinition(id, location, title, size, mode, allowedMaterials, linkedQuestIds, shared, newEnabled);
    }
}
