// Stand-in for the Paper API: a living entity with AI.
package org.bukkit.entity;

public class Mob extends LivingEntity {

    public void setAware(boolean aware) {
        flag("aware", aware);
    }

    public void setTarget(LivingEntity target) {
        flag("target", target == null ? "none" : target.getType().name());
    }
}
