// Stand-in for the Paper API: the class EntityType.ARMOR_STAND spawns.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
}
