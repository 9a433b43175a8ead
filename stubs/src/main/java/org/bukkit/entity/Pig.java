// Stand-in for the Paper API: the class EntityType.PIG spawns.
package org.bukkit.entity;

public class Pig extends Mob {
}
