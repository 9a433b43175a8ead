// Stand-in for the Paper API: a click in an open inventory view; cancelled, nothing moves.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, no click type is kept, so isShiftClick is true only for MOVE_TO_OTHER_INVENTORY,
 * while Paper asks the click type and also counts shift clicks that move nothing.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final int rawSlot;
    private final InventoryAction action;
    private final int hotbarButton;
    private boolean cancelled;

    /** {@code hotbarButton} is the number key (0-8) of a HOTBAR_SWAP, otherwise -1. */
    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getView().convertSlot(rawSlot));
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isShiftClick() {
        return action == InventoryAction.MOVE_TO_OTHER_INVENTORY;
    }

    public int getHotbarButton() {
        return hotbarButton;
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
