// Stand-in for the Paper API: the class EntityType.WANDERING_TRADER spawns.
package org.bukkit.entity;

public class WanderingTrader extends Mob {
}
