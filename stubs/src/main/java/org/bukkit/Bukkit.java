// Stand-in for the Paper API: static access to the running server.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Host: set at start; a server started again in the same JVM replaces the previous one. */
    public static void setServer(Server running) {
        // Bukkit throws UnsupportedOperationException when a server is already set; this stub
        // replaces it.
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    /** An inventory of {@code size} slots (a multiple of 9, at most 54) with that title. */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 up to 54, not " + size);
        }
        return new Inventory(owner, size, title);
    }
}
