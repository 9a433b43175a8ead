// Stand-in for the Paper API: what an inventory click does; the server carries it out unless cancelled.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE,
    PLACE_ALL, PLACE_SOME, PLACE_ONE,
    SWAP_WITH_CURSOR, DROP_ALL_SLOT, DROP_ONE_SLOT,
    MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, COLLECT_TO_CURSOR
}
