/* Stand-in for NeoForge's EventHooks (stubs/): helpers that post a NeoForge event and report whether it was cancelled. */
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts EntityPlaceEvent for the block now at the snapshot's position; true when a handler cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        var against = snapshot.getLevel().getBlockState(snapshot.getPos().relative(direction.getOpposite()));
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(snapshot, against, entity);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }
}
