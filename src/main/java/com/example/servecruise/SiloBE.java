/*
 * Block entity of a cruise missile silo and the server side of its console. It keeps the owner and
 * country, the loaded missile tier (-1 empty), the hatch, a route of up to four x,z waypoints whose
 * last point is the target, the reload cooldown and a pending launch. handle runs the console ops
 * sent by SiloScreen (1 set waypoint, 2 clear route, 3 hatch, 4 load, 5 unload, 6 launch, 7 next
 * linked silo of the held key, 8 poll) and answers every op with a CruiseNet.SState. A launch waits
 * LAUNCH_DELAY ticks, then tick spawns the missile above the silo and starts the cooldown. Tier,
 * hatch and country reach clients in the update tag for SiloBER.
 */
package com.example.servecruise;

import com.example.serveadmin.AdminSettings;
import com.example.servearms.Countries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/** Шахта крылатой ракеты: состояние и серверная часть пульта. */
public class SiloBE extends BlockEntity {
    /** Тиков от команды «ПУСК» до выхода ракеты. */
    static final int LAUNCH_DELAY = 20;

    /**
     * The owner stays null until setOwnerFrom runs. With no owner, only server operators and
     * same-country players pass rights.
     */
    UUID owner;
    /**
     * An empty country or "*" grants no country-based access in rights.
     */
    String country = "";
    /**
     * tier indexes CruiseReg.MISSILE_ITEMS. The value -1 means the silo is empty and is what load,
     * unload and launch test against.
     */
    int tier = -1;
    /**
     * The hatch is toggled by op 3, and launch refuses while it is closed.
     */
    boolean hatch;
    /** Путевые точки парами x,z; последняя — цель. */
    int[] wps = new int[0];
    /**
     * cooldown counts ticks and is shown rounded up to seconds by (cooldown + 19) / 20. For
     * example, 21 ticks shows as 2 s.
     */
    int cooldown;
    /**
     * While pending is above zero, every console op except poll 8 is answered with the
     * launch-in-progress message.
     */
    int pending;
    /**
     * launchBy is credited to the missile in place of the owner and is cleared once the delay runs
     * out.
     */
    UUID launchBy;
    /** Положение люка для отрисовки: 0 закрыт, 1 открыт (только клиент). */
    public float dispHatch;

    public SiloBE(BlockPos pos, BlockState state) {
        super(CruiseReg.SILO_BE.get(), pos, state);
    }

    public int tier() {
        return tier;
    }

    public boolean hatchOpen() {
        return hatch;
    }

    public String countryId() {
        return country;
    }

    /** Доступ: оператор сервера, владелец или игрок той же страны. */
    boolean rights(ServerPlayer p) {
        // Permission level 2 or higher passes without checking owner or country.
        if (p.hasPermissions(2)) return true;
        if (owner != null && owner.equals(p.getUUID())) return true;
        // A country match is compared against Countries.of for the acting player.
        return !country.isEmpty() && !country.equals("*") && country.equals(Countries.of(p));
    }

    void setOwnerFrom(ServerPlayer p) {
        owner = p.getUUID();
        // The placer's country is stored so that same-country players can use the console and
        // clients can render it.
        country = Countries.of(p);
        sync();
    }

    private void sync() {
        // setChanged marks the silo for saving. sendBlockUpdated with flag 3 makes watching
        // clients receive getUpdatePacket, which carries tier, hatch and country.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    void tick(ServerLevel level) {
        // Saving is marked only when the cooldown reaches 0 or a multiple of 20, so the saved
        // cooldown lags by at most 19 ticks. For example, 41 → 40 marks, and 1 → 0 marks.
        if (cooldown > 0 && (--cooldown == 0 || cooldown % 20 == 0)) setChanged();
        // The launch happens on the tick the counter reaches zero. Missile and route are checked
        // again; if either is missing, nothing spawns, but launchBy is still cleared and clients
        // are synced.
        if (pending > 0 && --pending == 0) {
            if (tier >= 0 && wps.length >= 2) {
                List<int[]> route = new ArrayList<>();
                // Each x,z pair becomes one route point, and a trailing odd int is skipped.
                for (int i = 0; i + 1 < wps.length; i += 2) route.add(new int[]{wps[i], wps[i + 1]});
                CruiseMissileEntity m = new CruiseMissileEntity(CruiseReg.MISSILE.get(), level);
                // The missile spawns at the block centre, one block above the silo.
                m.setPos(worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5);
                m.setup(tier, launchBy != null ? launchBy : owner, country, route);
                level.addFreshEntity(m);
                // The missile is consumed and the reload cooldown starts from CruiseConfig.
                tier = -1;
                cooldown = CruiseConfig.cooldown();
            }
            launchBy = null;
            sync();
        }
    }

    /** Длина маршрута по горизонтали: от шахты через все точки, блоков. */
    private double routeLen() {
        // The length starts at the block centre, but waypoints are raw ints. For example, from a
        // silo at 0,0 (centre 0.5,0.5) through 3,4 and then 3,14: hypot(2.5,3.5) ≈ 4.30, plus 10,
        // ≈ 14.30.
        double len = 0, px = worldPosition.getX() + 0.5, pz = worldPosition.getZ() + 0.5;
        for (int i = 0; i + 1 < wps.length; i += 2) {
            len += Math.hypot(wps[i] - px, wps[i + 1] - pz);
            px = wps[i];
            pz = wps[i + 1];
        }
        return len;
    }

    /** Открыто ли небо над люком. */
    private boolean sky() {
        // The sky is tested from the block above the silo, so any block there blocks a launch.
        return level != null && level.canSeeSky(worldPosition.above());
    }

    /** Привязки ключа-пульта в руке игрока (основная, затем вторая рука). */
    private static List<SiloKeyItem.Link> keyLinks(Player p) {
        // The main hand is checked first; the links of the first key found are returned.
        for (ItemStack st : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()}) {
            if (st.getItem() instanceof SiloKeyItem) return SiloKeyItem.links(st);
        }
        return List.of();
    }

    private SiloKeyItem.Link link() {
        // The link is the dimension id plus position, and is matched against the key's links with
        // contains and indexOf.
        return new SiloKeyItem.Link(level.dimension().location().toString(), worldPosition);
    }

    CruiseNet.SState state(ServerPlayer p, boolean open, String msg) {
        List<SiloKeyItem.Link> links = keyLinks(p);
        int[] have = new int[3];
        for (ItemStack s : p.getInventory().items) {
            // Only tiers 0 to 2 are counted in the main inventory list, one array slot per tier.
            if (s.getItem() instanceof CruiseMissileItem m && m.tier() >= 0 && m.tier() < 3) have[m.tier()] += s.getCount();
        }
        // used is the number of silos that SiloData lists under this player's key.
        int used = SiloData.get(p.getServer()).list(SiloBlock.key(p)).size();
        return new CruiseNet.SState(worldPosition, open, rights(p), country, tier, hatch, pending > 0,
                (cooldown + 19) / 20, wps.clone(), wps.length / 2, (int) routeLen(), CruiseConfig.maxRange(),
                used, CruiseConfig.maxSilos(), have, Math.max(0, links.indexOf(link())), links.size(), msg, sky());
    }

    void openFor(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, state(p, true, ""));
    }

    /** Пульт по ключу: шахта из привязки, если её чанк загружен. */
    static void openLink(ServerPlayer p, SiloKeyItem.Link link) {
        // Both the dimension and the loaded chunk are checked before the block entity is read. A
        // missing dimension, an unloaded chunk or a replaced block only gives the player the
        // action-bar message.
        ServerLevel lv = p.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(link.dim())));
        if (lv == null || !lv.hasChunkAt(link.pos()) || !(lv.getBlockEntity(link.pos()) instanceof SiloBE be)) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal("Шахта недоступна: она не загружена или разрушена."), true);
            return;
        }
        be.openFor(p);
    }

    static void handle(ServerPlayer p, CruiseNet.SAct act) {
        // The silo must be in the player's current level and in a loaded chunk; otherwise the act
        // is ignored with no reply.
        if (!(p.level() instanceof ServerLevel sl) || !sl.hasChunkAt(act.pos())
                || !(sl.getBlockEntity(act.pos()) instanceof SiloBE be)) return;
        List<SiloKeyItem.Link> links = keyLinks(p);
        // 100 is 10 squared, so a player within 10 blocks of the silo centre, or holding a key
        // linked to it, may act. Anyone else is silently ignored.
        boolean near = p.distanceToSqr(act.pos().getX() + 0.5, act.pos().getY() + 0.5, act.pos().getZ() + 0.5) <= 100;
        if (!near && !links.contains(be.link())) return;
        // Poll 8 works without rights. Every other op from a player without rights gets the state
        // plus a refusal.
        if (act.op() != 8 && !be.rights(p)) {
            PacketDistributor.sendToPlayer(p, be.state(p, false, "Нет прав на эту шахту."));
            return;
        }
        if (act.op() == 7) {
            int i = links.indexOf(be.link());
            // op 7 steps a positions through the key's links, wrapping with floorMod. For example,
            // index 0, a = -1 and 3 links gives link 2. If this silo is unlinked or is the only
            // link, op 7 falls through to the default empty message.
            if (i >= 0 && links.size() > 1) {
                openLink(p, links.get(Math.floorMod(i + act.a(), links.size())));
                return;
            }
        }
        // A pending launch refuses every op except poll, including op 7 when it falls through.
        String msg = be.pending > 0 && act.op() != 8 ? "Пуск уже идёт." : switch (act.op()) {
            case 1 -> be.setWaypoint(act.a(), act.x(), act.z());
            case 2 -> {
                be.wps = new int[0];
                yield "Маршрут сброшен.";
            }
            case 3 -> {
                be.hatch = !be.hatch;
                yield be.hatch ? "Люк открыт." : "Люк закрыт.";
            }
            case 4 -> be.load(p, act.a());
            case 5 -> be.unload(p);
            case 6 -> be.launch(p);
            default -> "";
        };
        // Every op except poll resyncs, even a refused one.
        if (act.op() != 8) be.sync();
        PacketDistributor.sendToPlayer(p, be.state(p, false, msg));
    }

    private String setWaypoint(int row, int x, int z) {
        int n = wps.length / 2;
        // Rows must be filled in order, up to four. row == n appends and a lower row overwrites.
        // For example, with 2 points set, row 2 adds a third point and row 3 is refused.
        if (row < 0 || row > n || row >= 4) return "Нет точки T" + (n + 1) + ": задавайте маршрут по порядку.";
        if (row == n) wps = Arrays.copyOf(wps, wps.length + 2);
        else wps = wps.clone();
        wps[row * 2] = x;
        wps[row * 2 + 1] = z;
        return "Точка T" + (row + 1) + " задана.";
    }

    private String load(ServerPlayer p, int t) {
        // A loaded silo refuses a second missile.
        if (tier >= 0) return "Нет места: шахта уже заряжена.";
        if (t < 0 || t >= CruiseReg.MISSILE_ITEMS.size()) return "Нет такой ракеты.";
        for (ItemStack s : p.getInventory().items) {
            if (s.getItem() instanceof CruiseMissileItem m && m.tier() == t) {
                // One missile is taken from the first matching stack in the main inventory.
                s.shrink(1);
                tier = t;
                return "Ракета загружена.";
            }
        }
        return "Нет ракеты этого типа в инвентаре.";
    }

    private String unload(ServerPlayer p) {
        if (tier < 0) return "Нет ракеты в шахте.";
        ItemStack st = new ItemStack(CruiseReg.MISSILE_ITEMS.get(tier).get());
        // A full inventory drops the missile at the player's feet instead.
        if (!p.getInventory().add(st)) p.drop(st, false);
        tier = -1;
        return "Ракета выгружена.";
    }

    private String launch(ServerPlayer p) {
        // The checks run in order and return the first failing message. Only when all pass does
        // the delay start.
        if (!AdminSettings.flag("cruise.enabled", true)) return "Пуск невозможен: крылатые ракеты отключены администратором.";
        if (tier < 0) return "Нет ракеты в шахте.";
        if (wps.length < 2) return "Нет маршрута: задайте хотя бы цель.";
        if (cooldown > 0) return "Пуск невозможен: перезарядка " + (cooldown + 19) / 20 + " с.";
        if (!hatch) return "Пуск невозможен: люк закрыт.";
        if (!sky()) return "Пуск невозможен: небо над шахтой закрыто.";
        double len = routeLen();
        // The route length must lie between CruiseConfig.minRoute and maxRange, inclusive of both
        // ends.
        if (len < CruiseConfig.minRoute()) return "Пуск невозможен: маршрут короче " + CruiseConfig.minRoute() + " блоков.";
        if (len > CruiseConfig.maxRange()) return "Пуск невозможен: маршрут длиннее " + CruiseConfig.maxRange() + " блоков.";
        pending = LAUNCH_DELAY;
        launchBy = p.getUUID();
        return "ПУСК!";
    }

    @Override
    protected void saveAdditional(CompoundTag tg, HolderLookup.Provider lookup) {
        super.saveAdditional(tg, lookup);
        if (owner != null) tg.putUUID("Owner", owner);
        tg.putString("Country", country);
        tg.putInt("Tier", tier);
        tg.putBoolean("Hatch", hatch);
        tg.putIntArray("Wps", wps);
        tg.putInt("Cd", cooldown);
        tg.putInt("Pend", pending);
        // launchBy and pending are saved so a launch under way survives a reload.
        if (launchBy != null) tg.putUUID("LaunchBy", launchBy);
    }

    @Override
    protected void loadAdditional(CompoundTag tg, HolderLookup.Provider lookup) {
        super.loadAdditional(tg, lookup);
        owner = tg.hasUUID("Owner") ? tg.getUUID("Owner") : null;
        country = tg.getString("Country");
        // A missing Tier must load as -1, because getInt's default of 0 would mean a tier-0
        // missile.
        tier = tg.contains("Tier") ? tg.getInt("Tier") : -1;
        hatch = tg.getBoolean("Hatch");
        int[] w = tg.getIntArray("Wps");
        // The saved route is trimmed to an even length of at most 8 ints. For example, 9 ints
        // become 8 and 5 become 4.
        wps = Arrays.copyOf(w, Math.min(8, w.length & ~1));
        cooldown = tg.getInt("Cd");
        pending = tg.getInt("Pend");
        launchBy = tg.hasUUID("LaunchBy") ? tg.getUUID("LaunchBy") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Only the fields SiloBER needs are sent; route, owner, cooldown and pending stay on the
        // server.
        CompoundTag tg = new CompoundTag();
        tg.putInt("Tier", tier);
        tg.putBoolean("Hatch", hatch);
        tg.putString("Country", country);
        return tg;
    }

    @Override
    public void handleUpdateTag(CompoundTag tg, HolderLookup.Provider lookup) {
        tier = tg.getInt("Tier");
        hatch = tg.getBoolean("Hatch");
        country = tg.getString("Country");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's contents to the client.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider lookup) {
        CompoundTag tg = pkt.getTag();
        // An empty or missing tag is ignored so the client's fields are not reset.
        if (tg != null && !tg.isEmpty()) handleUpdateTag(tg, lookup);
    }
}
