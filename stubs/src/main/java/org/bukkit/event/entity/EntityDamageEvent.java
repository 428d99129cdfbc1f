package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityDamageEvent: damage taken, with its cause. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /** What dealt the damage. */
    public enum DamageCause {
        /**
         * A subset of Bukkit's causes, which add POISON and WITHER.
         */
        ENTITY_ATTACK, PROJECTILE, ENTITY_EXPLOSION, BLOCK_EXPLOSION, MAGIC, LIGHTNING,
        LAVA, FIRE, FIRE_TICK, FALL, DROWNING, SUFFOCATION, VOID, STARVATION, CONTACT, CUSTOM
    }

    private final DamageCause cause;
    /**
     * No setDamage here, unlike Bukkit.
     */
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
