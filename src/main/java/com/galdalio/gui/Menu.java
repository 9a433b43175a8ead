package com.galdalio.gui;

import com.galdalio.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A server-authoritative inventory GUI.
 *
 * <p>The menu is the holder of its own inventory. Clicks are dispatched by slot index
 * to handlers the menu itself registered; the item in the slot is never read.</p>
 */
public abstract class Menu implements InventoryHolder {

    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();

    protected Menu(String title, int rows) {
        // Row count is forced into 1..6 before sizing: 0 gives a 9-slot menu, 10 gives 54 slots.
        // The inventory size is rows times 9.
        int clamped = Math.max(1, Math.min(6, rows));
        this.inventory = Bukkit.createInventory(this, clamped * 9, Text.component(title));
    }

    /** Places a non-interactive decoration item. */
    protected void set(int slot, ItemStack item) {
        // An out-of-range slot is skipped without any error, so a layout written for a larger menu
        // just loses its extra items.
        if (inBounds(slot)) {
            inventory.setItem(slot, item);
        }
    }

    /** Places an interactive item with a click handler for its slot. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        if (inBounds(slot)) {
            inventory.setItem(slot, item);
            // A later call for the same slot replaces the earlier handler; a decoration-only set
            // does not remove it.
            handlers.put(slot, onClick);
        }
    }

    /** Called before a rebuild; lets a menu re-render cleanly. */
    protected void clearHandlers() {
        // Only handlers are dropped; items stay in the inventory until they are overwritten.
        handlers.clear();
    }

    protected int size() {
        return inventory.getSize();
    }

    private boolean inBounds(int slot) {
        return slot >= 0 && slot < inventory.getSize();
    }

    /** Dispatches a click to the handler registered for its slot, if any. */
    void handleClick(InventoryClickEvent event) {
        // Read the slot, not the item: the slot index is all that is trusted here.
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        // Clicks on slots with no handler, including slots in the player's own inventory below the
        // menu, do nothing here.
        if (handler != null) {
            handler.accept(event);
        }
    }

    /** Hook for subclasses, called when the viewer closes this menu. */
    protected void onClose(HumanEntity viewer) {
    }

    void handleClose(HumanEntity viewer) {
        onClose(viewer);
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
