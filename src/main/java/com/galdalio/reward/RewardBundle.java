/*
 * Holds the items, XP, levels, console commands and messages that one reward hands out. read picks
 * the structured section form or the legacy list form, and drops entries it cannot resolve. grant
 * delivers everything in a fixed order: items, raw XP, levels, commands, then messages. preview
 * lists the same rewards as display lines.
 */
package com.galdalio.reward;

import com.galdalio.util.Items;
import com.galdalio.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A parsed, immutable set of rewards: item stacks, XP, level XP, command
 * rewards, and extra messages. Built from config via {@link #read}, then
 * granted to players by {@link #grant}.
 */
public record RewardBundle(List<ItemSpec> items, int xp, int levels,
                           List<String> commands, List<String> messages) {

    /**
     * This shared instance is returned for a null parent, a missing or wrongly typed key, and a
     * legacy list that yields nothing.
     */
    public static final RewardBundle EMPTY = new RewardBundle(List.of(), 0, 0, List.of(), List.of());

    /**
     * Lists become immutable copies, and negative XP or levels are clamped to 0.
     */
    public RewardBundle {
        items = items == null ? List.of() : List.copyOf(items);
        commands = commands == null ? List.of() : List.copyOf(commands);
        messages = messages == null ? List.of() : List.copyOf(messages);
        xp = Math.max(0, xp);
        levels = Math.max(0, levels);
    }

    /**
     * Read a bundle from a config section. Accepts the structured form
     * ({@code items}, {@code xp}, {@code levels}, {@code commands}, {@code messages})
     * or the legacy flat list, which is decoded as command rewards and
     * {@code material}/{@code amount} item rewards.
     */
    public static RewardBundle read(ConfigurationSection parent, String key) {
        if (parent == null) {
            return EMPTY;
        }
        // A section is checked before a list, and any other value type yields EMPTY.
        if (parent.isConfigurationSection(key)) {
            return parseSection(parent.getConfigurationSection(key));
        }
        if (parent.isList(key)) {
            return parseLegacyList(parent.getMapList(key));
        }
        return EMPTY;
    }

    private static RewardBundle parseSection(ConfigurationSection section) {
        if (section == null) {
            return EMPTY;
        }
        List<ItemSpec> items = new ArrayList<>();
        // Entries can mix maps and bare material strings; other types and unresolved materials are
        // skipped.
        for (Object entry : section.getList("items", List.of())) {
            ItemSpec spec = entry instanceof Map<?, ?> map
                    ? ItemSpec.parse(map)
                    : entry instanceof String scalar ? ItemSpec.parse(scalar) : null;
            if (spec != null) {
                items.add(spec);
            }
        }
        return new RewardBundle(items,
                section.getInt("xp", 0),
                section.getInt("levels", 0),
                section.getStringList("commands"),
                section.getStringList("messages"));
    }

    private static RewardBundle parseLegacyList(List<Map<?, ?>> entries) {
        List<ItemSpec> items = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        for (Map<?, ?> entry : entries) {
            // A single legacy entry can contribute both a command and an item.
            Object command = entry.get("command");
            if (command != null && !String.valueOf(command).isBlank()) {
                commands.add(String.valueOf(command));
            }
            // Here "material" wins over "type", the reverse of ItemSpec.parse(Map).
            Object materialName = entry.get("material") == null ? entry.get("type") : entry.get("material");
            Material material = Items.material(materialName == null ? null : String.valueOf(materialName), null);
            if (material != null && !material.isAir()) {
                // Only a numeric amount counts, so text falls back to 1. The ItemSpec constructor
                // raises values below 1 to 1.
                int amount = entry.get("amount") instanceof Number number ? number.intValue() : 1;
                items.add(new ItemSpec(material, amount, amount, null, List.of(), Map.of(), false));
            }
        }
        // The legacy form carries no XP or messages, so items and commands alone decide emptiness.
        if (items.isEmpty() && commands.isEmpty()) {
            return EMPTY;
        }
        return new RewardBundle(items, 0, 0, commands, List.of());
    }

    public boolean isEmpty() {
        return items.isEmpty() && xp == 0 && levels == 0 && commands.isEmpty() && messages.isEmpty();
    }

    /** Grant everything to a player. Items that don't fit drop at their feet. */
    public void grant(Player player, Map<String, String> placeholders) {
        // Tokens are built once per grant, and the player's name overrides any caller-supplied
        // "player" token.
        Map<String, String> tokens = withPlayer(placeholders, player.getName());
        for (ItemSpec spec : items) {
            // create() runs on every grant, so ranged amounts are rolled again each time.
            ItemStack stack = spec.create();
            // addItem returns the leftovers that did not fit, and each is dropped at the player's
            // location.
            player.getInventory().addItem(stack).values()
                    .forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
        }
        if (xp > 0) {
            // giveExp adds raw experience points, while giveExpLevels adds whole levels.
            player.giveExp(xp);
        }
        if (levels > 0) {
            player.giveExpLevels(levels);
        }
        for (String command : commands) {
            if (command == null || command.isBlank()) {
                continue;
            }
            // The command is trimmed, its tokens filled in, and any literal %player% replaced. It
            // then runs as the console.
            String resolved = Text.replace(command.trim(), tokens).replace("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }
        for (String message : messages) {
            player.sendMessage(Text.component(Text.replace(message, tokens)));
        }
    }

    /**
     * Human preview lines. Each command renders as the given command label
     * rather than its contents.
     */
    public List<String> preview(String commandLabel, String xpLabel) {
        // Lines follow grant order, but messages are omitted.
        List<String> lines = new ArrayList<>();
        for (ItemSpec spec : items) {
            lines.add(spec.describe());
        }
        if (xp > 0) {
            lines.add(Text.replace(xpLabel, Map.of("amount", Integer.toString(xp))));
        }
        if (levels > 0) {
            // Levels reuse the XP label with an "L" suffix, so 5 levels render with amount "5L".
            lines.add(Text.replace(xpLabel, Map.of("amount", levels + "L")));
        }
        // One label is added per command, including blank ones that grant skips.
        for (int index = 0; index < commands.size(); index++) {
            lines.add(commandLabel);
        }
        return lines;
    }

    /**
     * Tokens are copied into a new map so that the caller's placeholder map is never modified.
     */
    private static Map<String, String> withPlayer(Map<String, String> placeholders, String playerName) {
        Map<String, String> tokens = new LinkedHashMap<>();
        if (placeholders != null) {
            tokens.putAll(placeholders);
        }
        tokens.put("player", playerName);
        return tokens;
    }
}
