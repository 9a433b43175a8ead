// Stand-in for the Paper API: listeners run from the first constant to the last.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Paper also has LOWEST and LOW, first.
     */
    NORMAL, HIGH, HIGHEST, MONITOR
}
