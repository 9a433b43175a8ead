/*
 * Checks that counting two chest snapshots and diffing the counts gives the net change per
 * material.
 */
package com.galdalio.modules.chests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ChestDeltaTest {

    @Test
    void deltaOfCountedSnapshotsSumsStacksAndLeavesUnchangedOut() {
        ItemStack[] opened = {new ItemStack(Material.EMERALD, 5), null, new ItemStack(Material.STONE, 3),
                new ItemStack(Material.EMERALD, 2)};
        ItemStack[] closed = {new ItemStack(Material.EMERALD, 3), new ItemStack(Material.PAPER, 4),
                new ItemStack(Material.STONE, 3)};
        // EMERALD goes from 5 + 2 = 7 down to 3, giving -4; PAPER appears with 4; STONE stays at 3
        // and is left out; the null slot is skipped.
        assertEquals(Map.of("EMERALD", -4, "PAPER", 4),
                ChestDelta.diff(QuestChestService.count(opened), QuestChestService.count(closed)));
    }
}
