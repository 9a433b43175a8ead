// Stand-in for the Paper API: an entity standing in a world.
package org.bukkit.entity;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private static int lastEntityId;

    private final int entityId = ++lastEntityId;
    private final UUID uniqueId;
    private final PersistentDataContainer data = new PersistentDataContainer();
    /** Settings the stand-in only records, such as gravity or AI; the console lists them. */
    private final Map<String, Object> flags = new TreeMap<>();
    private EntityType type;
    private Location location;
    private boolean valid;
    private boolean visibleByDefault = true;

    public Entity() {
        this(UUID.randomUUID());
    }

    protected Entity(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /** Host: the entity enters its world. */
    public void spawned(EntityType entityType, Location at) {
        this.type = entityType;
        this.location = at.clone();
        this.valid = true;
    }

    /** Host: what {@link #flags} recorded. */
    public Map<String, Object> flags() {
        return Collections.unmodifiableMap(flags);
    }

    protected void flag(String name, Object value) {
        flags.put(name, value);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds here; Paper returns false for a removed entity or one carrying passengers.
     */
    public boolean teleport(Location to) {
        this.location = to.clone();
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    /**
     * These setters only record a flag and change nothing about the entity, unlike Paper.
     */
    public void setPersistent(boolean persistent) {
        flag("persistent", persistent);
    }

    public void setInvulnerable(boolean invulnerable) {
        flag("invulnerable", invulnerable);
    }

    public void setGravity(boolean gravity) {
        flag("gravity", gravity);
    }

    public void setSilent(boolean silent) {
        flag("silent", silent);
    }

    public void setCustomNameVisible(boolean visible) {
        flag("custom-name-visible", visible);
    }
}
