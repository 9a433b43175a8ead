/*
 * Handles the admin subcommands for quest chests. After one permission check, the first argument
 * picks a handler. Most handlers fetch a chest definition, either by id or from the chest block
 * the player is aiming at. They build an altered copy through the definition's with-methods, pass
 * it to the chest service's update call, and report the result through message keys. Failures are
 * thrown as CommandException with a message key and placeholders, so each handler stops at its
 * first failed check. Tab completion follows each subcommand's argument layout and offers chest
 * ids, modes, sizes, quest ids or item materials by position.
 */
package com.galdalio.modules.chests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.util.Items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The {@code /questchest} admin hub ({@code galdalio.admin.questchest}). */
public final class QuestChestCommand extends AbstractCommand {

    /** Also checked by the block-break guard in QuestChestListener. */
    public static final String PERMISSION = "galdalio.admin.questchest";

    /** How far away (in blocks) the targeted chest block may be. */
    private static final int REACH = 6;

    /**
     * Every change is written back by passing a whole new definition to this service's update,
     * because definitions are immutable records.
     */
    private final QuestChestService chests;
    private final QuestService quests;

    public QuestChestCommand(GaldaLioPlugin plugin, QuestChestService chests, QuestService quests) {
        super(plugin);
        this.chests = chests;
        this.quests = quests;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        // Runs before anything else, so senders without the admin permission don't even see the
        // usage list.
        requirePermission(sender, PERMISSION);
        if (args.length == 0) {
            plugin.messages().sendList(sender, "questchest.usage", Map.of());
            return;
        }

        // Only the subcommand name is matched case-insensitively. The full args array reaches each
        // handler, so handlers read their own parameters from args[1] on. An unknown name falls
        // back to the usage list instead of raising an error.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender, args);
            case "place" -> place(sender, args);
            case "remove" -> remove(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "mode" -> mode(sender, args);
            case "title" -> title(sender, args);
            case "size" -> size(sender, args);
            case "filter" -> filter(sender, args);
            case "link" -> link(sender, args, true);
            case "unlink" -> link(sender, args, false);
            case "toggle" -> toggle(sender, args);
            case "shared" -> shared(sender, args);
            case "tp" -> teleport(sender, args);
            default -> plugin.messages().sendList(sender, "questchest.usage", Map.of());
        }
    }

    // -- placement -----------------------------------------------------------

    private void create(CommandSender sender, String[] args) throws CommandException {
        // The player check runs before the argument check, so a console sender is rejected even
        // when it supplied an id.
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            throw new CommandException("questchest.usage-create");
        }
        Location location = targetChest(player);
        // The id goes in as typed. The definition constructor trims and lower-cases it, so the
        // confirmation shows the normalised id taken from the returned definition.
        QuestChestDefinition created = chests.create(args[1], location);
        plugin.messages().send(player, "questchest.created",
                Map.of("id", created.id(), "title", chests.plainTitle(created)));
    }

    private void place(CommandSender sender, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            throw new CommandException("questchest.usage-place");
        }
        // The id is resolved before targeting, so an unknown id is reported even when the player
        // isn't aiming at a chest.
        QuestChestDefinition definition = require(args[1]);
        Location location = targetChest(player);
        // Only the anchor block changes; title, size, mode, filter, links and flags carry over
        // into the copy.
        chests.update(definition.withLocation(location));
        plugin.messages().send(player, "questchest.placed", Map.of("id", definition.id(),
                "x", Integer.toString(location.getBlockX()),
                "y", Integer.toString(location.getBlockY()),
                "z", Integer.toString(location.getBlockZ())));
    }

    private void remove(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("questchest.usage-remove");
        }
        // A false result from remove means no chest had that id, and it becomes the unknown-chest
        // error.
        if (!chests.remove(args[1])) {
            throw new CommandException("questchest.unknown", Map.of("id", args[1]));
        }
        // The echoed id is lower-cased to match the stored form, e.g. "Mine_A" is reported as
        // "mine_a".
        plugin.messages().send(sender, "questchest.removed", Map.of("id", args[1].toLowerCase(Locale.ROOT)));
    }

    private void list(CommandSender sender) {
        plugin.messages().send(sender, "questchest.list-header", Map.of("count", Integer.toString(chests.all().size())));
        for (QuestChestDefinition chest : chests.all()) {
            // Unplaced chests use their own entry key, and describe gives "-" as their location.
            String key = chest.placed() ? "questchest.list-entry" : "questchest.list-entry-unplaced";
            plugin.messages().sendBare(sender, key, Map.of("id", chest.id(),
                    "title", chests.plainTitle(chest), "mode", chest.mode().name(), "location", describe(chest)));
        }
    }

    private void info(CommandSender sender, String[] args) throws CommandException {
        QuestChestDefinition chest;
        // With an id the lookup also works from the console. Without one, the targeted block is
        // used, which needs a player and a registered chest at that exact block.
        if (args.length >= 2) {
            chest = require(args[1]);
        } else {
            Player player = requirePlayer(sender);
            chest = chests.at(targetChest(player));
            if (chest == null) {
                throw new CommandException("questchest.no-chest-here");
            }
        }
        // Materials are listed by enum name in alphabetical order, so {STONE, DIRT} becomes "DIRT,
        // STONE". Linked quests keep their stored order. An empty material set is shown as a
        // localised "any item" text, since an empty set lets the chest accept everything.
        plugin.messages().sendList(sender, "questchest.info", Map.of(
                "id", chest.id(),
                "title", chests.plainTitle(chest),
                "mode", chest.mode().name(),
                "size", Integer.toString(chest.size()),
                "enabled", Boolean.toString(chest.enabled()),
                "shared", Boolean.toString(chest.shared()),
                "location", describe(chest),
                "items", chest.allowedMaterials().isEmpty()
                        ? plugin.messages().text(sender, "questchest.any-item")
                        : chest.allowedMaterials().stream().map(Enum::name).sorted()
                                .reduce((a, b) -> a + ", " + b).orElse(""),
                "quests", chest.linkedQuestIds().isEmpty()
                        ? plugin.messages().text(sender, "questchest.no-quests")
                        : String.join(", ", chest.linkedQuestIds())));
    }

    // -- configuration -------------------------------------------------------

    private void mode(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 3) {
            throw new CommandException("questchest.usage-mode");
        }
        QuestChestDefinition definition = require(args[1]);
        // A null result is treated as an unrecognised mode name and turned into the invalid-mode
        // error.
        QuestChestMode mode = QuestChestMode.parse(args[2], null);
        if (mode == null) {
            throw new CommandException("questchest.invalid-mode", Map.of("mode", args[2]));
        }
        chests.update(definition.withMode(mode));
        plugin.messages().send(sender, "questchest.mode-set", Map.of("id", definition.id(), "mode", mode.name()));
    }

    private void title(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 3) {
            throw new CommandException("questchest.usage-title");
        }
        QuestChestDefinition definition = require(args[1]);
        // The title is built from the arguments starting at index 2, so it can span several words.
        // The same joined text is echoed in the confirmation.
        chests.update(definition.withTitle(joinFrom(args, 2)));
        plugin.messages().send(sender, "questchest.title-set",
                Map.of("id", definition.id(), "title", joinFrom(args, 2)));
    }

    private void size(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 3) {
            throw new CommandException("questchest.usage-size");
        }
        QuestChestDefinition definition = require(args[1]);
        // Any number is snapped to a valid inventory height. It is clamped to 9–54, then rounded
        // up to a multiple of 9: 20 → 27, 3 → 9, 100 → 54. The normalised value is the one stored
        // and reported.
        int requested = QuestChestDefinition.normalizeSize(parseInt(args[2]));
        chests.update(definition.withSize(requested));
        plugin.messages().send(sender, "questchest.size-set",
                Map.of("id", definition.id(), "size", Integer.toString(requested)));
    }

    private void filter(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 4) {
            throw new CommandException("questchest.usage-filter");
        }
        // The argument order here is filter <add|remove> <id> <material>, so the chest id is at
        // args[2], unlike the other subcommands.
        QuestChestDefinition definition = require(args[2]);
        // Materials that exist only as blocks fail the isItem test and get the same
        // unknown-material error as unknown names.
        Material material = Items.material(args[3], null);
        if (material == null || !material.isItem()) {
            throw new CommandException("error.unknown-material", Map.of("material", args[3]));
        }
        // The current set is copied into a mutable, insertion-ordered set, because the definition
        // holds an unmodifiable copy.
        Set<Material> filter = new LinkedHashSet<>(definition.allowedMaterials());

        // The action word is checked only after the id and material resolve. Removing the last
        // material empties the set, which makes the chest accept any item again.
        boolean add = args[1].equalsIgnoreCase("add");
        if (add) {
            filter.add(material);
        } else if (args[1].equalsIgnoreCase("remove")) {
            filter.remove(material);
        } else {
            throw new CommandException("questchest.usage-filter");
        }

        chests.update(definition.withAllowedMaterials(filter));
        plugin.messages().send(sender, add ? "questchest.filter-added" : "questchest.filter-removed",
                Map.of("id", definition.id(), "material", material.name()));
    }

    // -- linking & sharing ---------------------------------------------------

    private void link(CommandSender sender, String[] args, boolean add) throws CommandException {
        if (args.length < 3) {
            throw new CommandException(add ? "questchest.usage-link" : "questchest.usage-unlink");
        }
        QuestChestDefinition definition = require(args[1]);
        // The quest id is normalised the same way the definition stores linked ids, so "Mine " and
        // "mine" match.
        String questId = args[2].trim().toLowerCase(Locale.ROOT);

        // Only linking checks that the quest exists, so an id can be unlinked even when no quest
        // with that id is known.
        if (add && quests.quest(questId) == null) {
            throw new CommandException("quest.unknown", Map.of("quest", questId));
        }

        List<String> linked = new ArrayList<>(definition.linkedQuestIds());
        if (add) {
            // The duplicate check keeps each quest linked once and leaves the list unchanged when
            // it is already linked.
            if (!linked.contains(questId)) {
                linked.add(questId);
            }
        } else {
            linked.remove(questId);
        }
        chests.update(definition.withLinkedQuests(linked));
        plugin.messages().send(sender, add ? "questchest.linked" : "questchest.unlinked",
                Map.of("id", definition.id(), "quest", questId));
    }

    private void toggle(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("questchest.usage-toggle");
        }
        QuestChestDefinition definition = require(args[1]);
        // Toggle and shared both flip the current flag instead of taking a value, so repeating the
        // command alternates between the two states.
        QuestChestDefinition toggled = definition.withEnabled(!definition.enabled());
        chests.update(toggled);
        plugin.messages().send(sender, toggled.enabled() ? "questchest.enabled" : "questchest.disabled",
                Map.of("id", definition.id()));
    }

    private void shared(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("questchest.usage-shared");
        }
        QuestChestDefinition definition = require(args[1]);
        QuestChestDefinition toggled = definition.withShared(!definition.shared());
        chests.update(toggled);
        plugin.messages().send(sender, toggled.shared() ? "questchest.shared-on" : "questchest.shared-off",
                Map.of("id", definition.id()));
    }

    private void teleport(CommandSender sender, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            throw new CommandException("questchest.usage-tp");
        }
        QuestChestDefinition definition = require(args[1]);
        if (!definition.placed()) {
            throw new CommandException("questchest.not-placed", Map.of("id", definition.id()));
        }
        // The target is offset to the block centre and one block up, so the player stands on top
        // of the chest. The clone matters because Location.add changes the location it is called
        // on, which would otherwise shift the stored anchor.
        player.teleport(definition.location().clone().add(0.5, 1, 0.5));
        plugin.messages().send(player, "questchest.teleported", Map.of("id", definition.id()));
    }

    // -- helpers -------------------------------------------------------------

    private QuestChestDefinition require(String id) throws CommandException {
        // Turns a missing chest into the unknown-chest error, so callers can use the result
        // without a null check.
        QuestChestDefinition definition = chests.get(id);
        if (definition == null) {
            throw new CommandException("questchest.unknown", Map.of("id", String.valueOf(id)));
        }
        return definition;
    }

    /** The chest block the player is looking at — used by {@code create}, {@code place} and {@code info}. */
    private Location targetChest(Player player) throws CommandException {
        // getTargetBlockExact gives null when no solid block lies within REACH blocks of the
        // player's view. Any block type outside the listener's chest set is rejected the same way.
        Block target = player.getTargetBlockExact(REACH);
        if (target == null || !QuestChestListener.isChestBlock(target.getType())) {
            throw new CommandException("questchest.look-at-chest");
        }
        return target.getLocation();
    }

    private String describe(QuestChestDefinition chest) {
        Location location = chest.location();
        // A missing location and a location without a world both count as unplaced, the same test
        // placed() uses.
        if (location == null || location.getWorld() == null) {
            return "-";
        }
        return location.getWorld().getName() + " "
                + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("create", "place", "remove", "list", "info", "mode", "title", "size",
                    "filter", "link", "unlink", "toggle", "shared", "tp");
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // In the second position, filter expects its action word and create takes a new id, so
        // nothing is offered for create. Every other subcommand gets the existing chest ids.
        if (args.length == 2) {
            if (sub.equals("filter")) {
                return List.of("add", "remove");
            }
            return sub.equals("create") ? List.of() : chests.repository().ids();
        }
        // The third position depends on the subcommand; for filter it is the chest id, matching
        // its shifted argument order. The size suggestions are exactly the six valid inventory
        // sizes.
        if (args.length == 3) {
            return switch (sub) {
                case "mode" -> QuestChestMode.ids();
                case "size" -> List.of("9", "18", "27", "36", "45", "54");
                case "filter" -> chests.repository().ids();
                case "link", "unlink" -> quests.catalogue().ids();
                default -> List.of();
            };
        }
        if (args.length == 4 && sub.equals("filter")) {
            // Only item materials are offered, matching the isItem check in filter.
            return Arrays.stream(Material.values()).filter(Material::isItem).map(Enum::name).toList();
        }
        return List.of();
    }
}
