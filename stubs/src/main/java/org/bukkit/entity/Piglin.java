// Stand-in for the Paper API: the class EntityType.PIGLIN spawns.
package org.bukkit.entity;

public class Piglin extends Mob {
}
