package com.galdalio.modules.chests;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Holder of an open quest-chest GUI: tells the listener which chest it shows, and keeps what it
 * held when opened so closing can credit only the change.
 */
public final class QuestChestHolder implements InventoryHolder
{
    private final String      chestId;
    private final ItemStack[] openingContents;
    private Inventory         inventory;

    public QuestChestHolder(String chestId, UUID viewerId, ItemStack[] openingContents)
    {
        // The viewer is not kept: each opening gets its own holder, and the close event names the
        // player.
        this.chestId = chestId;
        // Deep copy: the same stacks go into the live inventory, and edits there must not alter
        // the snapshot the delta is taken against.
        this.openingContents = new ItemStack[openingContents.length];
        for (int slot = 0; slot < openingContents.length; slot++)
        {
            this.openingContents[slot] = openingContents[slot] == null ? null : openingContents[slot].clone();
        }
    }

    /** The inventory is created with this holder, so it can only be attached afterwards. */
    public void bind(Inventory inventory)
    {
        this.inventory = inventory;
    }

    public String chestId()
    {
        return this.chestId;
    }

    public ItemStack[] openingContents()
    {
        return this.openingContents;
    }

    @Override
    public @NotNull Inventory getInventory()
    {
        return this.inventory;
    }
}
