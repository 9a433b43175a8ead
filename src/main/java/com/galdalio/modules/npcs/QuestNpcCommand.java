/*
 * Handles the admin command for authoring quest NPCs. run checks the permission and sends the
 * first argument to a handler. Most handlers resolve the target NPC through require, build an
 * edited copy with QuestNpc's with-editors, pass it to npcs.update and then send a message key
 * with placeholders. Bad input is thrown as a CommandException carrying a message key. complete
 * offers tab suggestions that use the same subcommand names as the dispatch switch.
 */
package com.galdalio.modules.npcs;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.modules.quests.QuestService;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.util.Items;
import com.galdalio.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Quest NPC authoring command.
 *
 * <pre>
 * create                       — create at your location
 * move &lt;id&gt;                    — place it where you stand
 * id &lt;id&gt; &lt;new-id&gt;              — reassign an NPC's id
 * name|description|dialogue &lt;id&gt; &lt;lang&gt; [text...]
 * body &lt;id&gt; &lt;EntityType|NONE&gt;
 * toggle &lt;id&gt;                  — enable/disable without deleting
 * list                         — all NPCs with coordinates
 * info &lt;id&gt;                    — details + linked quests
 * tp &lt;id&gt;                      — teleport you to it
 * remove &lt;id&gt;                  — remove
 * respawn                      — respawn all NPCs
 * cleanup                      — sweep orphaned entities
 * </pre>
 */
public final class QuestNpcCommand extends AbstractCommand {

    /**
     * Checked both in run and in complete, so a sender without it gets no suggestions as well as
     * no access.
     */
    public static final String PERMISSION = "galdalio.admin.npc";

    /** The text fields a {@code <field> <lang> [text...]} command rewrites. */
    private enum TextField { NAME, DESCRIPTION, DIALOGUE }

    private final QuestNpcService npcs;
    private final QuestService quests;

    public QuestNpcCommand(GaldaLioPlugin plugin, QuestNpcService npcs, QuestService quests) {
        super(plugin);
        this.npcs = npcs;
        this.quests = quests;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        // The permission check comes before argument handling, so even the usage list is hidden
        // from senders who lack it.
        requirePermission(sender, PERMISSION);
        if (args.length == 0) {
            plugin.messages().sendList(sender, "npc.usage", Map.of());
            return;
        }

        // The subcommand is lowercased with Locale.ROOT, so "CREATE" and "create" match the same
        // case. An unrecognised subcommand falls through to the same usage list as an empty
        // argument array.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender);
            case "move" -> move(sender, args);
            case "id" -> reassign(sender, args);
            case "name" -> setText(sender, args, TextField.NAME);
            case "description" -> setText(sender, args, TextField.DESCRIPTION);
            case "dialogue" -> setText(sender, args, TextField.DIALOGUE);
            case "body" -> body(sender, args);
            case "toggle" -> toggle(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "tp" -> teleport(sender, args);
            case "remove" -> remove(sender, args);
            case "respawn" -> respawn(sender);
            case "cleanup" -> cleanup(sender);
            default -> plugin.messages().sendList(sender, "npc.usage", Map.of());
        }
    }

    private void create(CommandSender sender) throws CommandException {
        Player player = requirePlayer(sender);
        QuestNpc npc = npcs.create(player.getLocation());
        plugin.messages().send(player, "npc.created", Map.of("id", Integer.toString(npc.id())));
    }

    private void move(CommandSender sender, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        // The NPC is resolved before the move. Because QuestNpc is immutable, update receives a
        // new record that keeps the same id and texts and changes only the location.
        QuestNpc npc = require(args, 1);
        npcs.update(npc.withLocation(player.getLocation()));
        plugin.messages().send(player, "npc.moved", Map.of("id", Integer.toString(npc.id())));
    }

    private void reassign(CommandSender sender, String[] args) throws CommandException {
        QuestNpc npc = require(args, 1);
        if (args.length < 3) {
            throw new CommandException("npc.usage-id");
        }
        int newId = parseInt(args[2]);
        // Zero is accepted and only values below zero are refused; for example "id 5 -1" ends with
        // npc.id-negative before the service is asked.
        if (newId < 0) {
            throw new CommandException("npc.id-negative");
        }
        // A false result from the service is always reported as the new id being taken, and the
        // message shows the requested id.
        if (!npcs.reassign(npc.id(), newId)) {
            throw new CommandException("npc.id-taken", Map.of("id", Integer.toString(newId)));
        }
        plugin.messages().send(sender, "npc.id-changed",
                Map.of("old", Integer.toString(npc.id()), "new", Integer.toString(newId)));
    }

    /** Sets (or, with no text, clears) one language's name/description/dialogue. */
    private void setText(CommandSender sender, String[] args, TextField field) throws CommandException {
        QuestNpc npc = require(args, 1);
        if (args.length < 3) {
            throw new CommandException("npc.usage-text");
        }
        // The language is lowercased and must appear in plugin.languages(). QuestNpc's put also
        // trims and lowercases its key, so entries stay consistent.
        String language = args[2].toLowerCase(Locale.ROOT);
        if (!plugin.languages().contains(language)) {
            throw new CommandException("error.unknown-language",
                    Map.of("language", language, "languages", String.join(", ", plugin.languages())));
        }
        // Everything from the fourth argument on becomes the text. With no text the value is
        // empty, and the with-editors then remove that language's entry instead of storing a
        // blank.
        String value = args.length > 3 ? joinFrom(args, 3) : "";
        // The switch covers every TextField constant, so it needs no default branch. Adding a
        // constant without a case here stops compilation.
        QuestNpc updated = switch (field) {
            case NAME -> npc.withName(language, value);
            case DESCRIPTION -> npc.withDescription(language, value);
            case DIALOGUE -> npc.withDialogue(language, value);
        };
        npcs.update(updated);
        // The confirmation key follows the same blank test that made the editor remove or store
        // the text.
        String key = value.isBlank() ? "npc.text-cleared" : "npc.text-set";
        plugin.messages().send(sender, key, Map.of("id", Integer.toString(npc.id()),
                "field", field.name().toLowerCase(Locale.ROOT), "language", language, "value", value));
    }

    private void body(CommandSender sender, String[] args) throws CommandException {
        QuestNpc npc = require(args, 1);
        if (args.length < 3) {
            throw new CommandException("npc.usage-body");
        }
        // Uppercasing lets "villager" match. NONE is accepted without a lookup; any other name
        // must resolve through Items.entityType. The error message shows the argument exactly as
        // typed.
        String type = args[2].toUpperCase(Locale.ROOT);
        if (!QuestNpc.BODY_NONE.equals(type) && Items.entityType(type) == null) {
            throw new CommandException("npc.unknown-body", Map.of("type", args[2]));
        }
        npcs.update(npc.withBodyType(type));
        plugin.messages().send(sender, "npc.body-set", Map.of("id", Integer.toString(npc.id()), "type", type));
    }

    private void toggle(CommandSender sender, String[] args) throws CommandException {
        QuestNpc npc = require(args, 1);
        // Disabling despawns the NPC's entities at once. Enabling only stores the flag, and
        // nothing is spawned here.
        QuestNpc updated = npc.withEnabled(!npc.enabled());
        npcs.update(updated);
        if (!updated.enabled()) {
            npcs.entities().despawn(npc.id());
        }
        plugin.messages().send(sender,
                updated.enabled() ? "npc.enabled" : "npc.disabled",
                Map.of("id", Integer.toString(npc.id())));
    }

    private void list(CommandSender sender) {
        // The header count and the entries both read repository().all(). Each entry shows the name
        // in the sender's language through plainName, plus the number of linked quests.
        plugin.messages().send(sender, "npc.list-header", Map.of("count", Integer.toString(npcs.repository().all().size())));
        String language = plugin.messages().languageOf(sender);
        for (QuestNpc npc : npcs.repository().all()) {
            plugin.messages().sendBare(sender, "npc.list-entry", Map.of(
                    "id", Integer.toString(npc.id()),
                    "name", npcs.plainName(npc.id(), language),
                    "quests", Integer.toString(quests.questsForNpc(npc.id()).size()),
                    "location", describe(npc)));
        }
    }

    private void info(CommandSender sender, String[] args) throws CommandException {
        QuestNpc npc = require(args, 1);
        String language = plugin.messages().languageOf(sender);
        // This is null when no dialogue is authored in any language, because pick returns null on
        // an empty map. It is then shown as "-"; otherwise it is compacted to 60 characters.
        String dialogue = npc.dialogue(language);
        // The body field shows NONE both for a blank body type and for an explicit NONE. The
        // languages field lists only the languages that have a name, not those with just a
        // description or dialogue.
        plugin.messages().sendList(sender, "npc.info", Map.of(
                "id", Integer.toString(npc.id()),
                "name", npcs.plainName(npc.id(), language),
                "body", npc.hasBody() ? npc.bodyType() : QuestNpc.BODY_NONE,
                "enabled", Boolean.toString(npc.enabled()),
                "location", describe(npc),
                "languages", npc.names().isEmpty() ? "-" : String.join(", ", npc.names().keySet()),
                "dialogue", dialogue == null ? "-" : Text.compact(dialogue, 60),
                "quests", quests.questsForNpc(npc.id()).isEmpty()
                        ? plugin.messages().text(sender, "npc.no-linked-quests")
                        : quests.questsForNpc(npc.id()).stream().map(QuestDefinition::id).reduce((a, b) -> a + ", " + b).orElse("")));
    }

    private void teleport(CommandSender sender, String[] args) throws CommandException {
        Player player = requirePlayer(sender);
        QuestNpc npc = require(args, 1);
        // placed also requires a world, so a location without a world is refused here rather than
        // passed to teleport.
        if (!npc.placed()) {
            throw new CommandException("npc.not-placed", Map.of("id", Integer.toString(npc.id())));
        }
        player.teleport(npc.location());
        plugin.messages().send(player, "npc.teleported", Map.of("id", Integer.toString(npc.id())));
    }

    private void remove(CommandSender sender, String[] args) throws CommandException {
        QuestNpc npc = require(args, 1);
        npcs.remove(npc.id());
        plugin.messages().send(sender, "npc.removed", Map.of("id", Integer.toString(npc.id())));
    }

    private void respawn(CommandSender sender) {
        npcs.respawnAll();
        plugin.messages().send(sender, "npc.respawned", Map.of("count", Integer.toString(npcs.repository().all().size())));
    }

    private void cleanup(CommandSender sender) {
        int removed = npcs.entities().sweepOrphans();
        plugin.messages().send(sender, "npc.cleanup-done", Map.of("count", Integer.toString(removed)));
    }

    // ------------------------------------------------------------------ helpers

    private QuestNpc require(String[] args, int index) throws CommandException {
        // A missing id argument gives the generic id usage message. An id that parses but is not
        // stored echoes the raw argument in npc.unknown.
        if (args.length <= index) {
            throw new CommandException("npc.usage-id-argument");
        }
        int id = parseInt(args[index]);
        QuestNpc npc = npcs.repository().get(id);
        if (npc == null) {
            throw new CommandException("npc.unknown", Map.of("id", args[index]));
        }
        return npc;
    }

    private String describe(QuestNpc npc) {
        Location loc = npc.location();
        // Unplaced NPCs show as "-". Otherwise block coordinates are floored; for example x 10.7,
        // y 64.0, z -3.2 in world "world" gives "world 10, 64, -4".
        if (loc == null || loc.getWorld() == null) {
            return "-";
        }
        return loc.getWorld().getName() + " " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("create", "move", "id", "name", "description", "dialogue", "body",
                    "toggle", "list", "info", "tp", "remove", "respawn", "cleanup");
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The second argument suggests stored NPC ids for every subcommand except the four that
        // take no id, including subcommands the dispatcher does not recognise.
        if (args.length == 2 && !List.of("create", "list", "respawn", "cleanup").contains(sub)) {
            return npcs.repository().ids().stream().map(String::valueOf).toList();
        }
        // Only the text fields and body take a third argument with known values; every other
        // position suggests nothing.
        if (args.length == 3) {
            return switch (sub) {
                case "name", "description", "dialogue" -> plugin.languages();
                case "body" -> bodySuggestions();
                default -> List.of();
            };
        }
        return List.of();
    }

    private List<String> bodySuggestions() {
        // NONE is listed first, followed by a fixed set of common bodies. These are only
        // suggestions: body accepts any type that Items.entityType resolves.
        List<String> suggestions = new ArrayList<>(List.of(QuestNpc.BODY_NONE));
        suggestions.addAll(List.of("VILLAGER", "WANDERING_TRADER", "ARMOR_STAND", "ALLAY", "SNOW_GOLEM", "PIGLIN"));
        return suggestions;
    }
}
