// Stand-in for the Paper API: who runs a command and receives messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(Component message);

    String getName();
}
