/*
 * Handles the player command for rotating objectives and hands every action to the dynamic quest
 * service. The reset branch is checked before the use permission and the player requirement, so a
 * console sender with the admin permission can run it; the list and claim branches need an in-game
 * player. Failures are raised as command exceptions that carry a message key, and tab completion
 * offers only the subcommands the sender's permissions allow.
 */
package com.galdalio.modules.dynamic;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.quest.ProgressBar;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player view of rotating objectives:
 *
 * <pre>
 *   /dailyquests              - every rotating objective with its countdown
 *   /dailyquests claim        - claim every objective that has finished
 *   /dailyquests claim &lt;id&gt;  - claim one by template id
 *   /dailyquests reset &lt;player&gt;   - admin: re-roll a player's objectives
 * </pre>
 */
public final class DynamicQuestCommand extends AbstractCommand {
    public static final String PERMISSION_USE = "galdalio.dynamic.use";
    public static final String PERMISSION_ADMIN = "galdalio.admin.dynamic";

    /**
     * Formats reset times in the server's default zone, the same zone the service uses when it
     * computes them.
     */
    private static final DateTimeFormatter RESET_FORMAT = DateTimeFormatter.ofPattern("dd MMM HH:mm")
            .withZone(ZoneId.systemDefault());

    private final DynamicQuestService dynamic;

    public DynamicQuestCommand(GaldaLioPlugin plugin, DynamicQuestService dynamic) {
        super(plugin);
        this.dynamic = dynamic;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        // Matching ignores case, so both "RESET" and "reset" reach the admin branch.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reset")) {
            reset(sender, args);
            return;
        }
        requirePermission(sender, PERMISSION_USE);
        Player player = requirePlayer(sender);

        if (args.length >= 1 && args[0].equalsIgnoreCase("claim")) {
            claim(player, args);
            return;
        }
        list(player);
    }

    private void list(Player player) {
        // Fetching assignments also creates missing ones and restarts expired ones, so the
        // countdown shown belongs to the current window.
        List<DynamicQuestAssignment> assignments = dynamic.assignments(player);
        plugin.messages().send(player, "dynamic.list-header",
                Map.of("count", Integer.toString(assignments.size())));

        if (assignments.isEmpty()) {
            plugin.messages().sendBare(player, "dynamic.list-empty", Map.of());
            return;
        }

        for (DynamicQuestAssignment assignment : assignments) {
            DynamicQuestTemplate template = dynamic.template(assignment.templateId());
            // Skips any assignment whose template lookup fails; the header count above still
            // includes it.
            if (template == null) {
                continue;
            }
            // Claimed is tested first, so a claimed objective shows as claimed even though it is
            // also completed.
            String key = assignment.claimed() ? "dynamic.list-claimed"
                    : assignment.completed() ? "dynamic.list-ready"
                    : "dynamic.list-active";
            plugin.messages().sendBare(player, key, Map.of(
                    "quest", dynamic.displayName(player, template.id()),
                    "id", template.id(),
                    "bucket", dynamic.bucketLabel(player, template.bucket()),
                    "description", dynamic.describe(player, template),
                    "current", Integer.toString(assignment.clampedProgress()),
                    "required", Integer.toString(assignment.target()),
                    "bar", ProgressBar.render(assignment.clampedProgress(), assignment.target(), 10, "&a", "&8", '\u25A0'),
                    "reset", RESET_FORMAT.format(Instant.ofEpochMilli(assignment.resetAt()))));
        }
    }

    private void claim(Player player, String[] args) throws CommandException {
        // With an id, only that template is tried; a false return (unknown id, not finished, or
        // already claimed) becomes the nothing-to-claim error.
        if (args.length >= 2) {
            if (!dynamic.claim(player, args[1])) {
                throw new CommandException("dynamic.nothing-to-claim");
            }
            return;
        }
        // The ready list is a snapshot taken once; each claim call fetches assignments again and
        // grants that objective's reward, and its boolean result is ignored here.
        List<DynamicQuestAssignment> ready = dynamic.claimable(player);
        if (ready.isEmpty()) {
            throw new CommandException("dynamic.nothing-to-claim");
        }
        for (DynamicQuestAssignment assignment : ready) {
            dynamic.claim(player, assignment.templateId());
        }
    }

    private void reset(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION_ADMIN);
        if (args.length < 2) {
            throw new CommandException("dynamic.usage-reset");
        }
        // Resolves the name from the server's cached profiles; a null result is reported as an
        // unknown player.
        OfflinePlayer target = plugin.getServer().getOfflinePlayerIfCached(args[1]);
        if (target == null) {
            throw new CommandException("error.unknown-player", Map.of("player", args[1]));
        }
        // Only the UUID is needed, so the target may be offline.
        dynamic.reset(target.getUniqueId());
        // String.valueOf turns a null name into the text "null" instead of failing.
        plugin.messages().send(sender, "dynamic.reset-done", Map.of("player", String.valueOf(target.getName())));
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission(PERMISSION_USE)) {
                subs.add("claim");
            }
            if (sender.hasPermission(PERMISSION_ADMIN)) {
                subs.add("reset");
            }
            return subs;
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Second-argument completion suggests every catalogue id for claim and online player
            // names for reset, each only with the matching permission.
            if (sub.equals("claim") && sender.hasPermission(PERMISSION_USE)) {
                return dynamic.templateIds();
            }
            if (sub.equals("reset") && sender.hasPermission(PERMISSION_ADMIN)) {
                return onlinePlayerNames();
            }
        }
        return List.of();
    }
}
