package com.galdalio.modules.npcs;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Persistent data keys that tag the entities belonging to a quest NPC.
 *
 * <p>Every entity spawned for an NPC (body, hitbox, hologram lines) carries the owning NPC's id
 * and a role, so the module can find and recognise its own entities.</p>
 */
public final class NpcKeys {

    public static final String ROLE_BODY = "body";
    public static final String ROLE_HITBOX = "hitbox";
    public static final String ROLE_HOLOGRAM = "hologram";

    private final NamespacedKey npcKey;
    private final NamespacedKey roleKey;

    public NpcKeys(Plugin plugin) {
        // Keys are namespaced by the plugin, so tags survive restarts and only match entities
        // tagged by this plugin.
        this.npcKey = new NamespacedKey(plugin, "quest_npc_id");
        this.roleKey = new NamespacedKey(plugin, "quest_npc_role");
    }

    /** Tags {@code entity} as belonging to quest NPC {@code npcId} with the given role. */
    public void tag(Entity entity, int npcId, String role) {
        entity.getPersistentDataContainer().set(npcKey, PersistentDataType.INTEGER, npcId);
        // A null role is stored as the empty string, the same value role() returns for untagged
        // entities, and roles are lower-cased so comparisons against the ROLE_ constants match.
        entity.getPersistentDataContainer().set(roleKey, PersistentDataType.STRING, role == null ? "" : role.toLowerCase(Locale.ROOT));
    }

    /** True when the entity carries our NPC id tag. */
    public boolean isOurs(Entity entity) {
        // Only the id tag is checked; an entity with a role but no id is not counted as ours.
        return entity != null && entity.getPersistentDataContainer().has(npcKey, PersistentDataType.INTEGER);
    }

    /** The owning quest NPC id, or {@code -1} when untagged. */
    public int npcId(Entity entity) {
        if (entity == null) {
            return -1;
        }
        Integer id = entity.getPersistentDataContainer().get(npcKey, PersistentDataType.INTEGER);
        // -1 works as "untagged" only while real NPC ids stay non-negative, which the id command
        // enforces.
        return id == null ? -1 : id;
    }

    /** The role, or the empty string when untagged. */
    public String role(Entity entity) {
        if (entity == null) {
            return "";
        }
        String role = entity.getPersistentDataContainer().get(roleKey, PersistentDataType.STRING);
        return role == null ? "" : role;
    }
}
