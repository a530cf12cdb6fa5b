/*
 * Calls the mixin's far-update handler directly and checks whether it cancels vanilla tracking and
 * adds or drops the viewer. It uses reflection to build a bare tracked-entity record, fill its
 * private entity, serverEntity and seenBy fields, and invoke the private handler with a
 * cancellable CallbackInfo. A rocket is paired with the player by horizontal distance against
 * FarView.blocks(), and an item entity is shown to fall through to vanilla tracking.
 */
package com.example.servearms.proj;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.example.servearms.FarView;
import com.example.servearms.mixin.TrackedEntityMixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.Host;

/** The far-tracking rule the mixin puts at the head of a tracked entity's per-viewer update (mixins are not applied here). */
class FarTrackingTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /** One tracked-entity record around e, as ChunkMap keeps it. */
    static TrackedEntityMixin tracked(Entity e, Set<ServerPlayerConnection> seenBy) throws ReflectiveOperationException {
        // The anonymous subclass only gives a concrete instance whose fields are then set one by
        // one through reflection.
        TrackedEntityMixin t = new TrackedEntityMixin() {
        };
        set(t, "entity", e);
        set(t, "serverEntity", new ServerEntity(e));
        set(t, "seenBy", seenBy);
        return t;
    }

    /**
     * Looks the field up on TrackedEntityMixin itself, so it must be declared there and not in a
     * superclass.
     */
    static void set(Object o, String name, Object v) throws ReflectiveOperationException {
        Field f = TrackedEntityMixin.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Returns whether the handler cancelled the callback, which means vanilla tracking was skipped
     * for this viewer. The CallbackInfo is built as cancellable, without which cancelling would
     * not be allowed.
     */
    static boolean update(TrackedEntityMixin t, ServerPlayer p) throws ReflectiveOperationException {
        Method m = TrackedEntityMixin.class.getDeclaredMethod("servemil$farUpdate", ServerPlayer.class, CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("updatePlayer", true);
        m.invoke(t, p, ci);
        return ci.isCancelled();
    }

    @Test
    void farTrackedEntitiesPairByFlatDistance() throws ReflectiveOperationException {
        ServerPlayer p = Host.player();
        int far = FarView.blocks();
        assertTrue(far > 0);
        Entity rocket = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("serveair:rocket")).create(p.level());
        // The rocket sits far from the origin, so this test's entities stay clear of other tests'
        // areas.
        rocket.moveTo(30900.5, 64, 40.5, 0f, 0f);
        Set<ServerPlayerConnection> seen = new HashSet<>();
        TrackedEntityMixin t = tracked(rocket, seen);
        try {
            // The player is 2 blocks inside the range horizontally but 236 blocks higher. Being
            // added to seenBy shows the vertical gap is not counted.
            p.moveTo(30900.5 + far - 2, 300, 40.5, 0f, 0f);
            assertTrue(update(t, p), "vanilla tracking is skipped");
            assertTrue(seen.contains(p.connection), "height does not count");
            // Stepping 2 blocks beyond the range takes the player back out of seenBy.
            p.moveTo(30900.5 + far + 2, 64, 40.5, 0f, 0f);
            update(t, p);
            assertFalse(seen.contains(p.connection));

            ItemEntity item = new ItemEntity(p.level(), 30900.5, 64, 40.5, new ItemStack(Items.IRON_INGOT));
            assertFalse(update(tracked(item, new HashSet<>()), p), "other entities keep vanilla tracking");
        } finally {
            // The player is put back at the origin even if an assertion fails, so later tests
            // start from the usual spot.
            p.moveTo(0.5, 64, 0.5, 0f, 0f);
        }
    }
}
