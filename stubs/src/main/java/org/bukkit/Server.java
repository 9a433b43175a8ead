// Stand-in for the Paper API: the running server - worlds, players, entities, commands, permissions,
// events and the scheduler. Members marked "host" are called by the stand-in server, not by plug-ins.
package org.bukkit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final Consumer<String> output;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Everyone who ever joined on this data folder, by lower-case name; the offline ones too. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Names of everyone who ever joined, one a line, so that a later run knows them as Paper's cache does. */
    private Path knownPlayersFile;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /** Labels and aliases, lower case. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Permission node to its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(Consumer<String> output) {
        this.output = output;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** A player who ever joined on this data folder, online or not; null for anyone else. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    /** Runs a command line (without the slash) as the sender; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + commandLine.strip()));
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception in /" + commandLine.strip(), e);
            sender.sendMessage(Component.text("An internal error occurred while running /" + words[0] + "."));
            return false;
        }
    }

    // ---- host ----

    /** Host: one line of console output. */
    public void print(String line) {
        output.accept(line);
    }

    /** Host: the world of that name, made when it does not exist yet. */
    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, key -> new World(this, key));
    }

    /** Host: the player of that name, made (and written to the known players' file) on first join. */
    public Player knownPlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> {
            try {
                Files.createDirectories(knownPlayersFile.getParent());
                Files.writeString(knownPlayersFile, name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new Player(name);
        });
    }

    /** Host: knows the players of earlier runs from that file, offline, and adds each new one to it. */
    public void keepKnownPlayersIn(Path file) {
        knownPlayersFile = file;
        try {
            if (Files.exists(file)) {
                Files.readAllLines(file).forEach(name -> players.put(name.toLowerCase(Locale.ROOT), new Player(name)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: adds an entity to the world it stands in. */
    public void addEntity(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    /** Host: every live entity, players included. */
    public Collection<Entity> entities() {
        entities.values().removeIf(entity -> !entity.isValid());
        return List.copyOf(entities.values());
    }

    /** Host: makes the command answer to a label (its name or an alias). */
    public void registerCommand(String label, PluginCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host: the suggestions for a partly typed command line (the last word may be empty). */
    public List<String> tabComplete(CommandSender sender, String typed) {
        String[] words = typed.stripLeading().split(" ", -1);
        if (words.length == 1) {
            List<String> labels = new ArrayList<>(commands.keySet());
            labels.removeIf(label -> !label.startsWith(words[0].toLowerCase(Locale.ROOT)));
            return labels;
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host: a permission node declared in plugin.yml, with its default. */
    public void declarePermission(String node, String defaultValue) {
        permissionDefaults.put(node, defaultValue.toLowerCase(Locale.ROOT));
    }

    /** Whether a player without an explicit setting holds the node; undeclared nodes go to operators. */
    public boolean permissionDefault(String node, boolean op) {
        // Bukkit also reads notop and other spellings as not op; here anything but the values
        // listed falls to the op default.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }
}
