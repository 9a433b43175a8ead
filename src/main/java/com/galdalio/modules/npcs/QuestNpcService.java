package com.galdalio.modules.npcs;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestJournal;
import com.galdalio.quest.QuestNpcDirectory;
import com.galdalio.util.Text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the live quest-giver set: spawning them on startup, keeping one entity pair per config
 * entry alive, the create/update/remove lifecycle, and quest interaction.
 *
 * <p>Declared as a {@link QuestNpcDirectory} so the quests module can check quest-NPC ids and
 * read NPC names without depending on this package.</p>
 */
public final class QuestNpcService implements QuestNpcDirectory {

    private final GaldaLioPlugin plugin;
    private final QuestNpcRepository repository;
    private final QuestNpcEntities entities;
    private final QuestService quests;
    private BukkitTask maintenanceTask;

    public QuestNpcService(GaldaLioPlugin plugin, QuestNpcRepository repository,
                           QuestNpcEntities entities, QuestService quests) {
        this.plugin = plugin;
        this.repository = repository;
        this.entities = entities;
        this.quests = quests;
    }

    /** Sweeps leftover entities from a previous run and spawns what should be alive. */
    public void start() {
        // Orphans are swept before anything spawns, so entities left by a crash are cleared first
        // and never counted as this run's NPCs.
        int swept = entities.sweepOrphans();
        if (swept > 0) {
            plugin.getLogger().info("Removed " + swept + " leftover quest-NPC entit(y/ies) from a previous run.");
        }
        respawnAll();
        // The interval has a floor of 15 seconds and defaults to 120. It is multiplied by 20 ticks
        // per second, so 120 seconds gives 2400 ticks for both the first delay and the period.
        long seconds = Math.max(15, plugin.getConfig().getLong("npcs.cleanup.interval-seconds", 120));
        maintenanceTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::maintenance, seconds * 20, seconds * 20);
    }

    /** Stops the maintenance task and removes every NPC we own. */
    public void stop() {
        // Cancel and null the task first so a second stop() does not cancel twice, and start() can
        // schedule a fresh timer.
        if (maintenanceTask != null) {
            maintenanceTask.cancel();
            maintenanceTask = null;
        }
        int removed = entities.removeAllTagged();
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " quest-NPC entit(y/ies) on shutdown.");
        }
    }

    /** Re-spawns missing NPCs and removes ownerless entities. */
    public void maintenance() {
        boolean spawnedAny = false;
        for (QuestNpc npc : repository.all()) {
            // Disabled or unplaced entries are skipped here, so maintenance never revives them.
            // respawnAll() leaves that filtering to the entity layer.
            if (!npc.enabled() || !npc.placed()) continue;
            if (!entities.isSpawned(npc.id())) {
                // The |= keeps the flag true once any spawn in the loop succeeds, so visibility is
                // applied at most once per pass.
                spawnedAny |= entities.spawn(npc, hologramLines(npc));
            }
        }
        if (spawnedAny) {
            entities.applyVisibility();
        }
        // The sweep runs after respawning, so entities whose config entry was removed since the
        // last pass also go.
        entities.sweepOrphans();
    }

    /** Re-spawns every configured NPC. */
    public void respawnAll() {
        // Everything is despawned first, so an edited or deleted config entry never leaves a stale
        // body next to a new one.
        entities.despawnAll();
        for (QuestNpc npc : repository.all()) {
            entities.spawn(npc, hologramLines(npc));
        }
        // Visibility is applied once after the whole batch rather than after each spawn.
        entities.applyVisibility();
    }

    /** Spawns one NPC's body and hologram, returning whether it was spawned. */
    public boolean spawn(QuestNpc npc) {
        boolean spawned = entities.spawn(npc, hologramLines(npc));
        if (spawned) {
            entities.applyVisibility();
        }
        return spawned;
    }

    /** Re-spawns one NPC after an edit, or removes its entity if the entry no longer exists. */
    public void refresh(int npcId) {
        QuestNpc npc = repository.get(npcId);
        // A missing entry means it was removed, so only the entity is cleared. Nothing is written
        // to the repository.
        if (npc == null) {
            entities.despawn(npcId);
        } else {
            spawn(npc);
        }
    }

    public QuestNpcEntities entities() {
        return entities;
    }

    public QuestNpcRepository repository() {
        return repository;
    }

    // --- text and interaction ---------------------------------------------------------

    /** Builds the per-language hologram lines; missing names and descriptions fall back to defaults. */
    public Map<String, List<String>> hologramLines(QuestNpc npc) {
        Map<String, List<String>> byLanguage = new LinkedHashMap<>();
        for (String language : plugin.languages()) {
            String name = npc.name(language);
            // Both null and whitespace-only names count as missing, so a blank translation still
            // shows the numbered default.
            if (name == null || name.isBlank()) {
                name = plugin.messages().textIn(language, "npc.default-name",
                        Map.of("id", Integer.toString(npc.id())));
            }
            String description = npc.description(language);
            if (description == null || description.isBlank()) {
                description = plugin.messages().textIn(language, "npc.default-description", Map.of());
            }
            String hint = plugin.messages().textIn(language, "npc.hologram-hint", Map.of());

            // The map keeps plugin.languages() order, since it is a LinkedHashMap.
            byLanguage.put(language, NpcHologramLines.build(name, description, hint));
        }
        return byLanguage;
    }

    /** The NPC's name in the given language stripped of colours, for places that use it as plain text. */
    public String plainName(int npcId, String language) {
        QuestNpc npc = repository.get(npcId);
        if (npc == null) {
            // An unknown id still yields a readable label such as "#7" instead of null, so callers
            // can always print it.
            return "#" + npcId;
        }
        String name = npc.name(language);
        if (name == null || name.isBlank()) {
            name = plugin.messages().textIn(language, "npc.default-name", Map.of("id", Integer.toString(npcId)));
        }
        return Text.stripColors(name);
    }

    /**
     * Handles a right-click on a quest NPC: greeting or dialogue, the player's active objective
     * with it, then the quests this NPC offers.
     */
    public boolean talk(Player player, int npcId) {
        QuestNpc npc = repository.get(npcId);
        // A disabled NPC returns false before any message, objective update or talk record
        // happens.
        if (npc == null || !npc.enabled()) {
            return false;
        }
        String language = plugin.messages().languageOf(player);
        String name = plainName(npcId, language);

        String dialogue = npc.dialogue(language);
        if (dialogue != null && !dialogue.isBlank()) {
            plugin.messages().sendBare(player, "npc.dialogue", Map.of("name", name, "dialogue", dialogue));
        } else {
            plugin.messages().sendBare(player, "npc.greeting", Map.of("name", name));
        }

        // The active objective is shown before recordNpcTalk runs, so the counts are those from
        // before this click.
        QuestService.ActiveQuest active = quests.activeQuestForNpc(player, npcId);
        if (active != null) {
            plugin.messages().sendBare(player, "npc.active-objective", Map.of(
                    "quest", quests.title(player, active.definition()),
                    "objective", quests.objectiveText(player, active.definition(), active.objective()),
                    "current", Integer.toString(active.current()),
                    "required", Integer.toString(active.required())));
        }

        // The talk is recorded on every successful click, even when the NPC offers no quests.
        quests.recordNpcTalk(player, npcId);

        openQuests(player, npcId);
        return true;
    }

    /** Lists this NPC's quests, through the journal when one is available, otherwise in chat. */
    private void openQuests(Player player, int npcId) {
        List<QuestDefinition> offered = quests.questsForNpc(npcId);
        // With nothing offered, the "no quests" message is sent and the journal never opens.
        if (offered.isEmpty()) {
            plugin.messages().send(player, "npc.no-quests");
            return;
        }
        QuestJournal journal = plugin.services().get(QuestJournal.class).orElse(null);
        if (journal != null) {
            journal.openForNpc(player, npcId);
            return;
        }
        for (QuestDefinition definition : offered) {
            // Completed takes precedence over active, so a quest that reports both is listed as
            // completed.
            String key = quests.isCompleted(player, definition.id()) ? "npc.quest-line-completed"
                    : quests.isActive(player, definition.id()) ? "npc.quest-line-active"
                    : "npc.quest-line-available";
            plugin.messages().sendBare(player, key, Map.of(
                    "quest", quests.title(player, definition), "id", definition.id()));
        }
    }

    // --- editor-driven mutation -------------------------------------------------------

    /** Creates a new quest-giver at the location and returns it. */
    public QuestNpc create(Location location) {
        // The entry is saved to disk before spawning, so a failed spawn still leaves the NPC
        // configured for maintenance to retry.
        int id = repository.nextFreeId();
        // A new NPC has no names, descriptions or dialogue, so its hologram uses the language
        // defaults until edited.
        QuestNpc npc = new QuestNpc(id, location, Map.of(), Map.of(), Map.of(),
                plugin.getConfig().getString("npcs.body.default-type", "VILLAGER"), true);
        repository.upsert(npc);
        repository.save();
        spawn(npc);
        return npc;
    }

    /** Persists an edited NPC and re-spawns it at the (possibly new) location. */
    public void update(QuestNpc npc) {
        repository.upsert(npc);
        repository.save();
        spawn(npc);
    }

    /**
     * Renumbers a quest-giver. Fails if the old id is unknown or the new id is already taken.
     */
    public boolean reassign(int oldId, int newId) {
        QuestNpc npc = repository.get(oldId);
        // The new id is checked before anything changes, so a clash leaves the old NPC fully
        // intact.
        if (npc == null || repository.contains(newId)) {
            return false;
        }
        // Despawn uses the old id before the entry is renamed, because entities are looked up by
        // id.
        entities.despawn(oldId);
        repository.remove(oldId);
        QuestNpc moved = npc.withId(newId);
        repository.upsert(moved);
        repository.save();
        spawn(moved);
        return true;
    }

    /** Removes a quest-giver. Returns whether one existed. */
    public boolean remove(int npcId) {
        // The despawn runs even for an unknown id, so a leftover entity is still cleared. The file
        // is saved only when an entry was actually removed.
        entities.despawn(npcId);
        boolean removed = repository.remove(npcId);
        if (removed) {
            repository.save();
        }
        return removed;
    }

    // --- QuestNpcDirectory ------------------------------------------------------------

    @Override
    public Set<Integer> npcIds() {
        return repository.ids();
    }

    @Override
    public boolean hasNpc(int npcId) {
        return repository.contains(npcId);
    }

    @Override
    public String npcName(int npcId, String language) {
        // Returns null for an unknown id rather than plainName's "#id" fallback, so callers can
        // tell missing NPCs apart.
        return repository.contains(npcId) ? plainName(npcId, language) : null;
    }

    @Override
    public boolean isPlaced(int npcId) {
        QuestNpc npc = repository.get(npcId);
        return npc != null && npc.placed();
    }
}
