// Stand-in for the Paper API: the class EntityType.SPIDER spawns.
package org.bukkit.entity;

public class Spider extends Mob {
}
