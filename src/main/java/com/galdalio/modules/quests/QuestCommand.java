/*
 * Handles the /quest command. run sends the first argument to one handler per subcommand, and
 * complete offers tab completions for the same words. Player subcommands require
 * galdalio.quest.use and a player sender, while admin ones require galdalio.admin.quest. Failures
 * leave through CommandException with a message key. Quest data comes only through the injected
 * QuestService. The optional QuestJournal is looked up from the plugin services on each call, so
 * menu and info use it when it is registered and otherwise fall back to chat output.
 */
package com.galdalio.modules.quests;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.quest.ProgressBar;
import com.galdalio.quest.QuestDefinition;
import com.galdalio.quest.QuestGate;
import com.galdalio.quest.QuestJournal;
import com.galdalio.quest.QuestObjective;
import com.galdalio.quest.QuestProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /quest} player command.
 *
 * <p>A blank {@code /quest} opens the journal when one is available; the named subcommands are
 * the short path for players who already know what they want. Admin subcommands are left out of
 * tab completion for senders without {@code galdalio.admin.quest}.</p>
 */
public final class QuestCommand extends AbstractCommand {

    /**
     * Every player-facing handler checks this first. The admin node below also chooses the usage
     * text and extends tab completion.
     */
    public static final String PERMISSION_USE = "galdalio.quest.use";
    public static final String PERMISSION_ADMIN = "galdalio.admin.quest";

    private final QuestService quests;

    public QuestCommand(GaldaLioPlugin plugin, QuestService quests) {
        super(plugin);
        this.quests = quests;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        // With no arguments there is no args[0] to switch on, so this check must come before the
        // switch. A bare /quest behaves exactly like /quest menu.
        if (args.length == 0) {
            openOrList(sender);
            return;
        }
        // Subcommand names match case-insensitively. An unrecognised word prints the usage list
        // instead of throwing.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "menu" -> openOrList(sender);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "start" -> start(sender, args);
            case "reset" -> reset(sender, args);
            case "complete" -> forceComplete(sender, args);
            default -> plugin.messages().sendList(sender, usageKey(sender), Map.of());
        }
    }

    private String usageKey(CommandSender sender) {
        // Senders with the admin node get the usage variant meant to cover the reset and complete
        // subcommands.
        return sender.hasPermission(PERMISSION_ADMIN) ? "quest.usage-admin" : "quest.usage";
    }

    private void openOrList(CommandSender sender) throws CommandException {
        requirePermission(sender, PERMISSION_USE);
        Player player = requirePlayer(sender);
        // The journal is looked up on each call instead of being held in a field. When none is
        // registered, the chat list is the fallback.
        QuestJournal journal = plugin.services().get(QuestJournal.class).orElse(null);
        if (journal != null) {
            journal.openOverview(player);
        } else {
            list(sender);
        }
    }

    private void list(CommandSender sender) throws CommandException {
        requirePermission(sender, PERMISSION_USE);
        Player player = requirePlayer(sender);

        // Active and startable quests only; completed ones are not listed.
        List<QuestDefinition> active = new ArrayList<>();
        List<QuestDefinition> available = new ArrayList<>();
        // A quest is tested for active first, and canStart is asked only for quests the player is
        // not doing, so no quest lands in both lists.
        for (QuestDefinition definition : quests.allQuests()) {
            if (quests.isActive(player, definition.id())) {
                active.add(definition);
            } else if (quests.canStart(player, definition)) {
                available.add(definition);
            }
        }

        plugin.messages().send(player, "quest.list-header", Map.of(
                "active", Integer.toString(active.size()), "available", Integer.toString(available.size())));

        for (QuestDefinition definition : active) {
            QuestProgress progress = quests.progressOf(player, definition.id());
            // A player with no progress record for an active quest shows 0 done out of the quest's
            // totalRequired.
            int done = progress == null ? 0 : progress.totalDone(definition);
            int total = definition.totalRequired();
            plugin.messages().sendBare(player, "quest.list-active", Map.of(
                    "quest", quests.title(player, definition), "id", definition.id(),
                    "bar", ProgressBar.render(done, total, 10, "&a", "&8", '\u25A0'),
                    "current", Integer.toString(done), "required", Integer.toString(total)));
        }
        for (QuestDefinition definition : available) {
            plugin.messages().sendBare(player, "quest.list-available", Map.of(
                    "quest", quests.title(player, definition), "id", definition.id()));
        }
        // The empty line is sent only after the header. For example, a player with no quests sees
        // 0 active and 0 available, then the empty message.
        if (active.isEmpty() && available.isEmpty()) {
            plugin.messages().sendBare(player, "quest.list-empty", Map.of());
        }
    }

    private void info(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION_USE);
        Player player = requirePlayer(sender);
        // args[1] is the quest id as typed. quests.quest resolves it, and a null result is
        // reported as an unknown quest.
        if (args.length < 2) {
            throw new CommandException("quest.usage-info");
        }
        QuestDefinition definition = quests.quest(args[1]);
        if (definition == null) {
            throw new CommandException("quest.unknown", Map.of("quest", args[1]));
        }

        // When a journal exists it shows this quest, and the chat view below is skipped.
        QuestJournal journal = plugin.services().get(QuestJournal.class).orElse(null);
        if (journal != null) {
            journal.openQuest(player, definition.id());
            return;
        }

        QuestProgress progress = quests.progressOf(player, definition.id());
        plugin.messages().send(player, "quest.info-header", Map.of("quest", quests.title(player, definition)));
        String description = quests.description(player, definition);
        // Blank descriptions are not sent, so no empty line appears under the header.
        if (!description.isBlank()) {
            plugin.messages().sendBare(player, "quest.info-description", Map.of("description", description));
        }
        for (QuestObjective objective : definition.objectives()) {
            // Each objective line uses clamped progress for that objective, or 0 when the player
            // has no progress record for the quest.
            int done = progress == null ? 0 : progress.clamped(objective);
            plugin.messages().sendBare(player, "quest.info-objective", Map.of(
                    "objective", quests.objectiveText(player, definition, objective),
                    "current", Integer.toString(done), "required", Integer.toString(objective.amount()),
                    "bar", ProgressBar.render(done, objective.amount(), 10, "&a", "&8", '\u25A0')));
        }
    }

    private void start(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION_USE);
        Player player = requirePlayer(sender);
        if (args.length < 2) {
            throw new CommandException("quest.usage-start");
        }
        // No check on the id happens here; it is passed to QuestService.start exactly as typed.
        quests.start(player, args[1]);
    }

    private void reset(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION_ADMIN);
        if (args.length < 2) {
            throw new CommandException("quest.usage-reset");
        }
        // Works for offline players as long as the server has them cached.
        OfflinePlayer target = plugin.getServer().getOfflinePlayerIfCached(args[1]);
        if (target == null) {
            throw new CommandException("error.unknown-player", Map.of("player", args[1]));
        }
        // Without a third argument, questId is null and passed on as such. The number returned by
        // reset is shown to the sender as the count.
        String questId = args.length >= 3 ? args[2] : null;
        int removed = quests.reset(target.getUniqueId(), questId);
        // String.valueOf turns a null name from a cached player into text, so building the map
        // does not fail.
        plugin.messages().send(sender, "quest.reset-done",
                Map.of("player", String.valueOf(target.getName()), "count", Integer.toString(removed)));
    }

    private void forceComplete(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION_ADMIN);
        if (args.length < 3) {
            throw new CommandException("quest.usage-complete");
        }
        // Unlike reset, force-completing needs the exact name of a player who is online now.
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            throw new CommandException("error.player-offline", Map.of("player", args[1]));
        }
        // A false result from forceComplete is reported to the sender as an unknown quest id.
        if (!quests.forceComplete(target, args[2])) {
            throw new CommandException("quest.unknown", Map.of("quest", args[2]));
        }
        plugin.messages().send(sender, "quest.force-completed", Map.of("player", target.getName(), "quest", args[2]));
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Checked once per call. The admin subcommand names and the third-argument quest ids are
        // offered only when this is true.
        boolean admin = sender.hasPermission(PERMISSION_ADMIN);
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("menu", "list", "info", "start"));
            if (admin) {
                subs.addAll(List.of("reset", "complete"));
            }
            return subs;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // For the second argument, info completes all quest ids, start completes gated ids and
        // reset and complete complete online player names.
        if (args.length == 2) {
            return switch (sub) {
                case "info" -> quests.catalogue().ids();
                case "start" -> startableIds(sender);
                case "reset", "complete" -> onlinePlayerNames();
                default -> List.of();
            };
        }
        if (args.length == 3 && admin && (sub.equals("reset") || sub.equals("complete"))) {
            return quests.catalogue().ids();
        }
        return List.of();
    }

    /** Ids a player could actually start, for tab-completing {@code /quest start}. */
    private List<String> startableIds(CommandSender sender) {
        // Only a player can be gated, so other senders such as the console get every loaded id.
        if (sender instanceof Player player) {
            List<String> ids = new ArrayList<>();
            for (QuestDefinition definition : quests.allQuests()) {
                // Only an ALLOWED verdict counts. A quest whose gate returns any other verdict for
                // this player is left out of the completions.
                if (quests.gate(player, definition) == QuestGate.Verdict.ALLOWED) {
                    ids.add(definition.id());
                }
            }
            return ids;
        }
        return quests.catalogue().ids();
    }
}
