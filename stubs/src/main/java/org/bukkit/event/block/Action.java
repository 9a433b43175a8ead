// Stand-in for the Paper API: the kind of click a PlayerInteractEvent reports.
package org.bukkit.event.block;

public enum Action {
    /**
     * Paper also has left clicks and air clicks.
     */
    RIGHT_CLICK_BLOCK
}
