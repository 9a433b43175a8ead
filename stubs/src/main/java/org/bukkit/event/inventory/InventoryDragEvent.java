// Stand-in for the Paper API: the cursor stack dragged over slots; cancelled, nothing moves.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    /** {@code newItems}: raw slot to the stack it will hold. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = Map.copyOf(newItems);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
