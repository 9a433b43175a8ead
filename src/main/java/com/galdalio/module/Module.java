package com.galdalio.module;

import com.galdalio.GaldaLioPlugin;

/**
 * A self-contained, enable-able module.
 *
 * <p>{@link ModuleManager} drives the lifecycle: {@link #enable}, {@link #reload} and
 * {@link #disable}.</p>
 */
public interface Module {

    /** Stable identifier. Used as the config key. */
    String id();

    /** Whether the module should be active on a fresh install. */
    default boolean enabledByDefault() {
        // Used as the fallback when the config has no modules.<id>.enabled entry.
        return true;
    }

    /**
     * Brings the module online: registers its commands, listeners, tasks and services.
     *
     * @throws ModuleDependencyException when a hard dependency is missing. The module
     *     stays off and the plugin as a whole keeps running.
     */
    void enable(GaldaLioPlugin plugin) throws Exception;

    /** Re-reads configuration. Optional: the default is "nothing to reload". */
    default void reload() {
    }

    /** Releases everything {@link #enable} acquired. */
    default void disable() {
    }
}
