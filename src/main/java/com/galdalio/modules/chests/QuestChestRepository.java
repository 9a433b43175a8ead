/*
 * Keeps the quest chest definitions of questchests.yml in memory, keyed by trimmed lower-case id
 * in file order, and writes the whole set back on save. load rebuilds both maps from disk. A chest
 * whose world is not loaded gets a null location, while its raw coordinates wait in unresolved
 * until resolvePendingWorlds turns them into a Location. save writes a loaded location first and
 * otherwise the waiting coordinates, so an unloaded world does not erase a position. Changes made
 * through upsert and remove stay in memory until save is called.
 */
package com.galdalio.modules.chests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.storage.YamlStore;
import com.galdalio.util.Items;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and persists quest chest definitions from {@code questchests.yml}.
 */
public final class QuestChestRepository
{
    private final GaldaLioPlugin plugin;
    /**
     * Backing file; load reloads it and save replaces its whole content before writing.
     */
    private final YamlStore        store;

    /**
     * Insertion order follows the file on load, then upsert order, and it decides the order of
     * ids(), all() and the saved file.
     */
    private final java.util.Map<String, QuestChestDefinition> definitions   = new java.util.LinkedHashMap<>();

    /** Chest positions saved while their world was not loaded. Resolved by {@link #resolvePendingWorlds()}. */
    private final java.util.Map<String, RawPosition> unresolved = new java.util.LinkedHashMap<>();

    /** A chest position read from the file without a loaded world to attach it to. */
    private record RawPosition(String world, int x, int y, int z)
    {
    }
    
    /**
     * Only creates the store; nothing is read until load is called.
     */
    public QuestChestRepository(GaldaLioPlugin plugin)
    {
        this.plugin = plugin;
        this.store = new YamlStore(plugin, "questchests.yml");
    }

    public void load()
    {
        // Both maps are cleared first, so entries deleted from the file vanish on reload instead
        // of lingering.
        this.definitions.clear();
        this.unresolved.clear();
        this.store.reload();

        // A missing questchests section leaves the repository empty.
        ConfigurationSection root = this.store.config().getConfigurationSection("questchests");
        if (root == null)
        {
            return;
        }

        for (String rawId : root.getKeys(false))
        {
            // Keys whose value is not a section are skipped without a warning.
            ConfigurationSection section = root.getConfigurationSection(rawId);
            if (section == null)
            {
                continue;
            }

            // Example: a key " Mine_Chest" becomes "mine_chest". Two keys that differ only in case
            // or surrounding spaces end up on one id, and the later one in the file replaces the
            // earlier.
            String id = rawId.trim().toLowerCase(Locale.ROOT);
            // With no world set, location stays null and nothing is parked, so the chest counts as
            // unplaced.
            String worldName = section.getString("world", "");
            Location location = null;
            if (worldName != null && !worldName.isBlank())
            {
                World world = this.plugin.getServer().getWorld(worldName);
                if (world == null)
                {
                    // Missing coordinates read as 0. The definition below is still created with a
                    // null location, and this entry keeps the position until its world appears.
                    this.unresolved.put(id,new RawPosition(worldName,section.getInt("x"),section.getInt("y"),section.getInt("z")));
                    this.plugin.getLogger().warning("questchests.yml: chest '" + id + "' lives in world '" + worldName + "', which is not loaded. "  + "Its position is kept.");
                }
                else
                {
                    location = new Location(world, section.getInt("x"), section.getInt("y"), section.getInt("z"));
                }
            }

            Set<Material> allowed = new LinkedHashSet<>();
            for (String raw : section.getStringList("allowed-items"))
            {
                // An unknown item name is dropped with a warning; the chest still loads with the
                // names that did resolve.
                Material material = Items.material(raw, null);
                if (material == null)
                {
                    this.plugin.getLogger().warning("questchests.yml: chest '" + id + "' lists unknown item '" + raw + "'.");
                    continue;
                }
                allowed.add(material);
            }

            // Defaults for absent keys: empty title, size 27, CONSUME (also the fallback passed to
            // parse), not shared, enabled.
            this.definitions.put(id, new QuestChestDefinition(id,
                                                             location,
                                                             section.getString("title", ""),
                                                             section.getInt("size", 27),
                                                             QuestChestMode.parse(section.getString("mode", "CONSUME"),QuestChestMode.CONSUME),
                                                             allowed,
                                                             section.getStringList("linked-quests"),
                                                             section.getBoolean("shared", false),
                                                             section.getBoolean("enabled", true)));
        }
    }

    /**
     * Attaches any chest positions that were waiting on a world which has now loaded. Safe to call
     * repeatedly - a chest whose world is still missing stays pending.
     *
     * @return how many chests were resolved during this call.
     */
    public int resolvePendingWorlds()
    {
        // Nothing is waiting, so there is no work and zero chests are resolved.
        if (this.unresolved.isEmpty())
        {
            return 0;
        }
        int resolved = 0;
        // Iterates a copy because entries are removed from unresolved inside the loop; removing
        // from the map being iterated would throw ConcurrentModificationException.
        for (java.util.Map.Entry<String, RawPosition> entry : java.util.Map.copyOf(this.unresolved).entrySet())
        {
            World world = this.plugin.getServer().getWorld(entry.getValue().world());
            QuestChestDefinition definition = this.definitions.get(entry.getKey());
            // A still-missing world leaves the entry pending for a later call; so does an id that
            // has no definition.
            if (world == null || definition == null)
            {
                continue;
            }
            RawPosition p = entry.getValue();
            // The definition is replaced by a copy carrying the location, then the pending entry
            // is removed, so save writes the live location from now on.
            this.definitions.put(entry.getKey(),definition.withLocation(new Location(world, p.x(), p.y(), p.z())));
            this.unresolved.remove(entry.getKey());
            resolved++;
        }
        return resolved;
    }

    public void save()
    {
        // Built from scratch: only what the maps hold is written, so any keys in the file that
        // load does not read are lost on save.
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of("GaldaLio - quest chest definitions.","The chest id is the left half of a <chestId>:<MATERIAL> objective target.","Edit by hand or with /questchest."));
        for (QuestChestDefinition definition : this.definitions.values())
        {
            String path = "questchests." + definition.id();
            Location location = definition.location();
            RawPosition pending = this.unresolved.get(definition.id());
            // A loaded location wins; otherwise the parked position is written; with neither, no
            // position keys are written and the chest reads back as unplaced.
            if (location != null && location.getWorld() != null)
            {
                out.set(path + ".world", location.getWorld().getName());
                out.set(path + ".x", location.getBlockX());
                out.set(path + ".y", location.getBlockY());
                out.set(path + ".z", location.getBlockZ());
            }
            else if (pending != null)
            {
                // keep the position of a chest whose world is currently unloaded
                out.set(path + ".world", pending.world());
                out.set(path + ".x", pending.x());
                out.set(path + ".y", pending.y());
                out.set(path + ".z", pending.z());
            }
            out.set(path + ".title", definition.title());
            out.set(path + ".size", definition.size());
            out.set(path + ".mode", definition.mode().name());
            // Names are sorted so the file content does not depend on set order.
            out.set(path + ".allowed-items", definition.allowedMaterials().stream().map(Enum::name).sorted().toList());
            out.set(path + ".linked-quests", definition.linkedQuestIds());
            out.set(path + ".shared", definition.shared());
            out.set(path + ".enabled", definition.enabled());
        }
        this.store.replace(out);
        this.store.save();
    }

    public Collection<QuestChestDefinition> all()
    {
        // Returns the map's live values view, not a copy, so it reflects later upserts and
        // removals.
        return this.definitions.values();
    }

    public List<String> ids()
    {
        // An immutable snapshot of the ids in map order.
        return List.copyOf(this.definitions.keySet());
    }

    public QuestChestDefinition get(String id)
    {
        // Normalizes the same way load does; null yields null.
        return id == null ? null : this.definitions.get(id.trim().toLowerCase(Locale.ROOT));
    }

    public QuestChestDefinition byLocation(Location location)
    {
        // Matches by world and block coordinates, so any point inside the chest's block finds it;
        // the first match in map order is returned and unplaced chests are skipped.
        if (location == null || location.getWorld() == null)
        {
            return null;
        }
        for (QuestChestDefinition definition : this.definitions.values())
        {
            Location chest = definition.location();
            if (chest == null || chest.getWorld() == null)
            {
                continue;
            }
            if (chest.getWorld().equals(location.getWorld()) && chest.getBlockX() == location.getBlockX()
                    && chest.getBlockY() == location.getBlockY() && chest.getBlockZ() == location.getBlockZ())
            {
                return definition;
            }
        }
        return null;
    }

    public void upsert(QuestChestDefinition definition)
    {
        // Stored under definition.id() as the definition holds it, while get and remove trim and
        // lower-case their argument first. A null location keeps any parked position, which save
        // then keeps writing.
        this.definitions.put(definition.id(), definition);
        // Only a new location replaces a position still waiting on its world.
        if (definition.location() != null)
        {
            this.unresolved.remove(definition.id());
        }
    }

    public boolean remove(String id)
    {
        if (id == null)
        {
            return false;
        }
        String key = id.trim().toLowerCase(Locale.ROOT);
        // The parked position is dropped too; otherwise a chest re-created under the same id with
        // a null location would be saved with the old coordinates.
        this.unresolved.remove(key);
        return this.definitions.remove(key) != null;
    }
}
