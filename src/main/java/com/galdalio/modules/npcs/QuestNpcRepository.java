/*
 * Reads the quest NPCs from quest-npcs.yml into a TreeMap keyed by numeric id, so all and save
 * walk them in ascending id order. load clears both maps and rereads the store, so lookups only
 * reflect the file after it has run. An NPC whose world is not loaded gets a null location, and
 * its raw section is kept so that save writes the same placement back. upsert and remove change
 * only memory; save builds a fresh YamlConfiguration and replaces the store's contents with it.
 */
package com.galdalio.modules.npcs;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.storage.YamlStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/*
 * The quest-giver NPCs stored in quest-npcs.yml.
 *
 * quest-npcs.yml is managed by the plugin, so writes rebuild the file through
 * YamlStore rather than editing the tree in place.
 */
public final class QuestNpcRepository {

    private final GaldaLioPlugin plugin;
    private final YamlStore store;
    /**
     * Sorted by id, so both iteration and the saved file list NPCs in ascending order.
     */
    private final Map<Integer, QuestNpc> npcs = new TreeMap<>();
    /** The saved placement of each NPC whose world was not loaded, written back until it moves. */
    private final Map<Integer, ConfigurationSection> unloadedPlacements = new LinkedHashMap<>();

    public QuestNpcRepository(GaldaLioPlugin plugin) {
        this.plugin = plugin;
        this.store = new YamlStore(plugin, "quest-npcs.yml");
    }

    public void load() {
        npcs.clear();
        unloadedPlacements.clear();
        store.reload();
        ConfigurationSection section = store.config().getConfigurationSection("npcs");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            int id;
            try {
                // Keys are trimmed first, so " 7 " reads as 7. If two keys trim to the same id,
                // the later one replaces the earlier.
                id = Integer.parseInt(key.trim());
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("quest-npcs.yml: '" + key + "' is not a numeric NPC id; skipped.");
                continue;
            }
            ConfigurationSection node = section.getConfigurationSection(key);
            // A key whose value is not a section is skipped without a warning.
            if (node == null) {
                continue;
            }
            // The body type falls back to the config default, and then to VILLAGER.
            npcs.put(id, new QuestNpc(
                    id,
                    readLocation(node, id),
                    readLanguageMap(node, "names"),
                    readLanguageMap(node, "descriptions"),
                    readLanguageMap(node, "dialogues"),
                    node.getString("body-type", plugin.getConfig().getString("npcs.body.default-type", "VILLAGER")),
                    node.getBoolean("enabled", true)));
        }
    }

    private Location readLocation(ConfigurationSection node, int id) {
        String worldName = node.getString("world", "");
        // A blank or missing world means the NPC is not placed, so its location is null.
        if (worldName == null || worldName.isBlank()) {
            return null; // not placed yet
        }
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            plugin.getLogger().warning("quest-npcs.yml: NPC " + id + " lives in world '" + worldName
                    + "', which is not loaded. It will not be spawned.");
            // The section itself is kept, and save copies its placement fields from it.
            unloadedPlacements.put(id, node);
            return null;
        }
        // Missing coordinates read as 0 through getDouble's default.
        return new Location(world,
                node.getDouble("x"), node.getDouble("y"), node.getDouble("z"),
                (float) node.getDouble("yaw"), (float) node.getDouble("pitch"));
    }

    /** Only non-blank entries are kept; language keys are lower-cased. */
    private Map<String, String> readLanguageMap(ConfigurationSection node, String key) {
        Map<String, String> values = new LinkedHashMap<>();
        ConfigurationSection section = node.getConfigurationSection(key);
        if (section != null) {
            for (String language : section.getKeys(false)) {
                String text = section.getString(language, "");
                if (text != null && !text.isBlank()) {
                    // Keys are lower-cased, so "EN" and "en" collide and the later entry wins.
                    values.put(language.toLowerCase(Locale.ROOT), text);
                }
            }
        }
        return values;
    }

    public void save() {
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of(
                "GaldaLio - quest-giver NPCs.",
                "The section key is the npc-id that quests.yml points at with 'npc-id:'.",
                "Edit by hand or with /questnpc. Hologram text is name + description + a hint,",
                "capped at three lines."));
        for (QuestNpc npc : npcs.values()) {
            String base = "npcs." + npc.id();
            Location location = npc.location();
            // An NPC without a location is saved with no coordinates, and reloads as not placed,
            // unless its world was not loaded: then its placement is kept as it was read.
            if (location != null && location.getWorld() != null) {
                out.set(base + ".world", location.getWorld().getName());
                out.set(base + ".x", location.getX());
                out.set(base + ".y", location.getY());
                out.set(base + ".z", location.getZ());
                out.set(base + ".yaw", location.getYaw());
                out.set(base + ".pitch", location.getPitch());
            } else if (unloadedPlacements.containsKey(npc.id())) {
                // Fields absent from the kept section come back as null, and setting null leaves
                // that path out of the output.
                for (String field : List.of("world", "x", "y", "z", "yaw", "pitch")) {
                    out.set(base + "." + field, unloadedPlacements.get(npc.id()).get(field));
                }
            }
            out.set(base + ".body-type", npc.bodyType());
            out.set(base + ".enabled", npc.enabled());
            writeLanguageMap(out, base + ".names", npc.names());
            writeLanguageMap(out, base + ".descriptions", npc.descriptions());
            writeLanguageMap(out, base + ".dialogues", npc.dialogues());
        }
        // The rebuilt tree replaces the store's contents before it is written, so keys that are
        // not rebuilt here are dropped from the file.
        store.replace(out);
        store.save();
    }

    private void writeLanguageMap(YamlConfiguration out, String base, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.set(base + "." + entry.getKey(), entry.getValue());
        }
    }

    public Collection<QuestNpc> all() {
        // Returns the map's live values view rather than a copy, unlike ids.
        return npcs.values();
    }

    public Set<Integer> ids() {
        return Set.copyOf(npcs.keySet());
    }

    public QuestNpc get(int id) {
        return npcs.get(id);
    }

    public boolean contains(int id) {
        return npcs.containsKey(id);
    }

    /**
     * Returns the lowest unused id starting from 1; for ids {1, 2, 4} it returns 3.
     */
    public int nextFreeId() {
        int id = 1;
        while (npcs.containsKey(id)) {
            id++;
        }
        return id;
    }

    /**
     * Replaces any NPC with the same id; nothing is written until save.
     */
    public void upsert(QuestNpc npc) {
        npcs.put(npc.id(), npc);
    }

    /**
     * Returns whether the id was present; the file changes only on the next save.
     */
    public boolean remove(int id) {
        return npcs.remove(id) != null;
    }
}
