package com.galdalio.util;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Utility helpers for building and resolving Minecraft items; lookups go through
 * the registry system to support vanilla and custom namespaces.
 */
public final class Items {

    /** Private constructor to prevent instantiation. */
    private Items() {
    }

    /**
     * Resolve a material by configured name, leniently (any case, dashes or
     * underscores), returning a fallback when it is missing or unknown.
     *
     * @param name     the configured material name
     * @param fallback the value to use when resolution fails
     *
     * @return the resolved material, or the fallback
     */
    public static Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        // The name is tried as given first, so namespaced names work before the uppercase retry.
        Material matched = Material.matchMaterial(name.trim());
        if (matched == null) {
            // The retry maps "diamond-sword" to "DIAMOND_SWORD" for dash-separated names.
            matched = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        }
        return matched == null ? fallback : matched;
    }

    /**
     * Resolve an entity type by name (optionally namespaced).
     *
     * @param name the configured entity type name
     *
     * @return the resolved entity type, or null when unknown
     */
    public static EntityType entityType(String name) {
        final NamespacedKey key = key(name);
        // The entity lookup returns null for both blank and unknown names, so callers must check
        // the result.
        return key == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.ENTITY_TYPE).get(key);
    }

    /**
     * Resolve a sound event by name (optionally namespaced).
     *
     * @param name the configured sound name
     *
     * @return the resolved sound, or null when unknown
     */
    public static Sound sound(String name) {
        final NamespacedKey key = key(name);
        return key == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT).get(key);
    }

    /**
     * Resolve an enchantment by name (optionally namespaced).
     *
     * @param name the configured enchantment name
     *
     * @return the resolved enchantment, or null when unknown
     */
    public static Enchantment enchantment(String name) {
        final NamespacedKey key = key(name);
        return key == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(key);
    }

    /**
     * Turn a configured registry name into a namespaced key, defaulting to the
     * {@code minecraft} namespace when none is given.
     *
     * @param name the configured key (lenient case, optional namespace)
     *
     * @return the namespaced key, or null when blank or malformed
     */
    private static NamespacedKey key(String name) {
        // Blank input returns null so every registry lookup can treat it as unknown.
        if (name == null || name.isBlank()) {
            return null;
        }
        // Keys must be lowercase with underscores, so "Sharpness" and "fire-aspect" become
        // "sharpness" and "fire_aspect".
        final String cleaned = name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // fromString returns null for malformed input, namespaced or bare; bare names get the
        // minecraft namespace.
        return NamespacedKey.fromString(cleaned);
    }

    /**
     * Build an item stack with a display name and lore, with italics turned off.
     *
     * @param material the material to use
     * @param name     the display name (nullable)
     * @param lore     the lore lines (nullable)
     *
     * @return the configured item stack
     */
    public static ItemStack of(Material material, String name, List<String> lore) {
        // A null material falls back to STONE, matching ItemSpec, so a stack is always built.
        final ItemStack stack = new ItemStack(material == null ? Material.STONE : material);
        final ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Unlike ItemSpec, a blank name is still applied here; only null is skipped.
            if (name != null) {
                meta.displayName(Text.component(name).decoration(TextDecoration.ITALIC, false));
            }
            if (lore != null && !lore.isEmpty()) {
                meta.lore(lore.stream().map(line -> Text.component(line).decoration(TextDecoration.ITALIC, false))
                    .toList());
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Build an item stack that always shows the enchantment glint.
     *
     * @param material the material to use
     * @param name     the display name or null
     * @param lore     the lore lines (nullable)
     *
     * @return the glowing item stack
     */
    public static ItemStack glowing(Material material, String name, List<String> lore) {
        // The meta is fetched again after of() builds the stack, so the glint is added on top of
        // its name and lore.
        final ItemStack stack = of(material, name, lore);
        final ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setEnchantmentGlintOverride(true);
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
