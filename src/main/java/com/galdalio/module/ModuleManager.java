package com.galdalio.module;

import com.galdalio.GaldaLioPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Owns the lifecycle of every {@link Module}.
 *
 * <p>Modules are enabled and reloaded in registration order, and disabled in
 * <em>reverse</em> order.</p>
 */
public final class ModuleManager {

    private final GaldaLioPlugin plugin;

    /** Every known module, enabled or not, in registration order. */
    private final Map<String, Module> registered = new LinkedHashMap<>();

    /** The modules currently active. Subset of {@link #registered}, in enable order. */
    private final List<Module> active = new ArrayList<>();

    public ModuleManager(GaldaLioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers a module. Order of registration is enable order. */
    public void register(Module module) {
        // A second module with the same id replaces the first, which keeps its original place in
        // the order.
        registered.put(module.id(), module);
    }

    /**
     * Enables every module the configuration allows. A module that fails is reported with
     * its id and does not stop the remaining modules from being enabled.
     */
    public void enableAll() {
        for (Module module : registered.values()) {
            if (!isEnabledInConfig(module)) {
                plugin.getLogger().info("Module '" + module.id() + "' disabled by config.");
                continue;
            }
            try {
                module.enable(plugin);
                // A module is added only after enable returns, so one that throws is never
                // reloaded or disabled.
                active.add(module);
                plugin.getLogger().info("Enabled module: " + module.id());
            } catch (ModuleDependencyException soft) {
                // A missing dependency only keeps this module off.
                plugin.getLogger().warning("Module '" + module.id() + "' stays off: " + soft.getMessage());
            } catch (Exception hard) {
                plugin.getLogger().log(Level.SEVERE, "Failed to enable module '" + module.id() + "'", hard);
            }
        }
    }

    /** Reloads every active module; a module that throws is logged as a warning. */
    public void reloadAll() {
        for (Module module : active) {
            try {
                module.reload();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "Error reloading module '" + module.id() + "'", e);
            }
        }
    }

    /** Disables in reverse enable order. */
    public void disableAll() {
        // Walking backwards means a module is disabled before any module enabled ahead of it,
        // mirroring enable order.
        for (int i = active.size() - 1; i >= 0; i--) {
            Module module = active.get(i);
            try {
                module.disable();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "Error disabling module '" + module.id() + "'", e);
            }
        }
        // Clearing lets a later enableAll start from an empty list instead of listing modules
        // twice.
        active.clear();
    }

    private boolean isEnabledInConfig(Module module) {
        // The config value wins when present; otherwise the module's own default applies.
        return plugin.getConfig().getBoolean(
                "modules." + module.id() + ".enabled",
                module.enabledByDefault());
    }

    public List<String> registeredIds() {
        return List.copyOf(registered.keySet());
    }

    public List<String> activeIds() {
        return active.stream().map(Module::id).toList();
    }

    public boolean isActive(String id) {
        // This builds a new id list on every call, so the cost grows with the number of active
        // modules.
        return activeIds().contains(id);
    }
}
