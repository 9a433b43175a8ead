// Stand-in for the Paper API: the class EntityType.COW spawns.
package org.bukkit.entity;

public class Cow extends Mob {
}
