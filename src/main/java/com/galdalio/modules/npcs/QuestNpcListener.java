package com.galdalio.modules.npcs;

import com.galdalio.GaldaLioPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/*
 * Protection (NPC entities cannot be hurt), interaction, chunk loading
 * (orphaned NPC entities are cleaned), and join-time hologram visibility.
 */
public final class QuestNpcListener implements Listener {

    private final GaldaLioPlugin plugin;
    private final QuestNpcService npcs;
    private final NpcKeys keys;
    private final Map<UUID, Long> lastInteraction = new ConcurrentHashMap<>();

    public QuestNpcListener(GaldaLioPlugin plugin, QuestNpcService npcs, NpcKeys keys) {
        this.plugin = plugin;
        this.npcs = npcs;
        this.keys = keys;
    }

    /** Right-click anywhere on the NPC talks to it - hitbox, body or hologram. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        if (!keys.isOurs(entity)) {
            return; // not an NPC
        }
        // The event is cancelled for every tagged entity, even when the id cannot be read or the
        // click is refused, so vanilla handling never runs on an NPC.
        event.setCancelled(true); // never touch, trade with, or open an inventory of our entity
        int npcId = keys.npcId(entity);
        // A negative id means the entity carries the tag but no usable NPC id.
        if (npcId < 0) {
            return;
        }
        Player player = event.getPlayer();
        if (onCooldown(player)) {
            return;
        }
        if (!player.hasPermission("galdalio.npc.talk")) {
            plugin.messages().send(player, "error.no-permission");
            return;
        }
        npcs.talk(player, npcId);
    }

    /** Ignores right-clicks that follow the previous one within the configured window. */
    private boolean onCooldown(Player player) {
        long window = Math.max(0L, plugin.getConfig().getLong("npcs.interact-cooldown-ms", 800L));
        long now = System.currentTimeMillis();
        // Every click records its time, including ones refused as too soon. Clicking faster than
        // the window therefore keeps extending the cooldown.
        Long previous = lastInteraction.put(player.getUniqueId(), now);
        // A negative configured window is treated as 0, which turns the cooldown off.
        return previous != null && (now - previous) < window;
    }

    /** Tagged NPC entities take no damage. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (keys.isOurs(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /** Chunk loads bring stored entities with them; clear orphans one tick later. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Deferred one tick so the sweep runs after the chunk's stored entities have been added.
        plugin.getServer().getScheduler().runTask(plugin, () -> npcs.entities().sweepChunk(event.getChunk()));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Deferred so the player's language is resolved and the player can see entities before
        // visibility is applied.
        plugin.getServer().getScheduler().runTask(plugin, () -> npcs.entities().applyVisibility(event.getPlayer()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the timestamp on quit keeps the map from growing with every player who ever
        // clicked.
        lastInteraction.remove(event.getPlayer().getUniqueId());
    }
}
