// Stand-in server: loads the plug-in from plugin.yml as Paper does and runs console lines against it.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Start from a shell with {@code mvn -B -q compile exec:java} (lines on standard input, an optional
 * data folder as the argument), or in-process with {@link #start(Path, PrintStream)} and {@link #line(String)}.
 */
public final class StandInServer {

    private final PrintStream out;
    private final StringBuilder captured = new StringBuilder();
    private final Server server;
    private final Console console;
    private JavaPlugin plugin;
    private boolean running = true;

    private StandInServer(PrintStream out) {
        this.out = out;
        this.server = new Server(this::print);
        Bukkit.setServer(server);
        this.console = new Console(server);
        World world = server.createWorld("world");
        console.loadSpawnChunks(world);
    }

    /** Boots a server with the plug-in enabled; a null folder means run/plugins/&lt;name&gt;. */
    public static StandInServer start(Path dataFolder, PrintStream out) {
        StandInServer standIn = new StandInServer(out);
        standIn.load(dataFolder);
        return standIn;
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = start(args.length > 0 ? Path.of(args[0]) : null, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String input = in.readLine(); input != null && standIn.running; input = in.readLine()) {
            standIn.line(input);
        }
        standIn.stop();
    }

    /** Runs one console line, then one tick; returns what it printed (the echoed line left out). */
    public String line(String input) {
        captured.setLength(0);
        out.println("> " + input);
        if (!running) {
            print("! the server has stopped");
        } else if (input.strip().equals("stop")) {
            stop();
        } else {
            try {
                int ticks = console.run(input);
                for (int tick = 0; tick < ticks && running; tick++) {
                    server.getScheduler().tick();
                    console.afterTick();
                }
            } catch (RuntimeException e) {
                print("! " + (e instanceof IllegalArgumentException ? e.getMessage() : e));
            }
        }
        return captured.toString();
    }

    /** Disables the plug-in (which saves its data) once; later lines are refused. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (plugin != null) {
            server.getOnlinePlayers().forEach(player -> console.run("quit " + player.getName()));
            disable();
        }
        print("* stopped");
    }

    private void load(Path dataFolder) {
        Map<String, Object> yml;
        try (InputStream description = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (description == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            yml = new Yaml().load(new InputStreamReader(description, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = String.valueOf(yml.get("name"));
        File folder = (dataFolder == null ? Path.of("run", "plugins", name) : dataFolder).toFile();
        server.keepKnownPlayersIn(folder.toPath().resolve("standin-known-players.txt"));
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + yml.get("main"), e);
        }
        plugin.init(server, new PluginMeta(name, String.valueOf(yml.get("version"))), folder, logger(name));
        section(yml, "permissions").forEach((node, settings) -> {
            Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
            server.declarePermission(node, value == null ? "op" : String.valueOf(value));
        });
        section(yml, "commands").forEach((label, settings) -> {
            Map<?, ?> entry = settings instanceof Map<?, ?> map ? map : Map.of();
            PluginCommand command = new PluginCommand(plugin, (String) entry.get("permission"), (String) entry.get("usage"));
            server.registerCommand(label, command);
            Object aliases = entry.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                server.registerCommand(String.valueOf(alias), command);
            }
        });
        print("* loading " + name + " " + plugin.getPluginMeta().getVersion() + " from " + folder);
        try {
            // Only onEnable is called after init, and onLoad never runs, unlike Paper, which calls
            // onLoad on a plug-in before enabling it.
            plugin.onEnable();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error enabling " + name, e);
            disable();
            plugin = null;
        }
    }

    private void disable() {
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object parent, String key) {
        return parent instanceof Map<?, ?> map && map.get(key) instanceof Map<?, ?> child ? (Map<String, Object>) child : Map.of();
    }

    /** The plug-in's log goes to the console as [LEVEL] lines, with the stack trace of a thrown error. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + name + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
                out.flush();
            }
        });
        return logger;
    }

    private void print(String line) {
        out.println(line);
        captured.append(line).append('\n');
    }
}
