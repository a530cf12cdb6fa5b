/*
 * Block that, once placed, ticks itself every 20 ticks and lets a container directly below feed
 * nearby aircraft. Each tick walks the aircraft in range and offers them the container's stacks
 * slot by slot, stopping at the first stack an aircraft actually uses.
 */
package com.example.serveair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Сервисная площадка: контейнер прямо под ней обслуживает аппараты над площадкой
 *  предметами из своих слотов. */
public class ServicePad extends Block {
    /**
     * A shape a quarter block tall covering the full footprint.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public ServicePad(BlockBehaviour.Properties p) { super(p); }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    protected void onPlace(BlockState s, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Starts the self-rescheduling loop; only the server schedules.
        if (!level.isClientSide) level.scheduleTick(pos, this, 20);
    }

    @Override
    protected void tick(BlockState s, ServerLevel level, BlockPos pos, RandomSource r) {
        // Rescheduled first so the loop keeps going even when no container is found below and the
        // method returns early.
        level.scheduleTick(pos, this, 20); // раз в секунду
        // любой контейнер прямо под площадкой
        if (!(level.getBlockEntity(pos.below()) instanceof Container box)) return;
        // The block's 1×1×1 box grows to 7 wide and 7 deep, then to 6 tall from the pad's base.
        AABB area = new AABB(pos).inflate(3, 0, 3)
                .expandTowards(0, 5, 0); // ±3 блока по сторонам и до 5 блоков вверх
        for (AircraftEntity a : level.getEntitiesOfClass(AircraftEntity.class, area)) {
            if (a.crashing() || a.spool > 0.3f) continue; // падающие и с раскрученным двигателем не обслуживаются
            Spec.Kind k = a.craft().kind();
            for (int i = 0; i < box.getContainerSize(); i++) {
                ItemStack st = box.getItem(i);
                if (st.isEmpty()) continue;
                int before = st.getCount();
                // The live stack from the slot is passed, so whatever service takes from it comes
                // straight out of the container; a drop in count is the only sign it was used.
                a.service(null, st, k); // обслуживание предметом из слота контейнера
                // setChanged marks the container so the changed slot is saved.
                if (st.getCount() < before) { box.setChanged();
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            a.getX(), a.getY() + 1.5, a.getZ(), 3, 0.8, 0.4, 0.8, 0);
                    break; } // не больше одного израсходованного слота на аппарат за проход
            }
        }
    }
}
