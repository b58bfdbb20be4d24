// Stand-in for Bukkit's EntityType: the players, items, armor stands and a few mobs.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM(Item.class, false), ARMOR_STAND(ArmorStand.class, true), PLAYER(Player.class, false),
    ZOMBIE(Mob.class, true), SKELETON(Mob.class, true), CREEPER(Mob.class, true), SPIDER(Mob.class, true),
    CAVE_SPIDER(Mob.class, true), BLAZE(Mob.class, true), PIG(Mob.class, true), COW(Mob.class, true),
    WITHER(Mob.class, true), ENDER_DRAGON(Mob.class, true);

    private final Class<? extends Entity> clazz;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> clazz, boolean spawnable) {
        this.clazz = clazz;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    public boolean isAlive() {
        return LivingEntity.class.isAssignableFrom(clazz);
    }
}
