// Stand-in for the Paper API: an entity with health that can die.
package org.bukkit.entity;

import java.util.UUID;

public class LivingEntity extends Entity {

    private double health = 20;
    private Player killer;

    public LivingEntity() {
    }

    protected LivingEntity(UUID uniqueId) {
        super(uniqueId);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // No check here; Paper throws outside zero to max health.
        this.health = health;
    }

    /** The player who dealt the killing blow, or null. */
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public void setRemoveWhenFarAway(boolean remove) {
        flag("remove-when-far-away", remove);
    }

    public void setCollidable(boolean collidable) {
        flag("collidable", collidable);
    }

    public void setCanPickupItems(boolean pickup) {
        flag("can-pickup-items", pickup);
    }

    public void setAI(boolean ai) {
        flag("ai", ai);
    }
}
