// Stand-in for the Paper API: the class EntityType.SKELETON spawns.
package org.bukkit.entity;

public class Skeleton extends Mob {
}
