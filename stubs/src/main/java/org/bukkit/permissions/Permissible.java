// Stand-in for the Paper API: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String name);
}
