// Stand-in for the Paper API: the class EntityType.SNOW_GOLEM spawns.
package org.bukkit.entity;

public class SnowGolem extends Mob {
}
