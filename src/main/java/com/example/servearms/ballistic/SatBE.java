/*
 * Satellite block entity whose server-side instances are kept in a shared concurrent index, so
 * country-wide counts read that set instead of scanning the world. onLoad adds an instance and
 * setRemoved drops it. tick samples redstone power, and online() combines that sample with hp and
 * with a country copied from the owner by setOwnerFrom. count, watchers and anyWatcher all filter
 * the index by online() and compare each country against the shooter's.
 */
package com.example.servearms.ballistic;

import com.example.servearms.Countries;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** BE do satélite; instâncias carregadas no servidor ficam indexadas para a contagem. */
public class SatBE extends BlockEntity {
    /**
     * A concurrent set is used because entries may be read while load and removal events change
     * it; it holds server instances only.
     */
    private static final Set<SatBE> LOADED = ConcurrentHashMap.newKeySet();

    UUID owner; String ownerName = "", country = ""; int hp = 100;
    private boolean powered;

    public SatBE(BlockPos p, BlockState s) {
        super(BalReg.SAT_BE.get(), p, s);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client copies are never indexed, so counts reflect server state only.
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
        this.owner = sp.getUUID();
        this.ownerName = sp.getGameProfile().getName();
        this.country = Countries.of(sp);
        setChanged();
    }

    void tick(Level l) {
        // Power is sampled once every 20 game ticks. The field is not saved, so after a load it
        // reads false until tick next samples it.
        if (l.getGameTime() % 20 == 0) {
            powered = l.hasNeighborSignal(worldPosition);
        }
    }

    public boolean online() {
        // A satellite whose country is empty or equal to "*" never counts as online.
        return powered && hp > 0 && !country.isEmpty() && !country.equals("*");
    }
    public String country() {
        return country;
    }

    /**
     * Pontos de satélite sobre um alvo: satélites carregados e online() do país
     * alvo que não sejam do país atirador. A contagem lê um índice mantido pelos
     * eventos de load/remove, sem varrer BlockEntities.
     */
    public static int count(String target, String shooter) {
        // A satellite counts only when its country equals the target and differs from the shooter,
        // so target "A" with shooter "A" always yields 0.
        int c = 0;
        for (SatBE s : LOADED) {
            if (!s.isRemoved() && s.online()
                    && s.country.equals(target) && !s.country.equals(shooter)) c++;
        }
        return c;
    }

    public static Set<String> watchers(String shooter) {
        Set<String> out = new HashSet<>();
        // Collects each distinct foreign country that has at least one online satellite; the
        // shooter's own country is never included.
        for (SatBE s : LOADED) {
            if (!s.isRemoved() && s.online() && !s.country.equals(shooter)) out.add(s.country);
        }
        return out;
    }

    public static boolean anyWatcher(String shooter) {
        return !watchers(shooter).isEmpty();
    }

    @Override
    protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        if (owner != null) {
            t.putUUID("Owner", owner);
        }
        t.putString("OwnerName", ownerName);
        t.putString("Country", country);
        t.putInt("Hp", hp);
    }

    @Override
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        owner = t.hasUUID("Owner") ? t.getUUID("Owner") : null;
        ownerName = t.getString("OwnerName");
        country = t.getString("Country");
        // A missing Hp key restores the default of 100 rather than 0.
        hp = t.contains("Hp") ? t.getInt("Hp") : 100;
    }
}
