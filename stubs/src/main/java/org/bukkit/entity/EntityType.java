// Stand-in for the Paper API: entity types, each with the class that world.spawn makes for it.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ITEM(Item.class), INTERACTION(Interaction.class), TEXT_DISPLAY(TextDisplay.class),
    VILLAGER(Villager.class), ZOMBIE(Zombie.class), SKELETON(Skeleton.class), CREEPER(Creeper.class),
    SPIDER(Spider.class), COW(Cow.class), PIG(Pig.class), SHEEP(Sheep.class), CHICKEN(Chicken.class),
    WOLF(Wolf.class), WANDERING_TRADER(WanderingTrader.class), ARMOR_STAND(ArmorStand.class), ALLAY(Allay.class),
    SNOW_GOLEM(SnowGolem.class), PIGLIN(Piglin.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
