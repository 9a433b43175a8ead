// Stand-in for the Paper API: the class EntityType.CHICKEN spawns.
package org.bukkit.entity;

public class Chicken extends Mob {
}
