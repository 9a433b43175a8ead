// Stand-in for the Paper API: numbered slots holding item stacks (null is an empty slot).
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Stores a copy, so later changes to {@code item} do not reach the inventory. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Replaces every slot; slots past the end of {@code items} become empty. */
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException(items.length + " items do not fit " + slots.length + " slots");
        }
        for (int slot = 0; slot < slots.length; slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    /** Whether stacks similar to {@code item} add up to at least {@code amount}; false for null. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        int found = 0;
        for (ItemStack current : slots) {
            if (current != null && current.isSimilar(item)) {
                found += current.getAmount();
            }
        }
        return found >= amount;
    }

    /** Tops up matching stacks, then fills empty slots; returns, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // A null item throws NullPointerException here; Paper rejects it with
            // IllegalArgumentException.
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    ItemStack current = slots[slot];
                    boolean fits = pass == 0 ? current != null && current.isSimilar(item) && current.getAmount() < max
                            : current == null;
                    if (fits) {
                        int have = current == null ? 0 : current.getAmount();
                        int moved = Math.min(remaining, max - have);
                        ItemStack stack = item.clone();
                        stack.setAmount(have + moved);
                        slots[slot] = stack;
                        remaining -= moved;
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    /** Takes matching items from the slots; returns, by argument index, what was not there. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack current = slots[slot];
                if (current != null && current.isSimilar(items[index])) {
                    int taken = Math.min(remaining, current.getAmount());
                    ItemStack rest = current.clone();
                    rest.setAmount(current.getAmount() - taken);
                    setItem(slot, rest);
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack missing = items[index].clone();
                missing.setAmount(remaining);
                leftover.put(index, missing);
            }
        }
        return leftover;
    }
}
