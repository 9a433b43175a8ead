package com.galdalio.modules.chests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.storage.YamlStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Per-player contents of {@code DEPOSIT}, {@code WITHDRAW} and {@code BOTH} quest chests.
 *
 * <p>Quest chests keep no items in the world, so this store holds their contents
 * ({@link #get} / {@link #set}).
 *
 * <p>{@code CONSUME} chests are delivery points and never store anything, so they never appear
 * here.
 */
public final class QuestChestStorage
{
    private final YamlStore store;

    /** chestId -> playerId -> contents. */
    private final java.util.Map<String, java.util.Map<UUID, ItemStack[]>> contents = new LinkedHashMap<>();

    /**
     * Set by set() and forget(), cleared by load() and save().
     */
    private boolean dirty;

    public QuestChestStorage(GaldaLioPlugin plugin)
    {
        this.store = new YamlStore(plugin, "questchest-storage.yml");
    }

    public void load()
    {
        this.contents.clear();
        this.dirty = false;
        this.store.reload();

        ConfigurationSection root = this.store.config().getConfigurationSection("storage");
        if (root == null)
        {
            return;
        }

        for (String chestId : root.getKeys(false))
        {
            ConfigurationSection chestSection = root.getConfigurationSection(chestId);
            if (chestSection == null)
            {
                continue;
            }
            java.util.Map<UUID, ItemStack[]> perPlayer = new LinkedHashMap<>();
            for (String rawPlayerId : chestSection.getKeys(false))
            {
                UUID playerId;
                try
                {
                    // Player keys that are not UUIDs are skipped without a warning.
                    playerId = UUID.fromString(rawPlayerId);
                }
                catch (IllegalArgumentException ignored)
                {
                    continue;
                }
                // A missing list gives an empty array. Entries that are not item stacks become
                // empty slots, so the remaining items keep their slot index.
                List<?> raw = chestSection.getList(rawPlayerId + ".contents", List.of());
                ItemStack[] items = new ItemStack[raw.size()];
                for (int i = 0; i < raw.size(); i++)
                {
                    items[i] = raw.get(i) instanceof ItemStack stack ? stack : null;
                }
                perPlayer.put(playerId, items);
            }
            // Chest ids are normalised the same way the repository does it. Keys that differ only
            // in case collapse, and the later one wins.
            this.contents.put(chestId.trim().toLowerCase(Locale.ROOT), perPlayer);
        }
    }

    /** Writes every stored inventory to disk. */
    public void save()
    {
        YamlConfiguration out = new YamlConfiguration();
        out.options().setHeader(List.of("GaldaLio - per-player contents of DEPOSIT / WITHDRAW / BOTH quest chests.","CONSUME (delivery) chests never store anything and never appear here."));
        for (java.util.Map.Entry<String, java.util.Map<UUID, ItemStack[]>> chestEntry : this.contents.entrySet())
        {
            for (java.util.Map.Entry<UUID, ItemStack[]> playerEntry : chestEntry.getValue().entrySet())
            {
                // Null slots stay in the list so slot positions survive a reload.
                out.set("storage." + chestEntry.getKey() + "." + playerEntry.getKey() + ".contents", new ArrayList<>(Arrays.asList(playerEntry.getValue())));
            }
        }
        this.store.replace(out);
        this.store.save();
        this.dirty = false;
    }

    public void saveIfDirty()
    {
        if (this.dirty)
        {
            save();
        }
    }

    /**
     * Returns the stored contents for a player, sized to {@code size}. Missing or shorter stored
     * arrays are padded with {@code null}; longer ones are cut to {@code size}.
     */
    public ItemStack[] get(String chestId, UUID playerId, int size)
    {
        // An empty per-chest map may be created here, but dirty is not set.
        java.util.Map<UUID, ItemStack[]> perPlayer = this.contents.computeIfAbsent(key(chestId), k -> new LinkedHashMap<>());
        ItemStack[] stored = perPlayer.get(playerId);

        ItemStack[] result = new ItemStack[size];
        if (stored != null)
        {
            // Example: 54 stored slots read at size 27 keep the first 27. Nine stored slots read
            // at size 27 are followed by 18 empty slots.
            System.arraycopy(stored, 0, result, 0, Math.min(stored.length, size));
        }
        // The caller gets copies, so changes to the open inventory do not reach the stored state
        // until set().
        return clone(result);
    }

    /** Stores {@code newContents} as the new state of the chest for a player. */
    public void set(String chestId, UUID playerId, ItemStack[] newContents)
    {
        this.contents.computeIfAbsent(key(chestId), k -> new LinkedHashMap<>())
                     .put(playerId, clone(newContents));
        this.dirty = true;
    }

    /** Forgets every stored inventory of a chest (used when the chest is removed). */
    public void forget(String chestId)
    {
        if (this.contents.remove(key(chestId)) != null)
        {
            this.dirty = true;
        }
    }

    private static String key(String chestId)
    {
        return chestId == null ? "" : chestId.trim().toLowerCase(Locale.ROOT);
    }

    private static ItemStack[] clone(ItemStack[] source)
    {
        if (source == null)
        {
            // A null source gives an empty array, never null.
            return new ItemStack[0];
        }
        ItemStack[] copy = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++)
        {
            copy[i] = source[i] == null ? null : source[i].clone();
        }
        return copy;
    }
}
