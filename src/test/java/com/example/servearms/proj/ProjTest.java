/*
 * Tests explosions, physical projectiles and hitscan shells inside a block area around X, Y, Z. It
 * works through Blast's listener, protect and guard hooks, spawned rocket and ATGM entities,
 * Shells.fire, and ProjConfig values, with the game loop advanced by Host.tick. After each test,
 * clean wipes the area and resets the player, so tests do not depend on each other's blocks,
 * health or chat.
 */
package com.example.servearms.proj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** Blasts and their guards, physical projectiles and their interception, simulated shells. */
class ProjTest {
    /**
     * The corner of this class's test area. clean's box reaches from 8 blocks before it to 40
     * blocks past it along x.
     */
    static final int X = 30500, Y = 80, Z = 40;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void clean() {
        // Only non-air blocks are set to air, which skips needless updates over the large box.
        // Flag 3 sends the change to clients and updates neighbours.
        ServerLevel l = level();
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 8, Y - 8, Z - 8), new BlockPos(X + 40, Y + 8, Z + 8))) {
            if (!l.getBlockState(p).isAir()) l.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        Host.player().setHealth(Host.player().getMaxHealth());
        Host.player().messages.clear();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static ServerLevel level() {
        return Host.player().serverLevel();
    }

    /**
     * True if any chat message the player got contains the text.
     */
    static boolean said(String text) {
        for (Player.Message m : Host.player().messages) if (m.text().getString().contains(text)) return true;
        return false;
    }

    @Test
    void blastDamagesBreaksBlocksNotifiesOnceAndRespectsGuards() {
        ServerLevel l = level();
        Vec3 at = new Vec3(X + 0.5, Y + 0.5, Z + 0.5);
        BlockPos near = new BlockPos(X + 1, Y, Z);
        l.setBlock(near, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        Host.player().moveTo(X + 3.5, Y, Z + 0.5, 0f, 0f);
        List<Float> heard = new ArrayList<>();
        // The listener counts only blasts centred within 1 block of at. This keeps blasts set off
        // by other tests out of heard.
        Blast.listen((lv, p, r, dmg, src) -> {
            if (p.distanceTo(at) < 1) heard.add(dmg);
        });
        ProjProps props = new ProjProps(false, 0, 1, false, 5f, 10f, 0f, 3f, BlockMode.TNT, 1f);
        Object key = new Object();
        Host.player().invulnerableTime = 0;
        float before = Host.player().getHealth();
        // A second detonate with the same key is refused and returns false, so one key gives one
        // blast.
        assertTrue(Blast.detonate(l, at, props, null, null, key, null));
        assertFalse(Blast.detonate(l, at, props, null, null, key, null), "one blast per key");
        assertTrue(Host.player().getHealth() < before, "the victim is hurt");
        // Exactly one damage value was heard: 10, the sixth argument of props.
        assertEquals(List.of(10f), heard);
        Host.tick(10);
        assertTrue(l.getBlockState(near).isAir(), "the block is broken over the following ticks");

        // an effect-only burst hurts nobody and is not a damaging blast
        float h = Host.player().getHealth();
        // Effect-only bursts do not reach the listener, so heard stays at one entry and health is
        // unchanged.
        Blast.effectOnly(l, at, 3f);
        Blast.effectOnlyBallistic(l, at, 3f);
        assertEquals(h, Host.player().getHealth());
        assertEquals(1, heard.size());

        // spawn protection and registered guards
        assertFalse(Blast.canBreak(l, new BlockPos(0, 64, 0), null, null));
        BlockPos guarded = new BlockPos(X + 2, Y, Z + 2);
        assertTrue(Blast.canBreak(l, guarded, null, null));
        Blast.protect((lv, p) -> p.equals(guarded));
        assertFalse(Blast.canBreak(l, guarded, null, null));
        List<BlockPos> blocks = new ArrayList<>(List.of(guarded, near));
        List<Entity> victims = new ArrayList<>(List.of(Host.player()));
        // Here guard leaves both lists as they were, even though the protect predicate now matches
        // guarded.
        Blast.guard(l, at, 5f, null, null, blocks, victims);
        assertEquals(2, blocks.size(), "guard trims only what the detonate event handlers remove");
        assertEquals(1, victims.size());
    }

    /** PROJ-1: blasts beyond maxBlastsPerTick wait for the next tick; a chain deeper than maxChain is only shown. */
    @Test
    void blastsPerTickAreCappedAndDeepChainsAreOnlyShown() {
        ServerLevel l = level();
        double y = Y + 5.5;
        // The listener runs the chain's next detonate from inside itself, so it is built to allow
        // adding while blasts are being reported.
        List<Vec3> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.concurrent.atomic.AtomicBoolean chain = new java.util.concurrent.atomic.AtomicBoolean();
        ProjProps props = new ProjProps(false, 0, 1, false, 1f, 1f, 0f, 1f, BlockMode.NONE, 1f);
        Blast.listen((lv, p, r, dmg, src) -> {
            // Only blasts on this y line at X + 20 or beyond are recorded, which keeps the first
            // test's blasts and others' out.
            if (Math.abs(p.y - y) > 0.01 || p.x < X + 20) return;
            heard.add(p);
            // each blast of the chain sets off the next one from inside its own damage
            if (chain.get() && p.x < X + 40) Blast.detonate(lv, p.add(1, 0, 0), props, null, null, new Object(), null);
        });
        // One tick first, so the cap+2 blasts below all fall into a single new tick.
        Host.tick(1);
        int cap = ProjConfig.maxBlastsPerTick();
        // Two blasts more than the cap. Only cap run now, and the other two are deferred to the
        // next tick.
        for (int i = 0; i < cap + 2; i++) Blast.detonate(l, new Vec3(X + 20.5 + i, y, Z + 0.5), props, null, null, new Object(), null);
        assertEquals(cap, heard.size(), "the rest are deferred");
        Host.tick(1);
        assertEquals(cap + 2, heard.size(), "and run on the next tick");

        Host.tick(1);
        heard.clear();
        chain.set(true);
        // The chain flag is cleared in finally so no blast after this can start a chain.
        try {
            Blast.detonate(l, new Vec3(X + 30.5, y, Z + 0.5), props, null, null, new Object(), null);
        } finally {
            chain.set(false);
        }
        // A chain runs to maxChain + 1 blasts. The link past that is only shown, is not heard, and
        // does not come back on the next tick.
        assertEquals(ProjConfig.maxChain() + 1, heard.size());
        Host.tick(1);
        assertEquals(ProjConfig.maxChain() + 1, heard.size(), "the cut link is not deferred");
        heard.clear();
    }

    @SuppressWarnings("unchecked")
    static <T extends Entity> T spawn(String id, double x) {
        var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        T e = (T) type.create(level());
        e.moveTo(x, Y + 0.5, Z + 0.5, 0f, 0f);
        return e;
    }

    @Test
    void rocketFliesIntoAWallAndAnAtgmIsShotDown() {
        ServerLevel l = level();
        // A 5 by 5 plank wall across the rocket's path at X + 20.
        for (int y = -2; y <= 2; y++)
            for (int z = -2; z <= 2; z++) l.setBlock(new BlockPos(X + 20, Y + y, Z + z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        Host.player().moveTo(X - 6.5, Y, Z + 0.5, 0f, 0f);
        PhysProjectile rocket = spawn("serveair:rocket", X + 0.5);
        rocket.setup(Host.player(), null, "*");
        // One block per tick along +x. Within 20 ticks the rocket should reach the wall and
        // resolve beyond X + 15.
        rocket.setDeltaMovement(new Vec3(1, 0, 0));
        l.addFreshEntity(rocket);
        Host.tick(20);
        assertTrue(rocket.isRemoved(), "the rocket hit the wall");
        assertTrue(rocket.resolved());
        assertTrue(rocket.getX() > X + 15, "at " + rocket.getX());

        PhysProjectile atgm = spawn("serveair:atgm", X + 10.5);
        l.addFreshEntity(atgm);
        assertTrue(atgm.interceptable());
        var hit = l.damageSources().playerAttack(Host.player());
        // A hit of 0.5 is refused and returns false. A hit of 1000 brings the missile down,
        // removes it and tells the player in chat.
        assertFalse(atgm.hurt(hit, 0.5f), "too weak to count");
        assertTrue(atgm.hurt(hit, 1000f));
        assertTrue(atgm.isRemoved());
        assertTrue(said("Вы сбили: "));
    }

    @Test
    void shellsHitThePlayerOrStopAtBlocks() {
        ServerLevel l = level();
        // Shells left in flight by other tests would be counted by active() and could hit the
        // player.
        Shells.clear(); // shells another test's guns left in flight
        Host.player().moveTo(X + 10.5, Y, Z + 0.5, 0f, 0f);
        List<Entity> hits = new ArrayList<>();
        // A shell from X + 0.5 heading along +x with the player 10 blocks ahead. After 5 ticks it
        // should have hit only the player, hurt them, and left none active.
        assertTrue(Shells.fire(l, null, null, new Vec3(X + 0.5, Y + 1, Z + 0.5), new Vec3(1, 0, 0), 4, 20, 3f,
                0, 0, true, e -> true, (e, p) -> hits.add(e)));
        Host.player().invulnerableTime = 0;
        float before = Host.player().getHealth();
        Host.tick(5);
        assertEquals(List.of(Host.player()), hits);
        assertTrue(Host.player().getHealth() < before, "mobProjectile damage");
        assertEquals(0, Shells.active());

        // A plank at X + 5 between the muzzle and the player. The second shell must stop there, so
        // hits stays at one.
        l.setBlock(new BlockPos(X + 5, Y + 1, Z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        assertTrue(Shells.fire(l, null, Host.player().getUUID(), new Vec3(X + 0.5, Y + 1, Z + 0.5), new Vec3(1, 0, 0), 4,
                20, 3f, 0, 0, true, e -> true, (e, p) -> hits.add(e)));
        Host.tick(5);
        assertEquals(1, hits.size(), "the block shields the player");
        assertNotNull(l);
    }

    @Test
    void aSavedRocketResumesOnceAndADuplicateIsDropped() {
        ServerLevel l = level();
        PhysProjectile rocket = spawn("serveair:rocket", X + 0.5);
        rocket.setup(Host.player(), null, "*");
        rocket.setDeltaMovement(new Vec3(0.5, 0, 0));
        l.addFreshEntity(rocket);
        Host.tick(3);
        // Saved after 3 ticks of flight, while the rocket is still in the level. Every copy below
        // is loaded from this one tag.
        net.minecraft.nbt.CompoundTag saved = rocket.saveWithoutId(new net.minecraft.nbt.CompoundTag());

        // the original still flies: a reloaded copy of it is removed quietly
        PhysProjectile dup = spawn("serveair:rocket", X + 0.5);
        // A copy loaded while the original is still flying is removed within one tick.
        dup.load(saved);
        l.addFreshEntity(dup);
        Host.tick(1);
        assertTrue(dup.isRemoved());

        // after the chunk unloads, a copy continues only with persistProjectiles on (off by default)
        rocket.discard();
        // With the original discarded and persistProjectiles off, a copy is still removed.
        PhysProjectile off = spawn("serveair:rocket", X + 0.5);
        off.load(saved);
        l.addFreshEntity(off);
        Host.tick(1);
        assertTrue(off.isRemoved());
        PhysProjectile back = spawn("serveair:rocket", X + 0.5);
        back.load(saved);
        l.addFreshEntity(back);
        double x0 = back.getX();
        var persist = persist();
        // The config value is turned back off in finally, so later tests see the default.
        persist.set(true);
        try {
            Host.tick(2);
        } finally {
            persist.set(false);
        }
        assertFalse(back.isRemoved());
        assertTrue(back.getX() > x0, "moving on");
        back.discard();
    }

    static net.neoforged.neoforge.common.ModConfigSpec.BooleanValue persist() {
        // Reads the private static PERSIST value so the test can switch it on for a moment.
        // Reflection failures are rethrown unchecked.
        try {
            java.lang.reflect.Field f = ProjConfig.class.getDeclaredField("PERSIST");
            f.setAccessible(true);
            return (net.neoforged.neoforge.common.ModConfigSpec.BooleanValue) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
