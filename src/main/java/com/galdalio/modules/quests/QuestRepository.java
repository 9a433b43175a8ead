/*
 * Keeps each player's quest progress in a nested in-memory map and mirrors it to a YAML file. load
 * throws away memory and rebuilds it from the "players" section, skipping keys that are not UUIDs
 * or not sections. save builds a fresh YAML tree from memory and replaces the store's contents
 * whole. Callers change the maps returned by forPlayer and then call markDirty, so saveIfDirty
 * writes only after a change; save is the only place the flag is cleared.
 */
package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.quest.QuestProgress;
import com.galdalio.storage.YamlStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists quest progress to {@code player-quests.yml}.
 *
 * <p>The file is written whole from the in-memory state. Progress changes are
 * flushed lazily: callers mark the repository dirty and
 * {@link #saveIfDirty()} persists it.</p>
 */
public final class QuestRepository {

    private final GaldaLioPlugin plugin;
    private final YamlStore store;

    /** Player uuid -> quest id -> progress. Quests per player are insertion-ordered. */
    private final Map<UUID, Map<String, QuestProgress>> progress = new HashMap<>();
    /**
     * Volatile, so a flag set on one thread is visible to a saveIfDirty check running on another.
     */
    private volatile boolean dirty;

    public QuestRepository(GaldaLioPlugin plugin) {
        this.plugin = plugin;
        this.store = new YamlStore(plugin, "player-quests.yml");
    }

    /** Loads the file. Replaces everything in memory. */
    public void load() {
        // Cleared before reading, so a file with no "players" section leaves memory empty rather
        // than holding stale players.
        progress.clear();
        store.reload();
        ConfigurationSection root = store.config().getConfigurationSection("players");
        if (root == null) {
            return;
        }
        // getKeys(false) yields only the direct children, one key per player id.
        for (String rawPlayerId : root.getKeys(false)) {
            UUID playerId;
            try {
                playerId = UUID.fromString(rawPlayerId);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("player-quests.yml: '" + rawPlayerId
                        + "' is not a UUID; entry skipped.");
                continue;
            }
            ConfigurationSection playerSection = root.getConfigurationSection(rawPlayerId);
            if (playerSection == null) {
                continue;
            }
            Map<String, QuestProgress> quests = new LinkedHashMap<>();
            for (String questId : playerSection.getKeys(false)) {
                ConfigurationSection questSection = playerSection.getConfigurationSection(questId);
                if (questSection == null) {
                    continue;
                }
                QuestProgress entry = new QuestProgress(questId);
                // When no completions key is stored, a completed quest counts as one completion
                // and an open one as zero; for example, completed true with no count loads as 1.
                entry.setCompleted(questSection.getBoolean("completed", false));
                entry.setCompletions(questSection.getInt("completions",
                        entry.completed() ? 1 : 0));
                ConfigurationSection objectives = questSection.getConfigurationSection("objectives");
                if (objectives != null) {
                    for (String objectiveId : objectives.getKeys(false)) {
                        // A missing or non-numeric counter reads as 0.
                        entry.putCounter(objectiveId, objectives.getInt(objectiveId, 0));
                    }
                }
                quests.put(entry.questId(), entry);
            }
            progress.put(playerId, quests);
        }
    }

    /** Writes the in-memory state to disk. */
    public void save() {
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of(
                "GaldaLio - player quest progress. Safe to edit by hand while the server is stopped."));
        for (Map.Entry<UUID, Map<String, QuestProgress>> playerEntry : progress.entrySet()) {
            for (QuestProgress quest : playerEntry.getValue().values()) {
                // Bukkit treats '.' as a path separator, so the uuid and quest id become nested
                // sections, matching the layout load reads back.
                String path = "players." + playerEntry.getKey() + "." + quest.questId();
                out.set(path + ".completed", quest.completed());
                out.set(path + ".completions", quest.completions());
                for (Map.Entry<String, Integer> counter : quest.counters().entrySet()) {
                    out.set(path + ".objectives." + counter.getKey(), counter.getValue());
                }
            }
        }
        // If store.save throws, the line clearing dirty is never reached, so the next saveIfDirty
        // tries again.
        store.replace(out);
        store.save();
        dirty = false;
    }

    /** Flushes only if something has changed since the last write. */
    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /** A mutable view of one player's quests, created on demand. */
    public Map<String, QuestProgress> forPlayer(UUID playerId) {
        // An unknown player gets an empty ordered map that is stored, so later writes into it are
        // kept; callers still need markDirty for them to reach disk.
        return progress.computeIfAbsent(playerId, id -> new LinkedHashMap<>());
    }

    /** Read-only view that never materialises an entry for an idle player. */
    public Map<String, QuestProgress> viewOf(UUID playerId) {
        Map<String, QuestProgress> existing = progress.get(playerId);
        // The wrapper is live, so later changes to the player's quests show through it; an unknown
        // player gets an empty immutable map and no entry is added.
        return existing == null ? Map.of() : Collections.unmodifiableMap(existing);
    }

    public Map<UUID, Map<String, QuestProgress>> all() {
        // Only the outer map is read-only; the per-player maps inside it can still be changed.
        return Collections.unmodifiableMap(progress);
    }

    // ------------------------------------------------------------------
    // Reset
    // ------------------------------------------------------------------

    /**
     * Wipes one quest's progress, or everything when {@code questId} is blank.
     *
     * @return how many records were removed
     */
    public int reset(UUID playerId, String questId) {
        Map<String, QuestProgress> quests = progress.get(playerId);
        if (quests == null || quests.isEmpty()) {
            return 0;
        }
        // A blank id clears every quest but keeps the player's now-empty map in place.
        if (questId == null || questId.isBlank()) {
            int removed = quests.size();
            quests.clear();
            markDirty();
            return removed;
        }
        // The lookup uses the trimmed, lower-cased id, so " Intro " removes the key "intro".
        boolean removed = quests.remove(questId.trim().toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            markDirty();
        }
        return removed ? 1 : 0;
    }
}
