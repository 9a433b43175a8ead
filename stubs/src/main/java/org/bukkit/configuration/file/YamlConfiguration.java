// Stand-in for the Paper API: a configuration read from and written to a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends ConfigurationSection {

    /** The key and value that mark a map in the file as an item stack. */
    private static final String TYPE_KEY = "==";
    private static final String ITEM_TYPE = "ItemStack";

    private final Options options = new Options();

    public Options options() {
        return options;
    }

    /** An empty configuration when the file is missing or cannot be read; the reason goes to the console. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (IOException | YAMLException e) {
                warn("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (YAMLException e) {
            warn("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }

    private static void warn(String message) {
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().print("[WARNING] " + message);
        }
    }

    /**
     * Comments and the header in the file are dropped here; Paper's loader keeps them by default.
     */
    private void load(Reader reader) {
        if (yaml().load(reader) instanceof Map<?, ?> root) {
            root.forEach((key, value) -> set(String.valueOf(key), fromFile(value)));
        }
    }

    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : options.header) {
            text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!options.header.isEmpty()) {
            text.append('\n');
        }
        Map<?, ?> plain = (Map<?, ?>) toFile(this);
        if (!plain.isEmpty()) {
            text.append(yaml().dump(plain));
        }
        // No parent folders are made here; Paper's save creates them before writing.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    /** Sections become maps, item stacks marked maps, so SnakeYAML writes plain YAML. */
    private static Object toFile(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> map.put(key, toFile(section.get(key))));
            return map;
        }
        if (value instanceof ItemStack stack) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM_TYPE);
            map.putAll(stack.serialize());
            return map;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(entry -> copy.add(toFile(entry)));
            return copy;
        }
        return value;
    }

    /** Maps become sections, except in lists, where they stay maps; marked maps become item stacks. */
    private static Object fromFile(Object value) {
        // Only item stacks are rebuilt from marked maps; Paper rebuilds any registered
        // serializable class marked this way.
        if (value instanceof Map<?, ?> map && ITEM_TYPE.equals(map.get(TYPE_KEY))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            map.forEach((key, field) -> fields.put(String.valueOf(key), field));
            fields.remove(TYPE_KEY);
            return ItemStack.deserialize(fields);
        }
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, child) -> section.set(String.valueOf(key), fromFile(child)));
            return section;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object entry : list) {
                copy.add(entry instanceof Map<?, ?> map && !ITEM_TYPE.equals(map.get(TYPE_KEY)) ? map : fromFile(entry));
            }
            return copy;
        }
        return value;
    }

    /** File options: the header comment written above the YAML. */
    public static final class Options {

        private List<String> header = List.of();

        public Options setHeader(List<String> lines) {
            this.header = List.copyOf(lines);
            return this;
        }
    }
}
