// Stand-in for the Paper API: a command a plug-in declares in plugin.yml.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Host: built from the plugin.yml entry; permission and usage may be null. */
    public PluginCommand(Plugin plugin, String permission, String usage) {
        this.plugin = plugin;
        this.permission = permission;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Host: checks the declared permission, runs the executor and shows the usage when it returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("You do not have permission to use /" + label + "."));
            return true;
        }
        // Bukkit falls back to the plug-in's own onCommand here; this stub only sends a notice.
        if (executor == null) {
            sender.sendMessage(Component.text("/" + label + " is not available."));
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
        return handled;
    }

    /** Host: the completer's suggestions; without a completer, or when it answers null, online player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Unlike Bukkit, the executor is not asked when it is a TabCompleter.
        List<String> suggestions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (suggestions != null) {
            return suggestions;
        }
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getServer().getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }
}
