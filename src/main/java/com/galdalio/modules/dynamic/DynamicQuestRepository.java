/*
 * Keeps every player's assignments in memory, keyed by UUID, and mirrors them to a YAML file
 * through the store. load replaces the cache with the file contents, and save rewrites the whole
 * file from the cache. Between the two, callers change the lists returned by forPlayer in place
 * and call markDirty so that saveIfDirty knows to write.
 */
package com.galdalio.modules.dynamic;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.storage.YamlStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player rotating-objective state, in its own file.
 *
 * <pre>
 * players:
 *   &lt;uuid&gt;:
 *     &lt;template-id&gt;:
 *       bucket: daily
 *       target: 10
 *       reset-at: &lt;epoch millis&gt;
 *       progress: 4
 *       claimed: false
 * </pre>
 */
public final class DynamicQuestRepository {
    private final YamlStore store;
    /**
     * The lists here are the live objects the service edits; forPlayer hands them out without
     * copying.
     */
    private final Map<UUID, List<DynamicQuestAssignment>> assignments = new LinkedHashMap<>();
    /**
     * Set by callers after any in-place change, and cleared by load and save.
     */
    private boolean dirty;

    public DynamicQuestRepository(GaldaLioPlugin plugin) {
        this.store = new YamlStore(plugin, "dynamic-quest-assignments.yml");
    }

    public void load() {
        assignments.clear();
        dirty = false;
        store.reload();

        var root = store.config().getConfigurationSection("players");
        if (root == null) {
            return;
        }
        // Keys that are not valid UUIDs and entries that are not sections are skipped silently,
        // and they are gone after the next save.
        for (String rawPlayerId : root.getKeys(false)) {
            final UUID playerId;
            try {
                playerId = UUID.fromString(rawPlayerId);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            var playerSection = root.getConfigurationSection(rawPlayerId);
            if (playerSection == null) {
                continue;
            }
            List<DynamicQuestAssignment> list = new ArrayList<>();
            for (String templateId : playerSection.getKeys(false)) {
                var entry = playerSection.getConfigurationSection(templateId);
                if (entry == null) {
                    continue;
                }
                // A missing reset-at reads as 0, which hasExpired treats as passed, so the next
                // assignments request restarts that entry with fresh counters.
                list.add(new DynamicQuestAssignment(
                        templateId,
                        entry.getString("bucket", "daily"),
                        entry.getInt("target", 1),
                        entry.getLong("reset-at"),
                        entry.getInt("progress", 0),
                        entry.getBoolean("claimed", false)));
            }
            assignments.put(playerId, list);
        }
    }

    public void save() {
        // Starts from an empty configuration, so a player whose list is empty gets no section at
        // all.
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of(
                "GaldaLio - per-player rotating quest assignments.",
                "Deleting a player's section simply re-rolls their daily/weekly objectives."));

        for (Map.Entry<UUID, List<DynamicQuestAssignment>> entry : assignments.entrySet()) {
            for (DynamicQuestAssignment assignment : entry.getValue()) {
                String path = "players." + entry.getKey() + "." + assignment.templateId();
                out.set(path + ".bucket", assignment.bucket());
                out.set(path + ".target", assignment.target());
                out.set(path + ".reset-at", assignment.resetAt());
                out.set(path + ".progress", assignment.progress());
                out.set(path + ".claimed", assignment.claimed());
            }
        }
        store.replace(out);
        store.save();
        dirty = false;
    }

    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public List<DynamicQuestAssignment> forPlayer(UUID playerId) {
        // Creates and stores an empty list on first access, so whatever the caller adds to it is
        // kept.
        return assignments.computeIfAbsent(playerId, ignored -> new ArrayList<>());
    }

    public Map<UUID, List<DynamicQuestAssignment>> all() {
        // Returns an unmodifiable shallow copy of the map whose iteration order is not kept; the
        // lists inside are still the live ones.
        return Map.copyOf(assignments);
    }
}
