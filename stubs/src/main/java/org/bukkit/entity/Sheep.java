// Stand-in for the Paper API: the class EntityType.SHEEP spawns.
package org.bukkit.entity;

public class Sheep extends Mob {
}
