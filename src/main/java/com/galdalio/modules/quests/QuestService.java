package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.quest.ChestTarget;
import com.galdalio.quest.ProgressBar;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestGate;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestObjectiveType;
import com.galdalio.quest.QuestProgress;
import com.galdalio.quest.QuestText;
import com.galdalio.util.Items;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * The quest engine: progress tracking, gate evaluation and reward delivery.
 *
 * <p>External signals (a kill, a block break, a chest deposit) arrive through
 * {@link #advance}, which finds each active quest holding a matching objective
 * and ticks it. When a quest's objectives are satisfied its rewards are granted
 * and the quest closes.</p>
 */
public final class QuestService {

    private final GaldaLioPlugin plugin;
    private final QuestCatalogue catalogue;
    private final QuestRepository repository;
    private final QuestZoneRepository zones;
    private final QuestLabels labels;

    /** Swappable so the text of every line can be replaced. */
    private QuestText text;

    private BukkitTask autoSaveTask;

    public QuestService(GaldaLioPlugin plugin, QuestCatalogue catalogue,
                        QuestRepository repository, QuestZoneRepository zones,
                        QuestLabels labels) {
        this.plugin = plugin;
        this.catalogue = catalogue;
        this.repository = repository;
        this.zones = zones;
        this.labels = labels;
        this.text = new DefaultQuestText(plugin.messages(), labels);
    }

    public void start() {
        // The interval has a floor of 100 ticks (about 5 seconds at 20 ticks per second) so a tiny
        // config value cannot make it write to disk almost every tick. The default of 1200 ticks
        // is about a minute.
        long interval = Math.max(100L, plugin.getConfig().getLong("quests.auto-save-interval-ticks", 1200L));
        autoSaveTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, repository::saveIfDirty, interval, interval);
    }

    public void stop() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        // A final flush is done after cancelling so changes made since the last timer run are not
        // lost.
        repository.saveIfDirty();
    }

    /** Reloads the quest catalogue and zones. */
    public void reloadDefinitions() {
        catalogue.load();
        zones.load();
    }

    public QuestCatalogue catalogue() {
        return catalogue;
    }

    public QuestRepository repository() {
        return repository;
    }

    public QuestZoneRepository zones() {
        return zones;
    }

    public QuestLabels labels() {
        return labels;
    }

    /**
     * Swaps the text source. Passing {@code null} leaves the current one in place;
     * use {@link #resetText()} to restore the built-in default.
     */
    public void setText(QuestText text) {
        if (text != null) {
            this.text = text;
        }
    }

    public void resetText() {
        this.text = new DefaultQuestText(plugin.messages(), labels);
    }

    public QuestText text() {
        return text;
    }

    /** A quest's display name for this viewer, via the active {@link QuestText}. */
    public String title(CommandSender viewer, QuestDefinition definition) {
        return text.questTitle(viewer, definition);
    }

    /** A quest's description for this viewer, via the active {@link QuestText}. */
    public String description(CommandSender viewer, QuestDefinition definition) {
        return text.questDescription(viewer, definition);
    }

    /** One objective's instruction line for this viewer, via the active {@link QuestText}. */
    public String objectiveText(CommandSender viewer, QuestDefinition definition,
                                QuestObjective objective) {
        return text.objectiveText(viewer, definition, objective);
    }

    /** Every loaded quest. */
    public Collection<QuestDefinition> allQuests() {
        return catalogue.all();
    }

    public QuestDefinition quest(String questId) {
        return catalogue.get(questId);
    }

    public QuestProgress progressOf(Player player, String questId) {
        if (player == null || questId == null) {
            return null;
        }
        // The quest id is trimmed and lowercased to match how progress keys are looked up in
        // reset.
        return repository.viewOf(player.getUniqueId()).get(questId.trim().toLowerCase(Locale.ROOT));
    }

    public Map<String, QuestProgress> allProgressOf(Player player) {
        return player == null ? Map.of() : repository.viewOf(player.getUniqueId());
    }

    /** Whether the player is currently on that quest (started and not yet finished). */
    public boolean isActive(Player player, String questId) {
        QuestProgress progress = progressOf(player, questId);
        return progress != null && !progress.completed();
    }

    public boolean isCompleted(Player player, String questId) {
        QuestProgress progress = progressOf(player, questId);
        return progress != null && progress.completed();
    }

    /** Evaluates every gate for starting this quest right now. */
    public QuestGate.Verdict gate(Player player, QuestDefinition definition) {
        if (player == null) {
            // With no player there is nothing to check permissions against, so the gate denies
            // using this verdict.
            return QuestGate.Verdict.MISSING_PERMISSION;
        }
        return QuestGate.evaluate(definition, repository.viewOf(player.getUniqueId()),
                player::hasPermission);
    }

    public boolean canStart(Player player, QuestDefinition definition) {
        return gate(player, definition).allowed();
    }

    /** The quests the catalogue associates with an NPC. */
    public List<QuestDefinition> questsForNpc(int npcId) {
        return catalogue.questsForNpc(npcId);
    }

    /**
     * The first in-progress quest of this NPC that still has a current
     * objective, or {@code null} when there is none.
     */
    public ActiveQuest activeQuestForNpc(Player player, int npcId) {
        for (QuestDefinition definition : catalogue.questsForNpc(npcId)) {
            QuestProgress progress = progressOf(player, definition.id());
            if (progress == null || progress.completed()) {
                continue;
            }
            QuestObjective objective = progress.currentObjective(definition);
            if (objective == null) {
                continue;
            }
            // The current count is clamped so an overshoot, such as 12 against a requirement of
            // 10, shows as 10.
            return new ActiveQuest(definition, progress, objective,
                    progress.clamped(objective), objective.amount());
        }
        return null;
    }

    /**
     * A quest a player can act on at an NPC, resolved to its current objective
     * and that objective's clamped and required counts.
     */
    public record ActiveQuest(QuestDefinition definition, QuestProgress progress,
                              QuestObjective objective, int current, int required) {
    }

    // ------------------------------------------------------------------
    // Progress observation
    // ------------------------------------------------------------------

    /**
     * Hears about every {@link #advance} signal <b>before</b> objectives are
     * matched against it.
     */
    @FunctionalInterface
    public interface ProgressObserver {

        /**
         * Called for every {@link #advance} signal.
         *
         * @param type   the objective type raised
         * @param target the specific target, as on the objective
         * @param amount how much the signal would add to a matching objective
         */
        void onProgress(Player player, QuestObjectiveType type, String target, int amount);
    }

    @FunctionalInterface
    private interface ObjectiveMutation {

        /** @return true when the objective's counter actually changed */
        boolean apply(QuestDefinition definition, QuestProgress progress, QuestObjective objective);
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Starts a quest for a player, if its gates allow. Starting again after
     * completion resets the counters and runs the objectives through once more.
     */
    public boolean start(Player player, String questId) {
        QuestDefinition definition = catalogue.get(questId);
        if (definition == null) {
            plugin.messages().send(player, "quest.unknown", Map.of("quest", String.valueOf(questId)));
            return false;
        }

        QuestGate.Verdict verdict = gate(player, definition);
        if (!verdict.allowed()) {
            plugin.messages().send(player, "quest.cannot-start." + verdict.messageKey(),
                    Map.of("quest", title(player, definition)));
            return false;
        }

        // Progress records are reused rather than replaced, so counters such as completions carry
        // over across runs depending on what reset() clears.
        QuestProgress progress = repository.forPlayer(player.getUniqueId())
                .computeIfAbsent(definition.id(), QuestProgress::new);
        // Drop any old counters so a fresh run starts from scratch.
        progress.reset();
        repository.markDirty();

        plugin.messages().send(player, "quest.started", Map.of("quest", title(player, definition)));
        String description = description(player, definition);
        if (!description.isBlank()) {
            plugin.messages().sendBare(player, "quest.started-description", Map.of("description", description));
        }
        QuestObjective first = progress.currentObjective(definition);
        if (first != null) {
            plugin.messages().sendBare(player, "quest.started-objective",
                    Map.of("objective", objectiveText(player, definition, first)));
        }
        playSound(player, "quests.sounds.quest-started");
        // Items already held count toward COLLECT_ITEM objectives straight away, without waiting
        // for the next inventory change.
        syncInventoryObjectives(player);
        return true;
    }

    // ------------------------------------------------------------------
    // Progress
    // ------------------------------------------------------------------

    private final List<ProgressObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Registers an observer for {@link #advance} signals. Observers are called
     * before objectives are matched.
     */
    public void addObserver(ProgressObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    public void removeObserver(ProgressObserver observer) {
        observers.remove(observer);
    }

    /**
     * Adds {@code amount} to every active objective of the given type and target,
     * completing and rewarding any quest it closes.
     */
    public void advance(Player player, QuestObjectiveType type, String target, int amount) {
        // Zero or negative amounts are dropped before observers run, so observers never see them.
        if (player == null || type == null || amount <= 0) {
            return;
        }
        // Observers run before matching and for every signal, even when no quest matches it.
        for (ProgressObserver observer : observers) {
            observer.onProgress(player, type, target, amount);
        }
        applyToActiveQuests(player, type, target, (definition, progress, objective) -> {
            int before = progress.get(objective.id());
            // An objective that is already full is left untouched, so extra signals neither push
            // it further past the requirement nor announce it again.
            if (before >= objective.amount()) {
                return false;
            }
            // The increment is not capped, so the counter can exceed the amount, e.g. 8 plus 5
            // against 10 stores 13.
            int after = progress.increment(objective.id(), amount);
            announceObjective(player, definition, objective, before, after);
            return true;
        });
    }

    /**
     * Sets (rather than increments) every matching objective to {@code value} -
     * used where an absolute count, such as an inventory total, matters.
     */
    public void setProgress(Player player, QuestObjectiveType type, String target, int value) {
        if (player == null || type == null) {
            return;
        }
        applyToActiveQuests(player, type, target, (definition, progress, objective) -> {
            int before = progress.get(objective.id());
            // Returning false on an unchanged value keeps inventory resyncs from spamming messages
            // or marking dirty.
            if (before == value) {
                return false;
            }
            // A lower value is written as well, so dropping collected items lowers COLLECT_ITEM
            // progress until the quest completes.
            progress.putCounter(objective.id(), value);
            announceObjective(player, definition, objective, before, value);
            return true;
        });
    }

    /**
     * Applies one mutation to every matching objective of the player's active
     * quests, then resolves any quest it closes. Shared by {@link #advance} and
     * {@link #setProgress} so completion bookkeeping ({@code markDirty},
     * {@code complete}) is written once.
     */
    private void applyToActiveQuests(Player player, QuestObjectiveType type, String target,
                                     ObjectiveMutation mutation) {
        // forPlayer is used here, so a signal for a player with no progress leaves behind an empty
        // map.
        Map<String, QuestProgress> quests = repository.forPlayer(player.getUniqueId());
        if (quests.isEmpty()) {
            return;
        }

        boolean changed = false;
        // Completion is deferred until every matching objective of every quest
        // has been processed.
        List<QuestDefinition> finished = new ArrayList<>();

        // This iterates over a copy because complete() and rewards can run code that touches this
        // player's map.
        for (QuestProgress progress : new ArrayList<>(quests.values())) {
            if (progress.completed()) {
                continue;
            }
            QuestDefinition definition = catalogue.get(progress.questId());
            if (definition == null) {
                continue;
            }
            boolean touched = false;
            for (QuestObjective objective : definition.objectives()) {
                if (!objective.matches(type, target)) {
                    continue;
                }
                if (mutation.apply(definition, progress, objective)) {
                    touched = true;
                }
            }
            if (touched) {
                changed = true;
                // Completion is checked only for quests this signal touched; a quest that was
                // already satisfied is not closed here.
                if (progress.satisfies(definition)) {
                    finished.add(definition);
                }
            }
        }

        if (changed) {
            repository.markDirty();
        }
        for (QuestDefinition definition : finished) {
            // The lookup is done again by id, and complete() skips a null result or an
            // already-completed quest, which guards against a quest being finished twice.
            complete(player, definition, quests.get(definition.id()));
        }
    }

    /** Tells the player when an objective is reached, or shows a bar while it climbs. */
    private void announceObjective(Player player, QuestDefinition definition, QuestObjective objective,
                                   int before, int after) {
        String label = objectiveText(player, definition, objective);
        // This fires only when the count crosses the requirement, so it is announced once and not
        // on every later signal.
        if (after >= objective.amount() && before < objective.amount()) {
            plugin.messages().send(player, "quest.objective-complete", Map.of("objective", label));
            playSound(player, "quests.sounds.objective-complete");
            return;
        }
        // Decreases, such as dropping items, show no bar.
        if (plugin.getConfig().getBoolean("quests.action-bar-progress", true) && after > before) {
            int clamped = Math.min(after, objective.amount());
            plugin.messages().actionBar(player, "quest.objective-progress", Map.of(
                    "objective", label,
                    "current", Integer.toString(clamped),
                    "required", Integer.toString(objective.amount()),
                    "bar", ProgressBar.render(clamped, objective.amount(), 10, "&a", "&8", '\u25A0')));
        }
    }

    private void complete(Player player, QuestDefinition definition, QuestProgress progress) {
        if (progress == null || progress.completed()) {
            return;
        }
        // The quest is marked completed and saved before rewards are granted, so if granting
        // throws or runs re-entrantly the quest cannot be rewarded twice.
        progress.setCompleted(true);
        progress.setCompletions(progress.completions() + 1);
        repository.markDirty();
        // Persist completion immediately instead of waiting for the auto-save.
        repository.saveIfDirty();

        definition.rewards().grant(player, Map.of("quest", definition.id()));

        plugin.messages().send(player, "quest.completed", Map.of("quest", title(player, definition)));
        playSound(player, "quests.sounds.quest-completed");
        if (plugin.getConfig().getBoolean("quests.broadcast-completions", false)) {
            plugin.messages().broadcast("quest.completed-broadcast",
                    Map.of("player", player.getName(), "quest", definition.name()));
        }
    }

    /** Forces a quest to completion; rewards are granted. */
    public boolean forceComplete(Player player, String questId) {
        QuestDefinition definition = catalogue.get(questId);
        if (definition == null) {
            return false;
        }
        QuestProgress progress = repository.forPlayer(player.getUniqueId())
                .computeIfAbsent(definition.id(), QuestProgress::new);
        for (QuestObjective objective : definition.objectives()) {
            // Counters are set to exactly the required amounts, overwriting any overshoot.
            progress.putCounter(objective.id(), objective.amount());
        }
        progress.setCompleted(false); // let complete() run once and reward
        complete(player, definition, progress);
        return true;
    }

    // ------------------------------------------------------------------
    // Chest interplay
    // ------------------------------------------------------------------

    /**
     * How many more units of {@code material} a player still needs to deposit
     * into this chest across all active quests. Zero means depositing is pointless.
     */
    public int remainingChestDeposit(Player player, String chestId, Material material) {
        if (player == null || chestId == null || material == null) {
            return 0;
        }
        String target = ChestTarget.format(chestId, material.name());
        int remaining = 0;
        for (QuestProgress progress : repository.viewOf(player.getUniqueId()).values()) {
            if (progress.completed()) {
                continue;
            }
            QuestDefinition definition = catalogue.get(progress.questId());
            if (definition == null) {
                continue;
            }
            for (QuestObjective objective : definition.objectives()) {
                if (objective.matches(QuestObjectiveType.DEPOSIT_TO_CHEST, target)) {
                    // Each objective contributes at least 0 even when it has overshot, e.g. an
                    // amount of 10 with 4 deposited adds 6.
                    remaining += Math.max(0, objective.amount() - progress.get(objective.id()));
                }
            }
        }
        return remaining;
    }

    /** Whether an active quest still wants this material deposited into the chest. */
    public boolean wantsChestMaterial(Player player, String chestId, Material material) {
        return remainingChestDeposit(player, chestId, material) > 0;
    }

    /** Records items moved from a player's inventory into a chest. */
    public void recordChestDeposit(Player player, String chestId, Material material, int amount) {
        advance(player, QuestObjectiveType.DEPOSIT_TO_CHEST,
                ChestTarget.format(chestId, material.name()), amount);
    }

    /** Records items moved from a chest into a player's inventory. */
    public void recordChestWithdraw(Player player, String chestId, Material material, int amount) {
        advance(player, QuestObjectiveType.WITHDRAW_FROM_CHEST,
                ChestTarget.format(chestId, material.name()), amount);
    }

    /** Records the player having talked to an NPC. */
    public void recordNpcTalk(Player player, int npcId) {
        // The id is written as decimal text to match parseNpcId and the target format of
        // TALK_TO_NPC objectives.
        advance(player, QuestObjectiveType.TALK_TO_NPC, Integer.toString(npcId), 1);
    }

    /** Records the player entering a quest zone. */
    public void recordZoneVisit(Player player, String zoneId) {
        advance(player, QuestObjectiveType.VISIT_ZONE, zoneId, 1);
    }

    // ------------------------------------------------------------------
    // Inventory-based objectives
    // ------------------------------------------------------------------

    /**
     * Recomputes {@code COLLECT_ITEM} progress of the player's active quests from
     * the player's inventory.
     */
    public void syncInventoryObjectives(Player player) {
        if (player == null) {
            return;
        }

        List<String> wanted = new ArrayList<>();
        for (QuestProgress progress : repository.viewOf(player.getUniqueId()).values()) {
            if (progress.completed()) {
                continue;
            }
            QuestDefinition definition = catalogue.get(progress.questId());
            if (definition == null) {
                continue;
            }
            for (QuestObjective objective : definition.objectives()) {
                if (objective.type() == QuestObjectiveType.COLLECT_ITEM
                        && !wanted.contains(objective.target())) {
                    wanted.add(objective.target());
                }
            }
        }
        if (wanted.isEmpty()) {
            return;
        }

        Map<String, Integer> counts = countInventory(player, wanted);
        for (String target : wanted) {
            // Materials that are absent are set to 0, which can lower earlier progress.
            setProgress(player, QuestObjectiveType.COLLECT_ITEM, target,
                    counts.getOrDefault(target, 0));
        }
    }

    /** Counts the player's inventory per requested material name. */
    private Map<String, Integer> countInventory(Player player, List<String> wanted) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            String name = stack.getType().name();
            for (String target : wanted) {
                // The match ignores case and surrounding whitespace, and counts are keyed by the
                // raw target so they match the strings passed to setProgress.
                if (name.equalsIgnoreCase(target.trim())) {
                    counts.merge(target, stack.getAmount(), Integer::sum);
                }
            }
        }
        return counts;
    }

    // ------------------------------------------------------------------
    // Persistence & maintenance
    // ------------------------------------------------------------------

    public void save() {
        repository.save();
    }

    /** Resets a quest for a player. @return records removed */
    public int reset(UUID playerId, String questId) {
        int removed = repository.reset(playerId, questId);
        // Resets are flushed to disk right away, the same as completions.
        repository.saveIfDirty();
        return removed;
    }

    private void playSound(Player player, String configPath) {
        String name = plugin.getConfig().getString(configPath, "");
        if (name == null || name.isBlank()) {
            return;
        }
        Sound sound = Items.sound(name);
        if (sound != null) {
            // The volume of 0.7 and pitch of 1.2 are fixed; only the sound itself is configurable,
            // and an unknown name plays nothing.
            player.playSound(player.getLocation(), sound, 0.7f, 1.2f);
        }
    }
}
