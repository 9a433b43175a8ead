package com.galdalio.module;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type-keyed registry through which modules find each other's services.
 *
 * <p>A module that is off never registers, so callers get an empty {@link Optional} and decide
 * themselves whether that is fatal.</p>
 */
public final class Services {

    private final Map<Class<?>, Object> byType = new ConcurrentHashMap<>();

    /** Registers {@code service} under {@code type}, replacing any earlier one. */
    public <T> void register(Class<T> type, T service) {
        byType.put(type, type.cast(service));
    }

    public <T> Optional<T> get(Class<T> type) {
        return Optional.ofNullable(type.cast(byType.get(type)));
    }

    public void clear() {
        byType.clear();
    }
}
