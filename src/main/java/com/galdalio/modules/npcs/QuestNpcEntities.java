/*
 * Spawns, tracks and removes the in-world entities of quest NPCs, keeping one NpcRuntime per NPC
 * id. spawn clears any earlier runtime for the id, then builds the hitbox, an optional body and
 * the hologram displays, tagging each through NpcKeys and marking it non-persistent.
 * applyVisibility later shows or hides those displays per player when an NPC has holograms in more
 * than one language. The sweeps compare tagged entities in the loaded worlds, or in one chunk,
 * against the UUIDs that the runtimes own and remove the rest.
 */
package com.galdalio.modules.npcs;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.util.Items;
import com.galdalio.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/*
 * The entities behind each NPC: an invisible Interaction hitbox, an
 * optional collision-free body mob, and one TextDisplay per language per
 * hologram line.
 *
 * Per-language holograms are the visibility scheme: every player sees only the
 * entities in their own language, chosen when they join or when visibility is
 * reapplied.
 */
public final class QuestNpcEntities {

    private final GaldaLioPlugin plugin;
    private final NpcKeys keys;
    /**
     * Keyed by NPC id in insertion order. An entry is added only once all of its entities exist,
     * removed by despawn and emptied by removeAllTagged. The set of owned UUIDs used by the sweeps
     * is rebuilt from this map on every sweep.
     */
    private final Map<Integer, NpcRuntime> runtimes = new LinkedHashMap<>();

    public QuestNpcEntities(GaldaLioPlugin plugin, NpcKeys keys) {
        this.plugin = plugin;
        this.keys = keys;
    }

    public NpcKeys keys() { return keys; }

    /**
     * Spawns everything for one NPC. The caller supplies the hologram lines
     * per language; this class caps and draws what it is given.
     */
    public boolean spawn(QuestNpc npc, Map<String, List<String>> hologramLinesByLanguage) {
        // Despawning first means a respawn never leaves the old entities beside the new ones, and
        // a disabled or unplaced NPC loses its current entities even though spawn then returns
        // false.
        despawn(npc.id());
        if (!npc.enabled() || !npc.placed()) {
            return false;
        }
        Location location = npc.location();
        World world = location.getWorld();
        // The arithmetic shift floors block coordinates to chunk coordinates, so x = -17 gives
        // chunk -2. The method spawns only into a chunk that is already loaded and never loads one
        // itself.
        if (world == null || !world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return false;
        }

        NpcRuntime runtime = new NpcRuntime(npc.id());
        // The hitbox is always spawned; the body stays null when spawnBody rejects the configured
        // type.
        runtime.setHitbox(spawnHitbox(world, location, npc.id()));
        if (npc.hasBody()) {
            runtime.setBody(spawnBody(world, location, npc));
        }
        spawnHolograms(world, location, npc.id(), hologramLinesByLanguage, runtime);
        runtimes.put(npc.id(), runtime);
        return true;
    }

    private Interaction spawnHitbox(World world, Location location, int npcId) {
        // Size is read from config on each spawn and floored at 0.2, so a width of 0.05 becomes
        // 0.2.
        double width = plugin.getConfig().getDouble("npcs.interaction.width", 1.0);
        double height = plugin.getConfig().getDouble("npcs.interaction.height", 2.0);
        return world.spawn(location, Interaction.class, interaction -> {
            keys.tag(interaction, npcId, NpcKeys.ROLE_HITBOX);
            // Non-persistent entities are not saved with the chunk, so each server start begins
            // without them and spawn must run again.
            interaction.setPersistent(false);
            interaction.setInvulnerable(true);
            interaction.setGravity(false);
            interaction.setInteractionWidth((float) Math.max(0.2D, width));
            interaction.setInteractionHeight((float) Math.max(0.2D, height));
            interaction.setResponsive(true);
        });
    }

    private LivingEntity spawnBody(World world, Location location, QuestNpc npc) {
        EntityType type = Items.entityType(npc.bodyType());
        if (type == null) {
            plugin.getLogger().warning("quest-npcs.yml: NPC " + npc.id() + " has unknown body-type '"
                    + npc.bodyType() + "'; no body spawned.");
            return null;
        }
        // getEntityClass can be null for some types, and the setters below need a LivingEntity.
        if (type.getEntityClass() == null || !LivingEntity.class.isAssignableFrom(type.getEntityClass())) {
            plugin.getLogger().warning("quest-npcs.yml: NPC " + npc.id() + " body-type '"
                    + npc.bodyType() + "' is not a living entity; no body spawned.");
            return null;
        }
        Class<? extends LivingEntity> clazz = type.getEntityClass().asSubclass(LivingEntity.class);
        // The consumer runs before the entity is added to the world, so tags and flags are already
        // set when other listeners first see it.
        return world.spawn(location, clazz, body -> {
            keys.tag(body, npc.id(), NpcKeys.ROLE_BODY);
            body.setPersistent(false);
            body.setRemoveWhenFarAway(false);
            body.setInvulnerable(true);
            body.setSilent(true);
            body.setCollidable(false);
            body.setCanPickupItems(false);
            // With AI off, awareness off and no target, the body stands still and does not react
            // to players.
            body.setAI(false);
            body.setCustomNameVisible(false);
            if (body instanceof Mob mob) {
                mob.setAware(false);
                mob.setTarget(null);
            }
        }, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    private void spawnHolograms(World world, Location base, int npcId,
                                Map<String, List<String>> linesByLanguage, NpcRuntime runtime) {
        // When this returns early the runtime has no holograms, so applyVisibility skips that NPC.
        if (!plugin.getConfig().getBoolean("npcs.holograms.enabled", true) || linesByLanguage.isEmpty()) {
            return;
        }
        double yOffset = plugin.getConfig().getDouble("npcs.holograms.y-offset", 2.35D);
        double spacing = plugin.getConfig().getDouble("npcs.holograms.line-spacing", 0.27D);
        // With a single language, every player sees the displays by default. With several, each
        // display starts hidden and applyVisibility shows the right set to each player.
        boolean singleLanguage = linesByLanguage.size() == 1;

        for (Map.Entry<String, List<String>> entry : linesByLanguage.entrySet()) {
            List<String> lines = NpcHologramLines.cap(entry.getValue());
            List<TextDisplay> displays = new ArrayList<>(lines.size());
            for (int line = 0; line < lines.size(); line++) {
                String text = lines.get(line);
                Location at = base.clone().add(0.0D, yOffset - (line * spacing), 0.0D);
                displays.add(world.spawn(at, TextDisplay.class, display -> {
                    keys.tag(display, npcId, NpcKeys.ROLE_HOLOGRAM);
                    display.setPersistent(false);
                    display.setInvulnerable(true);
                    display.setGravity(false);
                    display.text(Text.component(text));
                    applyAppearance(display);
                    display.setVisibleByDefault(singleLanguage);
                }));
            }
            // Displays are stored under the language key exactly as the caller gave it;
            // applyVisibility matches that key against the player's language.
            runtime.putHolograms(entry.getKey(), displays);
        }
    }

    private void applyAppearance(TextDisplay display) {
        display.setBillboard(Display.Billboard.CENTER);
        display.setAlignment(TextDisplay.TextAlignment.CENTER);
        display.setShadowed(plugin.getConfig().getBoolean("npcs.holograms.shadowed", true));
        display.setSeeThrough(plugin.getConfig().getBoolean("npcs.holograms.see-through", false));
        display.setDefaultBackground(plugin.getConfig().getBoolean("npcs.holograms.default-background", false));

        double block = plugin.getConfig().getDouble("npcs.holograms.view-range", 24.0D);
        // For example, 24 blocks gives 24 / 64 = 0.375.
        display.setViewRange((float) (block / 64.0D)); // viewRange is a multiplier of a 64-block baseline

        // The scale is clamped to 0.1 through 4.0, so a configured 5 becomes 4. The transformation
        // applies only uniform scaling, with no translation and no rotation.
        float scale = (float) Math.max(0.1D, Math.min(4.0D, plugin.getConfig().getDouble("npcs.holograms.text-scale", 0.85D)));
        Transformation transformation = new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f());
        display.setTransformation(transformation);
    }

    // ------------------------------------------------------------------------
    // Per-player language visibility
    // ------------------------------------------------------------------------

    /** Shows each player only the hologram lines written in their own language. */
    public void applyVisibility() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            applyVisibility(player);
        }
    }

    public void applyVisibility(Player player) {
        String language = plugin.messages().languageOf(player);
        for (NpcRuntime runtime : runtimes.values()) {
            Map<String, List<TextDisplay>> holograms = runtime.holograms();
            if (holograms.size() <= 1) {
                continue; // only one language for this NPC: everything stays visible
            }
            // If the player's language has no lines, the default language is shown instead. If the
            // default language is missing too, no key matches and every display of that NPC is
            // hidden from the player.
            String shown = holograms.containsKey(language) ? language : plugin.messages().defaultLanguage();
            for (Map.Entry<String, List<TextDisplay>> entry : holograms.entrySet()) {
                boolean visible = entry.getKey().equals(shown);
                for (TextDisplay display : entry.getValue()) {
                    // Displays that have already been removed are skipped, so runtimes that are
                    // stale or partly removed do not fail here.
                    if (display == null || !display.isValid()) {
                        continue;
                    }
                    if (visible) {
                        // Visibility is set per plugin, so showEntity has to undo the
                        // hidden-by-default state set at spawn for multi-language NPCs.
                        player.showEntity(plugin, display);
                    } else {
                        player.hideEntity(plugin, display);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Despawn
    // ------------------------------------------------------------------------

    public void despawn(int npcId) {
        // The entry leaves the map before its entities are removed; an unknown id returns without
        // doing anything.
        NpcRuntime runtime = runtimes.remove(npcId);
        if (runtime == null) {
            return;
        }
        for (Entity entity : runtime.entities()) {
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        runtime.clear();
    }

    public void despawnAll() {
        // A copy of the keys is needed because despawn removes entries from runtimes, and looping
        // over the live key set would throw ConcurrentModificationException.
        for (Integer npcId : List.copyOf(runtimes.keySet())) {
            despawn(npcId);
        }
    }

    // ------------------------------------------------------------------------
    // Sweeps
    // ------------------------------------------------------------------------

    public boolean isSpawned(int npcId) {
        NpcRuntime runtime = runtimes.get(npcId);
        // A runtime that exists but reports itself stale counts as not spawned.
        return runtime != null && !runtime.isStale();
    }

    /** NPCs whose runtime has gone stale. */
    public List<Integer> staleNpcIds() {
        // Stale ids are only reported here; nothing is despawned or respawned.
        List<Integer> stale = new ArrayList<>();
        for (Map.Entry<Integer, NpcRuntime> entry : runtimes.entrySet()) {
            if (entry.getValue().isStale()) {
                stale.add(entry.getKey());
            }
        }
        return stale;
    }

    /** Removes tagged entities that no runtime owns. */
    public int sweepOrphans() {
        // The owned set is built once, before any world is scanned. A tagged entity whose UUID no
        // runtime lists is removed even if it carries the id of an NPC that is currently spawned.
        Set<UUID> owned = ownedIds();
        int removed = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (keys.isOurs(entity) && !owned.contains(entity.getUniqueId())) {
                    entity.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * This is the one-chunk form of sweepOrphans. The listener runs it one tick after each chunk
     * load.
     */
    public int sweepChunk(Chunk chunk) {
        Set<UUID> owned = ownedIds();
        int removed = 0;
        for (Entity entity : chunk.getEntities()) {
            if (keys.isOurs(entity) && !owned.contains(entity.getUniqueId())) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Removes every tagged entity whether owned or not. */
    public int removeAllTagged() {
        int removed = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (keys.isOurs(entity)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        // Runtimes are dropped without runtime.clear, since every tagged entity was just removed
        // from the worlds.
        runtimes.clear();
        return removed;
    }

    /**
     * The union of the entity UUIDs of every runtime, rebuilt on each call so it reflects the
     * current map.
     */
    private Set<UUID> ownedIds() {
        Set<UUID> owned = new LinkedHashSet<>();
        for (NpcRuntime runtime : runtimes.values()) {
            owned.addAll(runtime.entityIds());
        }
        return owned;
    }
}
