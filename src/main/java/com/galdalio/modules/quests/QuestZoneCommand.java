/*
 * Handles the /questzone subcommands, which let a permitted sender record two corner positions,
 * turn them into a named cuboid zone, and list, inspect, delete or teleport to saved zones. run
 * checks the permission once, then picks one private handler per subcommand from the first
 * argument, case-insensitively; a missing or unknown subcommand shows the usage list. The pos1 and
 * pos2 handlers fill two per-player maps that create reads, so both corners must be set, in either
 * order, before create succeeds. Every zone read or write goes through the store returned by
 * quests.zones(), and failures are raised as CommandException with a message key and placeholders.
 */
package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.quest.QuestZone;
import com.galdalio.util.Cuboid;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /questzone} - the admin command that defines the cuboid regions {@code VISIT_ZONE}
 * objectives detect. Define a zone by selecting two corners in-world, then bind a quest objective to
 * the zone id:
 *
 * <ol>
 *   <li>Stand at one corner and run {@code /questzone pos1}, then at a second corner run
 *       {@code /questzone pos2}.</li>
 *   <li>{@code /questzone create <id> [label...]} saves the region.</li>
 *   <li>In the quest YAML add an objective {@code { type: VISIT_ZONE, target: <id>, amount: 1 }}.</li>
 * </ol>
 *
 * The selection uses the player's position rather than a targeted block.
 */
public final class QuestZoneCommand extends AbstractCommand {

    /** Permission required to use and tab-complete this command. */
    public static final String PERMISSION = "galdalio.admin.zone";

    private final QuestService quests;
    /** Pending first and second corners, keyed by the player so two admins select independently. */
    private final Map<UUID, Location> first = new HashMap<>();
    /**
     * Nothing in this class removes entries from either corner map, so a selection outlives create
     * and can be reused for another zone or overwritten by a later pos1/pos2.
     */
    private final Map<UUID, Location> second = new HashMap<>();

    public QuestZoneCommand(GaldaLioPlugin plugin, QuestService quests) {
        super(plugin);
        this.quests = quests;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        // Checked before looking at the arguments, so even the usage text is withheld from senders
        // without the node.
        requirePermission(sender, PERMISSION);
        if (args.length == 0) {
            plugin.messages().sendList(sender, "zone.usage", Map.of());
            return;
        }
        // Lower-casing with Locale.ROOT makes "POS1" or "Tp" dispatch the same way on any server
        // locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "pos1" -> setCorner(sender, first, "zone.pos1-set");
            case "pos2" -> setCorner(sender, second, "zone.pos2-set");
            case "create" -> create(sender, args);
            case "remove" -> remove(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "tp" -> teleport(sender, args);
            default -> plugin.messages().sendList(sender, "zone.usage", Map.of());
        }
    }

    /**
     * The caller passes the first or second map as the slot. A console sender is rejected by
     * requirePlayer because it has no position. The exact position is stored, but the reply shows
     * block coordinates, e.g. x 10.7 is reported as 10.
     */
    private void setCorner(CommandSender sender, Map<UUID, Location> slot, String messageKey) throws CommandException {
        Player player = requirePlayer(sender);
        Location where = player.getLocation();
        slot.put(player.getUniqueId(), where);
        plugin.messages().send(player, messageKey, Map.of(
                "x", Integer.toString(where.getBlockX()),
                "y", Integer.toString(where.getBlockY()),
                "z", Integer.toString(where.getBlockZ())));
    }

    private void create(CommandSender sender, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            throw new CommandException("zone.usage-create");
        }
        Location a = first.get(player.getUniqueId());
        Location b = second.get(player.getUniqueId());
        if (a == null || b == null) {
            throw new CommandException("zone.no-selection");
        }
        // A null region is reported as the mixed-worlds error, so the two corners must come from
        // the same world.
        Cuboid region = Cuboid.between(a, b);
        if (region == null) {
            throw new CommandException("zone.mixed-worlds");
        }
        // The id is trimmed and lower-cased to match how zones are keyed. Reusing an existing id
        // hands put a zone with that same id.
        String id = args[1].trim().toLowerCase(Locale.ROOT);
        // Label words start at the third argument: "/questzone create mine Old Mine" gives id
        // "mine" with a label built from "Old" and "Mine". With no label, the empty string makes
        // displayLabel fall back to the id.
        String zoneLabel = args.length > 2 ? joinFrom(args, 2) : "";
        quests.zones().put(new QuestZone(id, zoneLabel, region));
        plugin.messages().send(player, "zone.created", Map.of(
                "zone", id,
                "region", region.describe()));
    }

    /**
     * Works from the console because no player is required. The raw argument is echoed back in
     * both the error and the success message.
     */
    private void remove(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("zone.usage-remove");
        }
        if (!quests.zones().remove(args[1])) {
            throw new CommandException("zone.unknown", Map.of("zone", args[1]));
        }
        plugin.messages().send(sender, "zone.removed", Map.of("zone", args[1]));
    }

    /**
     * The header count and the entries come from the same all() collection, and each zone prints
     * its display label and region description.
     */
    private void list(CommandSender sender) {
        plugin.messages().send(sender, "zone.list-header",
                Map.of("count", Integer.toString(quests.zones().all().size())));
        for (QuestZone zone : quests.zones().all()) {
            plugin.messages().sendBare(sender, "zone.list-entry", Map.of(
                    "zone", zone.id(),
                    "label", zone.displayLabel(),
                    "region", zone.region().describe()));
        }
    }

    private void info(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("zone.usage-info");
        }
        QuestZone zone = quests.zones().get(args[1]);
        if (zone == null) {
            throw new CommandException("zone.unknown", Map.of("zone", args[1]));
        }
        plugin.messages().sendList(sender, "zone.info", Map.of(
                "zone", zone.id(),
                "label", zone.displayLabel(),
                "region", zone.region().describe(),
                "volume", Long.toString(zone.region().volume())));
    }

    /**
     * Needs a player sender. Fails if the zone's world cannot be resolved on this server, e.g.
     * when it is not loaded.
     */
    private void teleport(CommandSender sender, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            throw new CommandException("zone.usage-tp");
        }
        QuestZone zone = quests.zones().get(args[1]);
        if (zone == null) {
            throw new CommandException("zone.unknown", Map.of("zone", args[1]));
        }
        Cuboid region = zone.region();
        World world = plugin.getServer().getWorld(region.world());
        if (world == null) {
            throw new CommandException("zone.world-missing", Map.of("world", region.world()));
        }
        // The target is the horizontal middle of the region, one block above its top. For minX 10
        // and maxX 20 this gives x = 15.0 + 0.5 = 15.5, a block centre. For 10..21 it gives 16.0,
        // a block edge. For maxY 64 it gives y 65.0.
        player.teleport(new Location(world,
                (region.minX() + region.maxX()) / 2.0 + 0.5,
                region.maxY() + 1.0,
                (region.minZ() + region.maxZ()) / 2.0 + 0.5));
        plugin.messages().send(player, "zone.teleported", Map.of("zone", zone.id()));
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Mirrors the permission check in run, so unauthorised senders get no suggestions at all.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("pos1", "pos2", "create", "remove", "list", "info", "tp");
        }
        // Zone ids are suggested only for the subcommands that take an existing id. create gets
        // nothing because it expects a new id.
        if (args.length == 2 && List.of("remove", "info", "tp").contains(args[0].toLowerCase(Locale.ROOT))) {
            return quests.zones().ids();
        }
        return List.of();
    }
}
