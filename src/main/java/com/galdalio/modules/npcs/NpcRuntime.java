package com.galdalio.modules.npcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;

/**
 * Mutable, in-memory runtime state of one quest NPC: the {@link Entity} handles currently spawned
 * for it and their UUIDs.
 *
 * <p>Kept separate from {@link QuestNpc}, which is plain authoring data, because this holds live
 * Bukkit entity references.</p>
 */
public final class NpcRuntime {

    private final int npcId;

    private Interaction hitbox;
    private LivingEntity body;

    /** Hologram displays, keyed by language. */
    private final Map<String, List<TextDisplay>> holograms = new LinkedHashMap<>();

    public NpcRuntime(int npcId) {
        this.npcId = npcId;
    }

    public int npcId() {
        return npcId;
    }

    public Interaction hitbox() {
        return hitbox;
    }

    public void setHitbox(Interaction hitbox) {
        this.hitbox = hitbox;
    }

    public LivingEntity body() {
        return body;
    }

    public void setBody(LivingEntity body) {
        this.body = body;
    }

    public Map<String, List<TextDisplay>> holograms() {
        return holograms;
    }

    public void putHolograms(String language, List<TextDisplay> displays) {
        // The list is copied so later changes to the caller's list do not change what this NPC
        // tracks.
        holograms.put(language, new ArrayList<>(displays));
    }

    /** UUIDs of every entity this NPC currently owns. */
    public Set<UUID> entityIds() {
        // A set keeps each UUID once even if the same entity is held in two slots; insertion order
        // is hitbox, body, then holograms.
        Set<UUID> ids = new LinkedHashSet<>();
        addIf(ids, hitbox);
        addIf(ids, body);
        for (List<TextDisplay> displays : holograms.values()) {
            for (TextDisplay display : displays) {
                addIf(ids, display);
            }
        }
        return ids;
    }

    /** All currently-owned entities as a flat list. */
    public List<Entity> entities() {
        // Null hologram entries are not filtered here, so isStale can still see them.
        List<Entity> all = new ArrayList<>();
        if (hitbox != null) {
            all.add(hitbox);
        }
        if (body != null) {
            all.add(body);
        }
        for (List<TextDisplay> displays : holograms.values()) {
            all.addAll(displays);
        }
        return all;
    }

    /** True when any tracked entity is dead/unloaded and the set should be respawned. */
    public boolean isStale() {
        for (Entity entity : entities()) {
            // A single invalid entity marks the whole set stale; respawning is all or nothing.
            if (entity == null || !entity.isValid()) {
                return true;
            }
        }
        // A missing hitbox also counts as stale.
        return hitbox == null;
    }

    /** Drops all entity references (does not touch the world). */
    public void clear() {
        // Only references are dropped; callers must remove the world entities first or those
        // entities stay behind untracked.
        hitbox = null;
        body = null;
        holograms.clear();
    }

    private static void addIf(Set<UUID> ids, Entity entity) {
        if (entity != null) {
            ids.add(entity.getUniqueId());
        }
    }
}
