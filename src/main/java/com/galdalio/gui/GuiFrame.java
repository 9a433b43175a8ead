package com.galdalio.gui;

import com.galdalio.util.Items;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Filler panes that frame a menu.
 */
public final class GuiFrame {

    private GuiFrame() {
    }

    /** Fills one row (0 is the top) with panes, overwriting what is there; rows outside the menu are ignored. */
    public static void fillRow(Inventory inventory, int row, Material material) {
        int start = row * 9;
        if (row < 0 || start >= inventory.getSize()) {
            return;
        }
        ItemStack pane = pane(material);
        for (int slot = start; slot < start + 9; slot++) {
            inventory.setItem(slot, pane.clone());
        }
    }

    /** Puts a pane in every slot still empty, so buttons set earlier stay. */
    public static void fillEmpty(Inventory inventory, Material material) {
        ItemStack pane = pane(material);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType().isAir()) {
                inventory.setItem(slot, pane.clone());
            }
        }
    }

    private static ItemStack pane(Material material) {
        // A blank name hides the material's own name in the tooltip.
        return Items.of(material, " ", null);
    }
}
