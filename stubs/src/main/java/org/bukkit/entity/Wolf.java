// Stand-in for the Paper API: the class EntityType.WOLF spawns.
package org.bukkit.entity;

public class Wolf extends Mob {
}
