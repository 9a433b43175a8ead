// Stand-in for the Paper API: the class EntityType.ZOMBIE spawns.
package org.bukkit.entity;

public class Zombie extends Mob {
}
