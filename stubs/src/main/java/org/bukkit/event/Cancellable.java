// Stand-in for the Paper API: an event a listener can cancel, so the server does not carry it out.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
