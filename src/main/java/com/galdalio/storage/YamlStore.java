package com.galdalio.storage;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A cached YAML data file. The in-memory configuration is loaded lazily,
 * can be replaced wholesale, and is written back to disk by {@link #save()}.
 */
public final class YamlStore {
    private final Plugin plugin;
    private final File file;
    /**
     * Null until first loaded or replaced; config() loads it on demand.
     */
    private YamlConfiguration config;

    public YamlStore(Plugin plugin, String fileName) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), fileName);
    }

    /** The live configuration, loading from disk on first access. */
    public YamlConfiguration config() {
        if (config == null) {
            reload();
        }
        return config;
    }

    /** Reload the in-memory configuration from disk (or empty if missing). */
    public void reload() {
        ensureParent();
        // A missing file loads as an empty configuration rather than failing.
        config = YamlConfiguration.loadConfiguration(file);
    }

    /** Write the in-memory configuration to disk. */
    public void save() {
        // Nothing was loaded or replaced yet, so there is nothing to write and the file on disk is
        // left untouched.
        if (config == null) {
            return;
        }
        try {
            ensureParent();
            config.save(file);
        } catch (IOException exception) {
            // A save failure is logged rather than thrown, leaving the in-memory data as it was.
            plugin.getLogger().log(Level.SEVERE, "Failed to save " + file.getName(), exception);
        }
    }

    /** Swap in a whole new in-memory configuration. */
    public void replace(YamlConfiguration replacement) {
        // Null is turned into an empty configuration so config() never reloads from disk and drops
        // the replacement.
        this.config = replacement == null ? new YamlConfiguration() : replacement;
    }

    public boolean exists() {
        return file.isFile();
    }

    private void ensureParent() {
        File parent = file.getParentFile();
        // A failed mkdirs only logs a warning; the later load or save reports its own problem.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            plugin.getLogger().warning("Could not create data folder " + parent.getAbsolutePath());
        }
    }

    public String fileName() {
        return file.getName();
    }

    public File file() {
        return file;
    }
}
