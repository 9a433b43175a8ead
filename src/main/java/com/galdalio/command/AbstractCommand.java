package com.galdalio.command;

import com.galdalio.GaldaLioPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Base of every GaldaLio command: wires the {@code plugin.yml} command, turns a
 * {@link CommandException} into the sender's message and narrows suggestions to what was typed.
 */
public abstract class AbstractCommand implements CommandExecutor, TabCompleter {

    protected final GaldaLioPlugin plugin;

    protected AbstractCommand(GaldaLioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Hooks this command up as executor and tab completer of the named {@code plugin.yml} command. */
    public void register(String name) {
        PluginCommand cmd = plugin.getCommand(name);
        if (cmd == null) {
            throw new IllegalStateException("Command '" + name + "' is not declared in plugin.yml");
        }
        cmd.setExecutor(this);
        cmd.setTabCompleter(this);
    }

    protected abstract void run(CommandSender sender, String label, String[] args) throws CommandException;

    /** Candidates for the last argument; narrowing to the typed prefix happens here, not in subclasses. */
    protected abstract List<String> complete(CommandSender sender, String[] args);

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            run(sender, label, args);
        } catch (CommandException e) {
            plugin.messages().send(sender, e.messageKey(), e.placeholders());
        }
        // Usage is always answered through messages, so the server's own usage line never shows.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> candidates = complete(sender, args);
        if (candidates == null || args.length == 0) {
            return candidates == null ? List.of() : candidates;
        }
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(typed))
                .toList();
    }

    protected void requirePermission(CommandSender sender, String permission) throws CommandException {
        if (!sender.hasPermission(permission)) {
            throw new CommandException("error.no-permission");
        }
    }

    protected Player requirePlayer(CommandSender sender) throws CommandException {
        if (sender instanceof Player player) {
            return player;
        }
        throw new CommandException("error.players-only");
    }

    /** The arguments from index {@code from} on, joined by single spaces; empty when there are none. */
    protected String joinFrom(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length));
    }

    protected int parseInt(String raw) throws CommandException {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            throw new CommandException("error.invalid-number", Map.of("number", raw));
        }
    }

    protected List<String> onlinePlayerNames() {
        return plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList();
    }
}
