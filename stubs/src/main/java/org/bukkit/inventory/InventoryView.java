// Stand-in for the Paper API: what a player has open - a top inventory above their own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Component title() {
        return top.title;
    }

    /** Raw slots count the top inventory first, then the bottom one; null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + bottom.getSize()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot number inside the inventory that {@link #getInventory(int)} names. */
    public int convertSlot(int rawSlot) {
        // Linear here; Paper puts player slots 9-35 first, hotbar 0-8 last.
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }
}
