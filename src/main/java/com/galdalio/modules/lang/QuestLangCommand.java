/*
 * Handles /questlang for players holding the permission: no argument reports the current choice,
 * reset or auto clears it, and a loaded language name stores it. Each change is saved through
 * PlayerQuestLanguages before the onChange callback runs, so whatever it refreshes sees the new
 * choice. Tab completion offers the language names plus reset, for the first argument only.
 */
package com.galdalio.modules.lang;

import com.galdalio.GaldaLioPlugin;
import com.galdalio.command.AbstractCommand;
import com.galdalio.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /questlang [<language>|reset]} - choose the language quest text is shown in.
 *
 * <p>Per player and independent of the server-wide language.</p>
 */
public final class QuestLangCommand extends AbstractCommand {

    public static final String PERMISSION = "galdalio.lang.use";

    private final PlayerQuestLanguages languages;
    private final Runnable onChange;

    public QuestLangCommand(GaldaLioPlugin plugin, PlayerQuestLanguages languages, Runnable onChange) {
        super(plugin);
        this.languages = languages;
        this.onChange = onChange;
    }

    @Override
    protected void run(CommandSender sender, String label, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION);
        Player player = requirePlayer(sender);

        if (args.length == 0) {
            String current = languages.get(player.getUniqueId());
            plugin.messages().send(player,
                current == null ? "lang.current-default" : "lang.current",
                Map.of("language", current == null ? plugin.messages().languageOf(player) : current,
                    "languages", String.join(", ", plugin.languages())));
            return;
        }

        // Normalised the same way PlayerQuestLanguages stores names, so "FR" becomes "fr"; only
        // the first argument is read.
        String requested = args[0].trim().toLowerCase(Locale.ROOT);

        if (requested.equals("reset") || requested.equals("auto")) {
            languages.set(player.getUniqueId(), null);
            onChange.run();
            plugin.messages().send(player, "lang.reset",
                Map.of("language", plugin.messages().languageOf(player)));
            return;
        }

        // Names outside plugin.languages() are rejected before anything is saved, and the error
        // lists the valid ones.
        if (!plugin.languages().contains(requested)) {
            throw new CommandException("error.unknown-language",
                Map.of("language", requested, "languages", String.join(", ", plugin.languages())));
        }

        // set writes the file before onChange runs.
        languages.set(player.getUniqueId(), requested);
        onChange.run();
        plugin.messages().send(player, "lang.set", Map.of("language", requested));
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            List<String> options = new ArrayList<>(plugin.languages());
            // run also accepts "auto", but only "reset" is offered here.
            options.add("reset");
            return options;
        }
        return List.of();
    }
}
