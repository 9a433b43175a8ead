// Stand-in for the Paper API: the class EntityType.CREEPER spawns.
package org.bukkit.entity;

public class Creeper extends Mob {
}
