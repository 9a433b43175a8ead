package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.quest.QuestZone;
import com.galdalio.storage.YamlStore;
import com.galdalio.util.Cuboid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and persists the named {@link QuestZone} regions from {@code zones.yml}.
 *
 * <p>Zones are defined in-world (via {@code /questzone pos1},{@code pos2},{@code create}) or by hand, and
 * are <em>referenced by id</em> in {@code VISIT_ZONE} objectives. The file is written through a fresh
 * {@link YamlConfiguration} carrying a short header.
 *
 * <p>Zones can be looked up by id and by location (to find the zones a player is standing in, via
 * {@link #zonesAt}).
 */
public final class QuestZoneRepository {

    private final GaldaLioPlugin plugin;
    private final YamlStore store;
    /**
     * Keyed by trimmed lower-case id. The insertion order is kept, so list output and the saved
     * file follow creation order; re-putting an existing id keeps its place.
     */
    private final Map<String, QuestZone> zones = new LinkedHashMap<>();

    public QuestZoneRepository(GaldaLioPlugin plugin) {
        this.plugin = plugin;
        this.store = new YamlStore(plugin, "zones.yml");
    }

    /** Reloads every zone from disk. Safe to call repeatedly. */
    public void load() {
        // Cleared first so zones deleted from the file disappear; a missing "zones" section leaves
        // the set empty.
        zones.clear();
        store.reload();
        ConfigurationSection root = store.config().getConfigurationSection("zones");
        if (root == null) {
            return;
        }
        for (String rawId : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(rawId);
            if (section == null) {
                continue;
            }
            // A zone with no world is skipped, while a missing coordinate reads as 0.
            String world = section.getString("world", "");
            if (world == null || world.isBlank()) {
                plugin.getLogger().warning("zones.yml: zone '" + rawId + "' has no world and was skipped.");
                continue;
            }
            Cuboid region = Cuboid.of(world,
                    section.getInt("min-x"), section.getInt("min-y"), section.getInt("min-z"),
                    section.getInt("max-x"), section.getInt("max-y"), section.getInt("max-z"));
            // Keys that differ only in case collapse to one zone, and the last one read wins.
            zones.put(rawId.trim().toLowerCase(Locale.ROOT),
                    new QuestZone(rawId, section.getString("label", ""), region));
        }
    }

    /** Rewrites {@code zones.yml} with the current zone set. */
    public void save() {
        // A fresh config is used, so removed zones and any keys the repository does not know are
        // dropped from the file.
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of(
                "GaldaLio - named zones for VISIT_ZONE objectives.",
                "Edit by hand or with /questzone. The zone id is the objective 'target'."));
        for (QuestZone zone : zones.values()) {
            // zone.id() is already lower case, so the saved key matches the key load builds.
            String path = "zones." + zone.id();
            Cuboid region = zone.region();
            out.set(path + ".label", zone.label());
            out.set(path + ".world", region.world());
            out.set(path + ".min-x", region.minX());
            out.set(path + ".min-y", region.minY());
            out.set(path + ".min-z", region.minZ());
            out.set(path + ".max-x", region.maxX());
            out.set(path + ".max-y", region.maxY());
            out.set(path + ".max-z", region.maxZ());
        }
        store.replace(out);
        store.save();
    }

    /** Every loaded zone, for listing. A live view of the loaded set. */
    public Collection<QuestZone> all() {
        // Later puts and removes show through this view; changing the set while iterating it
        // throws ConcurrentModificationException.
        return zones.values();
    }

    /** Every loaded zone id, for tab-completion. Unmodifiable. */
    public List<String> ids() {
        // A snapshot, so later changes do not affect a completion list already returned.
        return List.copyOf(zones.keySet());
    }

    /** Looks a zone up by id (case-insensitive), or null. */
    public QuestZone get(String id) {
        return id == null ? null : zones.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Adds or replaces a zone and immediately persists the change. */
    public void put(QuestZone zone) {
        zones.put(zone.id(), zone);
        save();
    }

    /** Removes a zone by id and immediately persists the change. Returns whether it existed. */
    public boolean remove(String id) {
        // A null id returns false and does not rewrite the file.
        boolean removed = id != null && zones.remove(id.trim().toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    /**
     * Every zone whose region contains {@code location} (zones can overlap, so more than one can match).
     * Empty for a null location. O(zones).
     */
    public List<QuestZone> zonesAt(Location location) {
        List<QuestZone> matches = new ArrayList<>();
        if (location == null) {
            return matches;
        }
        for (QuestZone zone : zones.values()) {
            if (zone.region().contains(location)) {
                matches.add(zone);
            }
        }
        return matches;
    }
}
