/*
 * Laser anti-ballistic block entity. Loaded server instances are indexed like satellites and the
 * index is cleared on server stop. While the block is redstone-powered the laser recharges for
 * BalConfig.laserRecharge() ticks and then fires one pulse through BalFlights.laserEngage; after
 * BalConfig.laserBurst() pulses it overheats and must cool down unpowered for one recharge period.
 * Owner, country and charge are saved with the block.
 */
package com.example.servearms.ballistic;

import com.example.servearms.Countries;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Лазерная ПРО: импульсы по баллистическим целям, пока есть сигнал редстоуна. */
public class LaserBE extends BlockEntity {
    private static final Set<LaserBE> LOADED = ConcurrentHashMap.newKeySet();

    UUID owner;
    String country = "";
    /** Тиков зарядки до следующего импульса. */
    int charge;
    /** Импульсов подряд с последнего остывания. */
    int shots;

    public LaserBE(BlockPos pos, BlockState state) {
        super(BalReg.LASER_BE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    static void clearLoaded() {
        LOADED.clear();
    }

    void setOwnerFrom(ServerPlayer sp) {
        owner = sp.getUUID();
        country = Countries.of(sp);
        setChanged();
    }

    void tick(Level l) {
        if (!(l instanceof ServerLevel sl)) return;
        if (!l.hasNeighborSignal(worldPosition)) {
            // Unpowered: the charge runs up and a full period clears the overheat count.
            if (charge < BalConfig.laserRecharge()) charge++;
            else shots = 0;
            return;
        }
        if (shots >= BalConfig.laserBurst() || ++charge < BalConfig.laserRecharge()) return;
        if (BalFlights.laserEngage(sl, worldPosition, country)) {
            charge = 0;
            shots++;
            setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("country", country);
        tag.putInt("charge", charge);
        tag.putInt("shots", shots);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        country = tag.getString("country");
        charge = tag.getInt("charge");
        shots = tag.getInt("shots");
    }
}
