/*
 * Handles the admin command: after one permission check, the first argument picks a status report
 * or a full reload, and a missing or unknown argument gets the usage lines. Status lists every
 * registered module as on or off, then adds quest, zone and language counts only when a
 * QuestService is registered. Tab completion offers the two subcommands only to permitted senders,
 * and only for the first argument.
 */
package com.galdalio;

import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;
import com.galdalio.modules.quests.QuestService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * The single /galdalio command: status and reload only.
 */
public final class GaldaLioCommand extends AbstractCommand {

    public static final String PERMISSION = "galdalio.admin";

    public GaldaLioCommand(GaldaLioPlugin plugin) {
        super(plugin);
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args)
            throws CommandException {
        // Checked before any argument is read, so the usage text and both subcommands all sit
        // behind the same permission.
        requirePermission(sender, PERMISSION);
        if (args.length == 0) {
            plugin.messages().sendList(sender, "core.usage", Map.of());
            return;
        }
        // The root locale makes "STATUS" or "Reload" match regardless of the server's default
        // locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "reload" -> {
                plugin.reloadEverything();
                plugin.messages().send(sender, "core.reloaded");
            }
            default -> plugin.messages().sendList(sender, "core.usage", Map.of());
        }
    }

    private void status(CommandSender sender) {
        plugin.messages().send(sender, "core.status-header",
                Map.of("version", plugin.getPluginMeta().getVersion()));
        for (String id : plugin.modules().registeredIds()) {
            plugin.messages().sendBare(sender,
                    plugin.modules().isActive(id)
                            ? "core.status-module-on"
                            : "core.status-module-off",
                    Map.of("module", id));
        }
        // When no QuestService is registered, the counts line is left out and no error is shown.
        plugin.services().get(QuestService.class).ifPresent(quests ->
                plugin.messages().sendBare(sender, "core.status-counts", Map.of(
                        "quests", Integer.toString(quests.allQuests().size()),
                        "zones", Integer.toString(quests.zones().all().size()),
                        "languages", String.join(", ", plugin.languages()))));
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("status", "reload");
        }
        return List.of();
    }
}
