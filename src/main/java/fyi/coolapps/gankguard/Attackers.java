/*
 * Finds the player responsible for a damage event by following links from the damaging entity to
 * its shooter, TNT source, cloud source, tame owner or lightning causer; ender crystals go to a
 * caller-supplied resolver. `of` tries the direct damager first, then the event's damage-source
 * causing entity. The reflective `Method` handles are resolved once at class load and shared by
 * all calls, so servers without those methods yield null instead of failing.
 */
package fyi.coolapps.gankguard;

import java.lang.reflect.Method;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

/** Behind any damage source, is there a player? Null when no player is involved (mob-on-mob). */
final class Attackers {

    private Attackers() {}

    /** Resolves the player behind an ender crystal; supplied by the caller. */
    interface Crystals {
        /**
         * May return null when no player is known; `behind` hands that result straight back.
         */
        Player attackerOf(EnderCrystal crystal);
    }

    /** Looked up reflectively; null where the server does not have the method. */
    private static final Method DAMAGE_SOURCE =
            method("org.bukkit.event.entity.EntityDamageEvent", "getDamageSource");
    private static final Method CAUSING_ENTITY =
            method("org.bukkit.damage.DamageSource", "getCausingEntity");

    /** Also reflective; null where the server does not have the method. */
    private static final Method LIGHTNING_PLAYER = method("org.bukkit.entity.LightningStrike", "getCausingPlayer");
    private static final Method LIGHTNING_ENTITY = method("org.bukkit.entity.LightningStrike", "getCausingEntity");

    /**
     * The causing-entity lookup runs only when the damager chain finds no player, for example when
     * the damager is not a player and not linked to one, but the damage source names a player as
     * its cause.
     */
    static Player of(EntityDamageEvent event, Crystals crystals) {
        Player found = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            found = behind(byEntity.getDamager(), crystals);
        }
        if (found == null) {
            found = behind(causingEntity(event), crystals);
        }
        return found;
    }

    static Player behind(Entity entity, Crystals crystals) {
        Entity current = entity;
        // The depth cap of 5 bounds the walk. An arrow shot by a player resolves in two steps: the
        // arrow at depth 0, then the player at depth 1.
        for (int depth = 0; current != null && depth < 5; depth++) {
            if (current instanceof Player player) return player;

            Entity next = null;
            if (current instanceof Projectile projectile) {
                if (projectile.getShooter() instanceof Entity shooter) next = shooter;
            } else if (current instanceof TNTPrimed tnt) {
                next = tnt.getSource();
            } else if (current instanceof AreaEffectCloud cloud) {
                // A lingering cloud counts for whatever entity left it.
                ProjectileSource source = cloud.getSource();
                if (source instanceof Entity caster) next = caster;
            } else if (current instanceof Tameable tame) {
                // Tamed entities end the walk here. The owner is returned only if it is a player,
                // and is not followed further.
                AnimalTamer owner = tame.isTamed() ? tame.getOwner() : null;
                return owner instanceof Player pet ? pet : null;
            } else if (current instanceof EnderCrystal crystal) {
                // Crystal attribution is left to the caller's tracking.
                return crystals == null ? null : crystals.attackerOf(crystal);
            } else if (current instanceof LightningStrike) {
                // The causing player is preferred, with the causing entity as fallback. Either
                // yields null when the server lacks the method.
                next = entity(LIGHTNING_PLAYER, current);
                if (next == null) next = entity(LIGHTNING_ENTITY, current);
            }

            // A link that points back to itself ends the walk with no player.
            if (next == current) return null;
            current = next;
        }
        return null;
    }

    static Entity causingEntity(EntityDamageEvent event) {
        // Both handles are needed, since the causing entity is read off the damage source object.
        if (DAMAGE_SOURCE == null || CAUSING_ENTITY == null) return null;
        try {
            Object source = DAMAGE_SOURCE.invoke(event);
            return source == null ? null : entity(CAUSING_ENTITY, source);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static Entity entity(Method method, Object target) {
        // The `isInstance` check keeps `invoke` from running on an unrelated receiver. Non-entity
        // results become null.
        if (method == null || !method.getDeclaringClass().isInstance(target)) return null;
        try {
            Object result = method.invoke(target);
            return result instanceof Entity entity ? entity : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static Method method(String type, String name) {
        try {
            // `getMethod` finds only public no-argument methods. Any failure leaves the handle
            // null, which callers treat as absent.
            return Class.forName(type).getMethod(name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
