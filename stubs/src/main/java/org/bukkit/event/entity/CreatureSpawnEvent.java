// Stand-in for the Paper API: only the spawn reasons a spawn call names.
package org.bukkit.event.entity;

public final class CreatureSpawnEvent {

    private CreatureSpawnEvent() {
    }

    public enum SpawnReason {
        CUSTOM
    }
}
