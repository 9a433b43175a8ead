// Stand-in for the Paper API: a human with an inventory, a cursor and an open inventory view.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class HumanEntity extends LivingEntity implements InventoryHolder {

    /** Slots 0-8 are the hotbar, 9-35 the rest. */
    private final Inventory inventory = new Inventory(this, 36, Component.text("Inventory"));
    /** What shows when nothing else is open: the small crafting grid above the inventory. */
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, Component.text("Crafting")), inventory, this);
    private InventoryView view;
    private ItemStack cursor;

    protected HumanEntity(UUID uniqueId) {
        super(uniqueId);
    }

    @Override
    public Inventory getInventory() {
        // Holds only the 36 storage slots; Paper's player inventory also has armor and off-hand
        // slots.
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return view == null ? ownView : view;
    }

    /** Closes what is open first, so the close event fires for it. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory, this);
        return view;
    }

    /** Fires the close event; the item on the cursor goes back to the inventory, or drops when full. */
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) {
            return;
        }
        // Cleared first, so a listener that opens another inventory does not close this one twice.
        view = null;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }
}
