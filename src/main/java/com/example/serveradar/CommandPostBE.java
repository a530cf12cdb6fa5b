/*
 * Holds the saved state of one air defense command post and keeps a server-side registry of loaded
 * posts, grouped by dimension. onLoad adds a post to its dimension's set and setRemoved takes it
 * out, so all() only sees posts that loaded on the server. The owner UUID, country and capital
 * flag persist through saveAdditional and loadAdditional. The cd, threats and covered counters are
 * never written to NBT. radius() and friendlyTo() derive the post's coverage and who may see it
 * from those saved fields plus the radar config.
 */
package com.example.serveradar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Air defense command post: covers a sector of {@code postRadius} around the post, multiplied by
 * {@code capitalMult} for a capital and clamped to {@code aaRange}. Posts are tracked per
 * dimension on the server side.
 */
public class CommandPostBE extends BlockEntity {
    /**
     * Concurrent map of concurrent key sets, so iteration in all() does not throw while posts
     * register or leave. Entries are block entity instances compared by identity, because the
     * class does not override equals.
     */
    private static final Map<ResourceKey<Level>, Set<CommandPostBE>> ALL =
            new ConcurrentHashMap<>();

    UUID owner;
    String ownerCountry = "";
    boolean capital;
    int cd;
    /**
     * Shown in the status message by CommandPostBlock. It is not saved, so it reads zero again
     * after a reload.
     */
    int threats;
    int covered;

    public CommandPostBE(BlockPos pos, BlockState state) {
        super(Reg.POST_BE.get(), pos, state);
    }

    /** Sector radius in blocks (capitals are multiplied by the coefficient, clamped to aaRange). */
    public int radius() {
        // Worked example: with postRadius 200, capitalMult 1.5 and aaRange 256, a capital gives
        // min(300, 256) = 256 and a base post gives 200. The clamp applies to base posts too, and
        // Math.round turns the double back into whole blocks.
        return (int) Math.round(
                Math.min(RadarConfig.postRadius() * (capital ? RadarConfig.capitalMult() : 1.0),
                        RadarConfig.aaRange()));
    }

    public Vec3 center() {
        return Vec3.atCenterOf(worldPosition);
    }

    public boolean isCapital() {
        return capital;
    }

    public String ownerCountry() {
        return ownerCountry;
    }

    void setOwner(ServerPlayer p) {
        owner = p.getUUID();
        // Countries.of may return "" (no data) or "*" (API unavailable). Both are stored as they
        // are, and friendlyTo and the placement message treat them as having no country.
        ownerCountry = Countries.of(p);
        setChanged();
    }

    /** Is the player in the post's country (or its owner): allowed to see the post. */
    boolean friendlyTo(UUID who, String country) {
        // The owner always matches, even when the stored country is "" or "*".
        if (owner != null && owner.equals(who)) {
            return true;
        }
        // "" and "*" never match anyone, so without real country data only the owner passes here.
        return !ownerCountry.isEmpty() && !ownerCountry.equals("*")
                && ownerCountry.equals(country);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("Country", ownerCountry);
        tag.putBoolean("Capital", capital);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // The owner is optional: a tag saved without one leaves the field untouched rather than
        // reading a default UUID.
        if (tag.hasUUID("Owner")) {
            owner = tag.getUUID("Owner");
        }
        // A missing key reads as "" and false, which gives an ownerless base post.
        ownerCountry = tag.getString("Country");
        capital = tag.getBoolean("Capital");
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server instance registers. In single player the client and server share this
        // static map, so the client copy would otherwise land in the same dimension's set.
        if (level != null && !level.isClientSide) {
            ALL.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet()).add(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            // A null set means no post was ever registered for this dimension.
            Set<CommandPostBE> s = ALL.get(level.dimension());
            if (s != null) {
                s.remove(this);
            }
        }
    }

    /** All command posts in the level (alive, not removed). */
    public static List<CommandPostBE> all(ServerLevel level) {
        Set<CommandPostBE> s = ALL.get(level.dimension());
        List<CommandPostBE> out = new ArrayList<>();
        if (s != null) {
            for (CommandPostBE p : s) {
                // Also filters by isRemoved, so a removed post is never returned even while it is
                // still in the set. The result is a fresh list that callers may change freely.
                if (!p.isRemoved()) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Clear the registry. */
    static void clearAll() {
        // Empties every dimension's set. Posts that load afterwards register again through onLoad.
        ALL.clear();
    }
}
