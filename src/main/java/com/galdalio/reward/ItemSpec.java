/*
 * Describes one item reward and turns it into stacks. Configuration data arrives either as a
 * structured map or as a bare material name. Each parse returns null for an unknown or air
 * material, so callers can skip that entry. The compact constructor normalizes every spec.
 * create() then rolls an amount inside the range, caps it at the material's stack size and applies
 * the name, lore, enchantments and glint to the item meta.
 */
package com.galdalio.reward;

import com.galdalio.util.Items;
import com.galdalio.util.Text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An item reward definition: material, amount range, and optional display name,
 * lore, and enchantments. {@link #create()} builds a fresh {@link ItemStack}
 * each time, so one spec can be handed out repeatedly without sharing meta.
 */
public record ItemSpec(Material material, int minAmount, int maxAmount, String displayName,
                       List<String> lore, Map<String, Integer> enchants, boolean glow) {

    /**
     * Normalizes every spec: a null material becomes STONE, and min is raised to at least 1. Max
     * is raised to at least min, so min 0 and max -3 become 1..1. Null lore or enchants become
     * empty, immutable copies.
     */
    public ItemSpec {
        material = material == null ? Material.STONE : material;
        minAmount = Math.max(1, minAmount);
        maxAmount = Math.max(minAmount, maxAmount);
        lore = lore == null ? List.of() : List.copyOf(lore);
        enchants = enchants == null ? Map.of() : Map.copyOf(enchants);
    }

    /** Parse a structured item map (type + amount (+ min/max) + name + lore + enchants + glow). */
    public static ItemSpec parse(Map<?, ?> raw) {
        if (raw == null) {
            return null;
        }
        // "type" wins over "material", and non-string values are stringified.
        String typeValue = string(raw, "type", string(raw, "material", null));
        Material material = Items.material(typeValue, null);
        if (material == null || material.isAir()) {
            return null;
        }
        // Min comes from "min", else "amount", else 1. Max comes from "max", else "amount", else
        // min. So {amount: 3} gives 3..3, {min: 4} gives 4..4, and {amount: 3, max: 6} gives 3..6.
        int min = number(raw, "min", number(raw, "amount", 1));
        int max = number(raw, "max", number(raw, "amount", min));
        Map<String, Integer> enchants = new LinkedHashMap<>();
        // Only numeric levels are kept, so a level written as text is silently dropped. Keys are
        // lowercased for the registry lookup.
        if (raw.get("enchants") instanceof Map<?, ?> enchantMap) {
            enchantMap.forEach((key, value) -> {
                if (value instanceof Number level) {
                    enchants.put(String.valueOf(key).toLowerCase(Locale.ROOT), level.intValue());
                }
            });
        }
        List<String> lore = raw.get("lore") instanceof List<?> lines
                ? lines.stream().map(String::valueOf).toList()
                : List.of();
        // Only a real Boolean true enables glow; the string "true" does not.
        boolean glow = raw.get("glow") instanceof Boolean flag && flag;
        return new ItemSpec(material, min, max, string(raw, "name", null), lore, enchants, glow);
    }

    /** Parse a bare material-name scalar (e.g. "DIAMOND") as an amount-1 spec. */
    public static ItemSpec parse(String materialName) {
        // Items.material tries the name as given, then uppercased with dashes turned into
        // underscores.
        Material material = Items.material(materialName, null);
        return material == null || material.isAir()
                ? null
                : new ItemSpec(material, 1, 1, null, List.of(), Map.of(), false);
    }

    public ItemStack create() {
        // The bound of nextInt is exclusive, hence the +1. For example, 2..5 can yield 2, 3, 4 or
        // 5.
        int amount = minAmount == maxAmount
                ? minAmount
                : ThreadLocalRandom.current().nextInt(minAmount, maxAmount + 1);
        // A roll above the material's stack size is cut down to it. For example, 40 becomes 16 for
        // a material that stacks to 16.
        amount = Math.max(1, Math.min(material.getMaxStackSize(), amount));
        ItemStack stack = new ItemStack(material, amount);
        ItemMeta meta = stack.getItemMeta();
        // Some materials have no meta, and those stacks are returned bare.
        if (meta != null) {
            if (displayName != null && !displayName.isBlank()) {
                // Italic is turned off because custom names and lore otherwise render italic.
                meta.displayName(Text.component(displayName).decoration(TextDecoration.ITALIC, false));
            }
            if (!lore.isEmpty()) {
                meta.lore(lore.stream()
                        .map(line -> Text.component(line).decoration(TextDecoration.ITALIC, false))
                        .toList());
            }
            // Unknown enchantment keys and levels below 1 are skipped. The true flag lets levels
            // exceed the vanilla maximum.
            for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
                Enchantment enchantment = Items.enchantment(entry.getKey());
                if (enchantment != null && entry.getValue() != null && entry.getValue() > 0) {
                    meta.addEnchant(enchantment, entry.getValue(), true);
                }
            }
            if (glow) {
                meta.setEnchantmentGlintOverride(true);
            }
            // getItemMeta hands back a copy, so changes only stick once it is written back.
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Short human-readable description: amount (or range), "x ", then the name. */
    public String describe() {
        // For example, a 2..5 diamond spec without a name yields "2-5x " followed by the humanized
        // material name.
        String amount = minAmount == maxAmount ? Integer.toString(minAmount) : minAmount + "-" + maxAmount;
        String name = displayName != null && !displayName.isBlank()
                ? Text.stripColors(displayName)
                : Text.humanize(material.name());
        return amount + "x " + name;
    }

    private static String string(Map<?, ?> raw, String key, String fallback) {
        Object value = raw.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Numbers are truncated, so 2.7 becomes 2. Text is trimmed and parsed, so " 3 " becomes 3.
     * Missing or unparseable values give the fallback.
     */
    private static int number(Map<?, ?> raw, String key, int fallback) {
        Object value = raw.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
