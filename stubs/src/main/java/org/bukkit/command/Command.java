// Stand-in for the Paper API: a command, as handed to its executor.
package org.bukkit.command;

/**
 * Holds nothing here; Bukkit's Command carries a name, aliases, permission and usage.
 */
public abstract class Command {
}
