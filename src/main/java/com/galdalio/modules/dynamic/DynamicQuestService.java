/*
 * Loads the rotating-objective catalogue from its own YAML file and keeps each player's
 * assignments in step with it. Every read path, including progress events, claims and the
 * command's listing, goes through assignments(), which drops entries for removed templates, adds
 * entries for new ones and restarts expired ones before anything else looks at them. Progress
 * events from the quest service are matched against templates by type and target and added to the
 * matching assignments, which the player then claims for the template's reward. Each change is
 * marked dirty and saved to the repository at once.
 */
package com.galdalio.modules.dynamic;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestObjectiveType;
import com.galdalio.reward.RewardBundle;
import com.galdalio.storage.YamlStore;
import com.galdalio.util.Text;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Owns the rotating-objective catalogue and routes live progress into the
 * per-player assignments.
 *
 * <p>Progress arrives as a registered observer on {@link QuestService}.
 */
public final class DynamicQuestService implements QuestService.ProgressObserver {
    private final GaldaLioPlugin plugin;
    private final DynamicQuestRepository repository;
    /**
     * Keyed by the trimmed, lower-cased id; insertion follows the file order, which decides the
     * order in which new assignments are appended.
     */
    private final Map<String, DynamicQuestTemplate> templates = new LinkedHashMap<>();

    public DynamicQuestService(GaldaLioPlugin plugin, DynamicQuestRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public void loadTemplates() {
        // Cleared first, so a reload drops templates that were removed from the file; their
        // assignments are then pruned on each player's next request.
        templates.clear();
        YamlStore store = new YamlStore(plugin, "dynamic-quests.yml");
        store.reload();

        var root = store.config().getConfigurationSection("templates");
        if (root == null) {
            plugin.getLogger().warning("dynamic-quests.yml has no 'templates:' section - no rotating quests.");
            return;
        }
        for (String rawId : root.getKeys(false)) {
            var section = root.getConfigurationSection(rawId);
            if (section == null) {
                continue;
            }
            QuestObjectiveType type = QuestObjectiveType.parse(section.getString("type", ""));
            if (type == null) {
                plugin.getLogger().warning("dynamic-quests.yml: template '" + rawId + "' has unknown type '"
                        + section.getString("type", "") + "'; skipped.");
                continue;
            }
            if (type.isInventorySnapshot()) {
                // Inventory snapshots cannot accumulate progress over a reset window.
                plugin.getLogger().warning("dynamic-quests.yml: template '" + rawId + "' uses "
                        + type.name() + ", which is an inventory snapshot and cannot accumulate over a day; skipped.");
                continue;
            }

            // The map key is normalized here and the record normalizes its own id the same way, so
            // the key and id() agree.
            templates.put(rawId.trim().toLowerCase(Locale.ROOT), new DynamicQuestTemplate(
                    rawId,
                    section.getString("bucket", "daily"),
                    type,
                    section.getString("target", ""),
                    section.getInt("amount", 1),
                    RewardBundle.read(section, "reward")));
        }
        plugin.getLogger().info("Loaded " + templates.size() + " rotating quest template(s).");
    }

    public DynamicQuestTemplate template(String id) {
        return id == null ? null : templates.get(id.trim().toLowerCase(Locale.ROOT));
    }

    public List<String> templateIds() {
        return List.copyOf(templates.keySet());
    }

    /** Returns the player's assignments, creating any that are missing or expired. */
    public List<DynamicQuestAssignment> assignments(Player player) {
        List<DynamicQuestAssignment> list = repository.forPlayer(player.getUniqueId());
        long now = System.currentTimeMillis();
        boolean changed = false;

        // Drop assignments whose template is no longer in the catalogue.
        changed |= list.removeIf(assignment -> !templates.containsKey(assignment.templateId()));

        // Restarting keeps the stored target and bucket, so a changed amount in the catalogue
        // applies only to assignments created afterwards, for instance after a reset.
        for (DynamicQuestTemplate template : templates.values()) {
            DynamicQuestAssignment existing = find(list, template.id());
            if (existing == null) {
                list.add(new DynamicQuestAssignment(template.id(), template.bucket(), template.amount(),
                        nextReset(template), 0, false));
                changed = true;
                continue;
            }
            // Expiry is inclusive: an assignment whose reset time equals now is restarted.
            if (ResetWindow.hasExpired(existing.resetAt(), now)) {
                existing.restart(nextReset(template));
                changed = true;
            }
        }

        if (changed) {
            repository.markDirty();
            repository.saveIfDirty();
        }
        // The returned list is an immutable copy, but its elements are the live assignments, so
        // the progress and claim changes callers make on them are what the next save writes.
        return List.copyOf(list);
    }

    private DynamicQuestAssignment find(List<DynamicQuestAssignment> list, String templateId) {
        for (DynamicQuestAssignment assignment : list) {
            if (assignment.templateId().equals(templateId)) {
                return assignment;
            }
        }
        return null;
    }

    /**
     * Daily and weekly buckets read their own hour and minute keys, defaulting to 04:00; the
     * weekday applies only to weekly ones and defaults to Monday. For example, a daily template
     * evaluated at 10:00 gets tomorrow at 04:00.
     */
    private long nextReset(DynamicQuestTemplate template) {
        ZoneId zone = ZoneId.systemDefault();
        String prefix = template.isWeekly() ? "dynamicquests.weekly." : "dynamicquests.daily.";
        int hour = plugin.getConfig().getInt(prefix + "reset-hour", 4);
        int minute = plugin.getConfig().getInt(prefix + "reset-minute", 0);
        DayOfWeek day = ResetWindow.parseDay(plugin.getConfig().getString("dynamicquests.weekly.reset-day", "MONDAY"));
        return ResetWindow.nextResetMillis(ZonedDateTime.now(zone), template.bucket(), day, hour, minute);
    }

    @Override
    public void onProgress(Player player, QuestObjectiveType type, String target, int amount) {
        // Players without the use permission gain no progress, even when they have assignments on
        // file.
        if (player == null || templates.isEmpty() || !player.hasPermission(DynamicQuestCommand.PERMISSION_USE)) {
            return;
        }
        boolean changed = false;
        for (DynamicQuestAssignment assignment : assignments(player)) {
            DynamicQuestTemplate template = template(assignment.templateId());
            // Completed assignments are skipped, so progress stops once the target is reached and
            // the completion message goes out only on the event that crosses it.
            if (template == null || assignment.completed() || !template.matches(type, target)) {
                continue;
            }
            // With target 10 and progress 8, an amount of 5 stores 13 and reports completion; the
            // display later caps it at 10.
            assignment.add(amount);
            changed = true;
            if (assignment.completed()) {
                plugin.messages().send(player, "dynamic.completed",
                        Map.of("quest", displayName(player, template.id()),
                               "bucket", bucketLabel(player, template.bucket())));
            }
        }
        if (changed) {
            repository.markDirty();
            repository.saveIfDirty();
        }
    }

    /** Claims one completed assignment. Returns true on success. */
    public boolean claim(Player player, String templateId) {
        DynamicQuestTemplate template = template(templateId);
        if (template == null) {
            return false;
        }
        // The claimed flag is set and saved before the reward is granted, and a second claim of
        // the same assignment finds it claimed and returns false.
        for (DynamicQuestAssignment assignment : assignments(player)) {
            if (assignment.templateId().equals(template.id())
                    && assignment.completed() && !assignment.claimed()) {
                assignment.setClaimed(true);
                repository.markDirty();
                repository.saveIfDirty();
                template.reward().grant(player, Map.of("quest", template.id()));
                plugin.messages().send(player, "dynamic.claimed",
                        Map.of("quest", displayName(player, template.id())));
                return true;
            }
        }
        return false;
    }

    /** Every completed-but-unclaimed assignment, for the bulk-claim command. */
    public List<DynamicQuestAssignment> claimable(Player player) {
        List<DynamicQuestAssignment> ready = new ArrayList<>();
        for (DynamicQuestAssignment assignment : assignments(player)) {
            if (assignment.completed() && !assignment.claimed()) {
                ready.add(assignment);
            }
        }
        return ready;
    }

    /** Clears a player's assignments so they re-roll on the next request. */
    public void reset(UUID playerId) {
        // Clears the live list in place, so the next assignments request rebuilds every entry with
        // zero progress and a fresh reset time; only the UUID is needed, so it works for offline
        // players.
        repository.forPlayer(playerId).clear();
        repository.markDirty();
        repository.saveIfDirty();
    }

    public String displayName(Player viewer, String templateId) {
        String key = "dynamic.templates." + templateId + ".name";
        String value = plugin.messages().text(viewer, key);
        // A translation that begins with "missing:" counts as absent, and the humanized template
        // id is shown instead.
        return value.startsWith("missing:") ? Text.humanize(templateId) : value;
    }

    public String describe(Player viewer, DynamicQuestTemplate template) {
        String key = "dynamic.templates." + template.id() + ".description";
        String value = plugin.messages().text(viewer, key);
        if (!value.startsWith("missing:")) {
            return value;
        }
        // Falls back to the generic objective message for the type, filled with the amount, the
        // humanized target and a blank chest placeholder.
        return plugin.messages().text(viewer, "objective." + template.type().messageKey(),
                Map.of("amount", Integer.toString(template.amount()),
                       "target", Text.humanize(template.target()),
                       "chest", ""));
    }

    public String bucketLabel(Player viewer, String bucket) {
        // Has no fallback, so an unknown bucket shows whatever the message lookup returns for a
        // missing key.
        return plugin.messages().text(viewer, "dynamic.bucket." + bucket);
    }

    public void save() {
        repository.save();
    }
}
