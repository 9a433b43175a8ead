// Stand-in for the Paper API: the class EntityType.VILLAGER spawns.
package org.bukkit.entity;

public class Villager extends Mob {
}
