// Stand-in for the Paper API: an amount of one material, with optional meta; it saves to YAML as a map.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy to edit and hand back through {@link #setItemMeta}; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /**
     * This stub returns true for every material, air included, while Bukkit returns false when the
     * meta cannot be applied to the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        if (other == null || other.type != type) {
            return false;
        }
        Map<String, Object> mine = serialize();
        Map<String, Object> theirs = other.serialize();
        mine.remove("amount");
        theirs.remove("amount");
        return mine.equals(theirs);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** Type, amount and the meta that is set; names and lore as {@code &}-coded text. */
    public Map<String, Object> serialize() {
        // Flat name, lore, enchants and glint keys with &-coded text are this stub's own layout;
        // Bukkit instead writes the whole meta as one serialized object under a "meta" key.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null) {
            if (meta.displayName() != null) {
                map.put("name", LEGACY.serialize(meta.displayName()));
            }
            if (meta.lore() != null) {
                map.put("lore", meta.lore().stream().map(LEGACY::serialize).toList());
            }
            Map<String, Object> enchants = new LinkedHashMap<>();
            meta.getEnchants().forEach((enchantment, level) -> enchants.put(enchantment.name().toLowerCase(Locale.ROOT), level));
            if (!enchants.isEmpty()) {
                map.put("enchants", enchants);
            }
            if (meta.hasEnchantmentGlintOverride()) {
                map.put("glint", meta.getEnchantmentGlintOverride());
            }
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                ((Number) map.getOrDefault("amount", 1)).intValue());
        ItemMeta meta = stack.getItemMeta();
        if (map.get("name") instanceof String name) {
            meta.displayName(LEGACY.deserialize(name));
        }
        if (map.get("lore") instanceof List<?> lore) {
            meta.lore(lore.stream().map(line -> LEGACY.deserialize(String.valueOf(line))).toList());
        }
        if (map.get("enchants") instanceof Map<?, ?> enchants) {
            enchants.forEach((name, level) -> meta.addEnchant(
                    Enchantment.valueOf(String.valueOf(name).toUpperCase(Locale.ROOT)), ((Number) level).intValue(), true));
        }
        if (map.get("glint") instanceof Boolean glint) {
            meta.setEnchantmentGlintOverride(glint);
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
