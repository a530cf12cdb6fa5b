/*
 * Carries per-hit data from a gun hit through to the wound logic in three steps. prepare stores a
 * Precision under each given DamageSource, and precision later checks it by victim, bullet, level
 * and age; stage parks the resolved Hit under its DamageContainer. before moves that Hit onto a
 * per-thread frame stack, and after pops it when the same player and source finish. The shared
 * maps are guarded by the class lock, while the frame stack belongs to one thread; the class also
 * classifies sources and finds the player behind damage so forbidden can check countries through
 * reflection.
 */
package com.example.servearmor.combat;

import com.example.servearms.MissileEntity;
import com.example.servearms.proj.ShotSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/**
 * RU: Server-side damage context for wounds: ballistic results keyed by damage
 * source, staged per damage container and tracked per thread while applied.
 */
final class MedicineDamage {
    /**
     * Ballistic outcome of one bullet on one victim, stamped with the game tick it was recorded
     * at. The bullet is held weakly so this record does not keep it alive.
     */
    static final class Precision {
        final UUID victim, attacker;
        final WeakReference<Entity> bullet;
        final Ballistics.Result result;
        final long tick;
        boolean committed;
        Precision(ServerPlayer player, Entity bullet, Entity source,
                  Ballistics.Result result) {
            this.victim = player.getUUID();
            this.bullet = new WeakReference<>(bullet);
            // The attacker is recorded only when the source entity is a Player; any other shooter
            // leaves it null.
            this.attacker = source instanceof Player ? source.getUUID() : null;
            this.result = result;
            this.tick = player.level().getGameTime();
        }
    }

    record Hit(Ballistics.Result result, Precision precision) {}
    record Applied(Hit hit) {}
    private record Frame(ServerPlayer player, DamageSource source, Hit hit) {}
    /**
     * Each map is cleared completely once it reaches 2048 entries, and a Precision older than 4
     * game ticks is rejected and pruned.
     */
    private static final int MAX_PENDING = 2048, PRECISION_TTL = 4;
    /**
     * Weak keys let entries disappear once the damage source or container is no longer referenced
     * anywhere else.
     */
    private static final Map<DamageSource, Precision> PRECISION = new WeakHashMap<>();
    private static final Map<DamageContainer, Hit> INCOMING = new WeakHashMap<>();
    /**
     * Nested damage on one thread pushes further frames, so after always matches the innermost
     * one.
     */
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES =
            ThreadLocal.withInitial(ArrayDeque::new);
    private MedicineDamage() {}

    /**
     * The same Precision is stored under every non-null key, so either gun damage source finds it.
     */
    static synchronized void prepare(ServerPlayer player, Entity bullet,
            Entity source, Ballistics.Result result, DamageSource... keys) {
        // RU: Without a bullet there is nothing to key the hit to.
        if (bullet == null) return;
        // Reaching the cap wipes every pending entry, not only the old ones.
        if (PRECISION.size() >= MAX_PENDING) PRECISION.clear();
        var precision = new Precision(player, bullet, source, result);
        for (DamageSource key : keys) if (key != null) PRECISION.put(key, precision);
    }

    static synchronized Precision precision(ServerPlayer player,
                                            DamageSource source) {
        Precision precision = PRECISION.get(source);
        long now = player.level().getGameTime();
        // Rejects an entry that names another victim, whose bullet has been collected or sits in
        // another level, or that was recorded in the future or more than 4 ticks ago. Example: an
        // entry recorded at tick 100 is accepted from tick 100 through 104 and rejected at 105.
        if (precision == null || !precision.victim.equals(player.getUUID())
                || precision.bullet.get() == null
                || precision.bullet.get().level() != player.level()
                || now < precision.tick || now - precision.tick > PRECISION_TTL)
            return null;
        Entity bullet = precision.bullet.get();
        // RU: The source must name the same bullet.
        return source.getDirectEntity() == bullet || source.getEntity() == bullet
                ? precision : null;
    }

    /**
     * Overwrites any Hit already staged for the same container.
     */
    static synchronized void stage(DamageContainer container,
            Ballistics.Result result, Precision precision) {
        if (INCOMING.size() >= MAX_PENDING) INCOMING.clear();
        INCOMING.put(container, new Hit(result, precision));
    }

    /**
     * Must run before after for the same damage. The remove call means a staged Hit is consumed
     * only once, and hit is null when nothing was staged.
     */
    static void before(ServerPlayer player, DamageContainer container) {
        final Hit hit;
        synchronized (MedicineDamage.class) { hit = INCOMING.remove(container); }
        var stack = FRAMES.get();
        // A stack deeper than 64 frames is treated as leaked and discarded.
        if (stack.size() >= 64) stack.clear();
        stack.push(new Frame(player, container.getSource(), hit));
    }

    /**
     * Returns null unless the top frame has the same player and source by identity; a mismatch
     * leaves the stack untouched.
     */
    static Applied after(ServerPlayer player, DamageSource source) {
        var stack = FRAMES.get();
        Frame top = stack.peek();
        if (top == null || top.player() != player || top.source() != source)
            return null;
        stack.pop();
        // Removing the thread-local once the stack is empty avoids keeping an empty deque on every
        // thread.
        if (stack.isEmpty()) FRAMES.remove();
        return new Applied(top.hit());
    }

    /**
     * Drops this thread's frames for the player and every Precision in which the player is the
     * victim.
     */
    static void forget(ServerPlayer player) {
        FRAMES.get().removeIf(frame -> frame.player() == player);
        synchronized (MedicineDamage.class) {
            PRECISION.entrySet().removeIf(entry ->
                    entry.getValue().victim.equals(player.getUUID()));
        }
    }

    /**
     * Drops all of this thread's frames for the player, so a frame has to be consumed within the
     * same tick. It also prunes the player's stale Precision entries using the same age rules as
     * precision.
     */
    static void tick(ServerPlayer player) {
        FRAMES.get().removeIf(frame -> frame.player() == player);
        long now = player.level().getGameTime();
        synchronized (MedicineDamage.class) {
            PRECISION.entrySet().removeIf(entry ->
                    entry.getValue().victim.equals(player.getUUID())
                    && (entry.getValue().bullet.get() == null
                    || now < entry.getValue().tick
                    || now - entry.getValue().tick > PRECISION_TTL));
        }
    }

    /**
     * A source counts as firearm damage when its direct entity's class name starts with the TaCZ
     * kinetic bullet class, or when its damage type key is in the tacz namespace. Both chance
     * arguments are passed as 0.
     */
    static MedicineSource.Kind kind(DamageSource source) {
        Entity direct = source.getDirectEntity();
        boolean firearm = direct != null && direct.getClass().getName()
                .startsWith("com.tacz.guns.entity.EntityKineticBullet")
                || source.typeHolder().unwrapKey()
                .map(key -> key.location().getNamespace().equals("tacz"))
                .orElse(false);
        return MedicineSource.classify(firearm,
                source.is(DamageTypeTags.IS_EXPLOSION),
                source.is(DamageTypeTags.IS_FALL), 0.0F, 0.0F);
    }

    // RU: The player who authored this damage: the causing entity, then the
    // direct entity, then the attacker recorded with the ballistic hit.
    static UUID author(DamageSource source) {
        // Returns null for a null source.
        if (source == null) return null;
        UUID u = author(source.getEntity(), 0);
        if (u == null) u = author(source.getDirectEntity(), 0);
        if (u == null) {
            synchronized (MedicineDamage.class) {
                var p = PRECISION.get(source);
                if (p != null) u = p.attacker;
            }
        }
        return u;
    }

    /**
     * Depth stops recursion through projectile owners after 5 levels. The checks run in order:
     * player, ShotSource owner, projectile owner, raw owner field, riders, persistent mark,
     * missile owner field; the first match wins.
     */
    private static UUID author(Entity e, int depth) {
        if (e == null || depth > 4) return null;
        if (e instanceof Player) return e.getUUID();
        if (e instanceof ShotSource ss && ss.shotOwner() != null) return ss.shotOwner();
        if (e instanceof Projectile pr) {
            // RU: Try the effective owner first, then the raw ownerUUID field.
            UUID a = author(pr.getOwner(), depth + 1);
            if (a != null) return a;
            // A reflection failure falls through to the remaining checks.
            try {
                Field f =
                        Projectile.class.getDeclaredField("ownerUUID");
                f.setAccessible(true);
                UUID u = (UUID) f.get(pr);
                // RU: The raw UUID only counts if it belongs to a country.
                if (u != null) {
                    String c = country(u);
                    // A blank or "*" country id counts as having no country.
                    if (c != null && !c.isBlank() && !c.equals("*")) return u;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
        // RU: Riders: the controlling passenger, then the first passenger.
        Entity controller = e.getControllingPassenger();
        if (controller instanceof Player p) return p.getUUID();
        Entity first = e.getFirstPassenger();
        if (first instanceof Player p) return p.getUUID();
        // RU: Explicit owner mark in persistent data.
        if (e.getPersistentData().hasUUID("sf_owner")) return e.getPersistentData().getUUID("sf_owner");
        // RU: Missiles keep their owner in a private field.
        if (e instanceof MissileEntity) {
            try {
                Field f =
                        MissileEntity.class.getDeclaredField("owner");
                f.setAccessible(true);
                // This may return null when the field is unset.
                return (UUID) f.get(e);
            } catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
        return null;
    }

    /**
     * Looks up the class on every call; exceptions pass to the caller.
     */
    private static String country(UUID player) throws ReflectiveOperationException {
        return (String) Class.forName("com.example.serveconomy.ArmsApi")
                .getMethod("countryId", UUID.class).invoke(null, player);
    }

    /**
     * RU: True when friendly fire is off and the author belongs to the victim's
     * country or to a friendly or allied one.
     */
    static boolean forbidden(ServerPlayer victim, DamageSource s) {
        UUID author = author(s);
        // Damage with no author, or that players do to themselves, is never forbidden.
        if (author == null || author.equals(victim.getUUID())) return false;
        try {
            Class<?> econ = Class.forName("com.example.serveconomy.Econ");
            Field dataF = econ.getDeclaredField("data");
            dataF.setAccessible(true);
            Field cfgF = econ.getDeclaredField("cfg");
            cfgF.setAccessible(true);
            // Reads the static data and cfg fields of Econ; if either is null, the check is off.
            Object data = dataF.get(null), cfg = cfgF.get(null);
            // RU: With friendly fire on nothing is forbidden.
            if (data == null || cfg == null
                    || cfg.getClass().getField("friendlyFire").getBoolean(cfg)) return false;
            var ops = Class.forName("com.example.serveconomy.ArmsApi");
            Method m = ops.getMethod("countryId", UUID.class);
            String attacker = (String) m.invoke(null, author);
            String target = (String) m.invoke(null, victim.getUUID());
            // A missing, blank or "*" country on either side means no alliance rule applies.
            if (attacker == null || target == null
                    || attacker.isBlank() || target.isBlank()
                    || "*".equals(attacker) || "*".equals(target)) return false;
            if (attacker.equals(target)) return true;
            String rel = (String) ops.getMethod("countryRelation", String.class, String.class)
                    .invoke(null, attacker, target);
            // Any other relation, including null, allows the damage.
            return "friend".equals(rel) || "ally".equals(rel);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;   // RU: No economy available -> no allies.
        }
    }
}
