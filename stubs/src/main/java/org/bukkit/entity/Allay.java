// Stand-in for the Paper API: the class EntityType.ALLAY spawns.
package org.bukkit.entity;

public class Allay extends Mob {
}
