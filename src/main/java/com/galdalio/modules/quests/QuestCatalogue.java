package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.quest.ChestTarget;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestObjectiveType;
import com.galdalio.reward.RewardBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads, validates and indexes {@code quests.yml}.
 *
 * <p>Quest definitions are loaded fresh from config on every {@link #load()}.</p>
 *
 * <p>Validation is loose: a problem in one quest or objective does not stop the other quests
 * loading, but it is logged on load and kept in {@link #loadWarnings()}.</p>
 */
public final class QuestCatalogue {

    private final GaldaLioPlugin plugin;
    private final Map<String, QuestDefinition> quests = new LinkedHashMap<>();
    private final Map<Integer, List<String>> byNpc = new LinkedHashMap<>();
    private final List<String> loadWarnings = new ArrayList<>();
    private final List<String> rawIds = new ArrayList<>();

    public QuestCatalogue(GaldaLioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads {@code quests.yml} and replaces the catalogue contents wholesale. */
    public void load() {
        // All collections are cleared up front, so a missing or broken file leaves an empty
        // catalogue rather than the previous one.
        quests.clear();
        byNpc.clear();
        loadWarnings.clear();
        rawIds.clear();

        File file = new File(plugin.getDataFolder(), "quests.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("quests");
        if (root == null) {
            plugin.getLogger().warning("quests.yml has no 'quests:' section - no quests loaded.");
            return;
        }

        for (String rawId : root.getKeys(false)) {
            rawIds.add(rawId);
            ConfigurationSection section = root.getConfigurationSection(rawId);
            if (section == null) {
                warn("quest '" + rawId + "' is not a section and was skipped");
                continue;
            }
            QuestDefinition definition = parseQuest(rawId, section);
            if (definition == null) {
                continue;
            }
            QuestDefinition replaced = quests.put(definition.id(), definition);
            if (replaced != null && replaced.hasNpc()) {
                // An id written twice keeps the later quest, so the earlier one's NPC stops
                // listing it.
                byNpc.computeIfPresent(replaced.npcId(),
                        (npc, ids) -> ids.remove(definition.id()) && ids.isEmpty() ? null : ids);
            }
            if (definition.hasNpc()) {
                // Only quests with an NPC are indexed, in file order, so questsForNpc keeps
                // definition order.
                byNpc.computeIfAbsent(definition.npcId(), ignored -> new ArrayList<>()).add(definition.id());
            }
        }

        plugin.getLogger().info("Loaded " + quests.size() + " quest(s) from quests.yml"
                + (loadWarnings.isEmpty() ? "." : " with " + loadWarnings.size() + " warning(s); run /questaudit."));
    }

    private QuestDefinition parseQuest(String rawId, ConfigurationSection section) {
        // Ids are trimmed and lower-cased. get() normalises the same way, so lookups ignore case
        // and surrounding spaces.
        String id = rawId.trim().toLowerCase(Locale.ROOT);

        List<QuestObjective> objectives = new ArrayList<>();
        Set<String> seenObjectiveIds = new TreeSet<>();
        for (Map<?, ?> raw : section.getMapList("objectives")) {
            String objectiveId = string(raw, "id", "");
            QuestObjectiveType type = QuestObjectiveType.parse(string(raw, "type", ""));
            if (type == null) {
                warn("quest '" + id + "' has an objective with unknown type '" + string(raw, "type", "") + "'");
                continue;
            }
            if (objectiveId.isBlank()) {
                // Generated ids count only the objectives kept so far. If quest "a" has objectives
                // with unknown, blank and blank ids, the two kept ones become "a_1" and "a_2".
                objectiveId = id + "_" + (objectives.size() + 1);
            }
            // Duplicates are detected case-insensitively. The first occurrence wins and any later
            // one is dropped.
            if (!seenObjectiveIds.add(objectiveId.toLowerCase(Locale.ROOT))) {
                warn("quest '" + id + "' has a duplicate objective id '" + objectiveId + "'; the later one was skipped");
                continue;
            }
            String target = string(raw, "target", "");
            // A bad chest target is only warned about. The objective is still added with that
            // target.
            if (type.isChestTarget() && ChestTarget.parse(target) == null) {
                warn("quest '" + id + "' objective '" + objectiveId + "' has target '" + target
                        + "', which is not in <chestId>:<MATERIAL> form");
            }
            // The amount defaults to 1 when it is missing or not a number.
            objectives.add(new QuestObjective(objectiveId, type, target, integer(raw, "amount", 1)));
        }
        if (objectives.isEmpty()) {
            // The quest is still loaded, but is reported as one that can never be completed.
            warn("quest '" + id + "' has no usable objectives and can never be completed");
        }

        return new QuestDefinition(
                id,
                section.getString("name", id),
                section.getString("description", ""),
                section.getBoolean("repeatable", false),
                section.getInt("npc-id", -1),
                section.getStringList("prerequisites"),
                section.getString("required-permission", ""),
                objectives,
                RewardBundle.read(section, "rewards"),
                section.getString("icon", ""));
    }

    // ---------------------------------------------------------------------------------------------

    public Collection<QuestDefinition> all() {
        return quests.values();
    }

    /** @return the quest, or {@code null} for an unknown id. */
    public QuestDefinition get(String questId) {
        return questId == null ? null : quests.get(questId.trim().toLowerCase(Locale.ROOT));
    }

    public boolean contains(String questId) {
        return get(questId) != null;
    }

    public List<String> ids() {
        return List.copyOf(quests.keySet());
    }

    /** Quest-giver ids that at least one loaded quest points at. */
    public Set<Integer> npcIds() {
        return Set.copyOf(byNpc.keySet());
    }

    /** Quests whose {@code npc-id} is {@code npcId}, in definition order. */
    public List<QuestDefinition> questsForNpc(int npcId) {
        // Ids with no matching quest are filtered out, so a stale index entry never yields null.
        return byNpc.getOrDefault(npcId, List.of()).stream()
                .map(quests::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /** Quest ids as written in quests.yml, before trimming and lower-casing; may hold duplicates. */
    public List<String> rawIds() {
        return List.copyOf(rawIds);
    }

    public List<String> loadWarnings() {
        return List.copyOf(loadWarnings);
    }

    private void warn(String message) {
        loadWarnings.add(message);
        plugin.getLogger().warning("quests.yml: " + message);
    }

    private static String string(Map<?, ?> raw, String key, String fallback) {
        Object value = raw.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static int integer(Map<?, ?> raw, String key, int fallback) {
        Object value = raw.get(key);
        // Numbers are truncated with intValue, so an amount of 2.9 becomes 2. Strings are trimmed
        // and parsed, and anything unparseable falls back.
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
