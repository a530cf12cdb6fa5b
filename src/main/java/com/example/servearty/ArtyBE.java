/*
 * Server-side state and logic for a howitzer block. Players send numbered actions through handle,
 * which checks rate, reach, rights and an admin switch, then dispatches to aiming, loading,
 * firing, crew, upgrade and container-link routines and replies with a full state snapshot. Every
 * server tick cools the barrel, turns the current angles toward the target angles, seats a
 * finished reload and fires a pending map shot once the barrel settles. Firing spawns a shell
 * entity, writes a journal row and alerts foreign radars; when the shell lands, onImpact finds
 * this block by position and records the result and miss distance. Turret, ammunition, crew,
 * upgrade and journal state persist in NBT, while only the angles, country and last-fire time
 * reach clients through block updates.
 */
package com.example.servearty;

import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.example.servearms.CoordsRule;
import com.example.servearms.Countries;
import com.example.servearms.ServerActionGate;
import com.example.servearms.Snd;
import com.example.serveradar.RadarStationBE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One instance per placed howitzer. State changes come through tick and handle, which both require
 * a ServerLevel; the client copy only receives the fields written by getUpdateTag.
 */
public class ArtyBE extends BlockEntity {

    // нагрев ствола за выстрел по заряду
    static final double[] HEAT_PER_SHOT = {8.0, 14.0, 22.0};
    /**
     * Counter-battery detection radius in blocks.
     */
    static final int CB_RANGE = 2500;
    // время последнего действия игрока (троттлинг пакетов)
    private static final Map<UUID, Long> LAST_ACT = new HashMap<>();
    // время последнего оповещения страны о пуске
    private static final Map<String, Long> LAST_TOAST = new HashMap<>();
    /**
     * Shared by all howitzers for the Gaussian launch-angle scatter in fire.
     */
    private static final Random RND = new Random();

    // ---- турель ----
    UUID owner;
    /**
     * Filled from the placing player by setOwnerFrom and shown back to clients.
     */
    String ownerName = "";
    /**
     * An empty country or "*" never gives other players access in rights; any other value lets
     * players of that country use the gun.
     */
    String country = "";
    /**
     * Degrees within -180..180 after wrap. With yaw 0 the barrel points to +Z and with yaw 90 to
     * -X, as the sin/cos terms in fire show.
     */
    float yaw;          // 0 = на юг (+Z)
    /**
     * Elevation in degrees; tick clamps every step to 10..80.
     */
    float el = 20f;
    /**
     * Target angles set by aim and nudge; tick moves yaw and el toward them at a limited speed.
     */
    float tYaw, tEl = 20f;
    /**
     * True once aim or nudge has produced target angles; fire and tickMapShot both require it.
     */
    boolean aimed;
    // ожидающий выстрел по точке с карты
    private UUID mapShooter;
    private double mapX;
    private double mapZ;
    /**
     * True after nudge. fire then computes the landing point from the current angles, and
     * refTarget offers no aim point.
     */
    boolean manual;
    /**
     * Trajectory of the last automatic solution, reused when load re-solves for a new charge.
     */
    boolean aimHigh;
    /**
     * Charge the target angles were computed for; fire refuses when it differs from loadedCharge.
     */
    int aimCharge = 1;
    /**
     * Kept so load can re-solve for a new charge, fire can re-check the solution and log the
     * target, and refTarget can measure misses.
     */
    double ax,          // последние принятые координаты цели
           ay,
           az;
    // маркер корректировщика
    boolean obs;
    double ox, oy, oz;
    // зарядка
    int loadedShell = -1, loadedCharge;
    /**
     * Shell being loaded; tick moves it into loadedShell when reloadLeft reaches zero.
     */
    int pendShell = -1, pendCharge;
    /**
     * Ticks left in the current reload and its total length; the total is only reported to the
     * client.
     */
    int reloadLeft, reloadTotal;
    // апгрейды по трекам ArtyConfig.TRACK — уровни 0..4
    final int[] upg = new int[3];
    // нагрев
    float heat;
    /**
     * Blocks firing until tick sees heat below 60.
     */
    boolean locked;
    /**
     * Game time of the last shot, sent to clients in the update tag.
     */
    long lastFire=-1000L;   // анимация отдачи на клиенте
    /**
     * Container chosen by the player. While it is set, container never scans nearby blocks, even
     * if this position is unusable.
     */
    BlockPos link;
    // экипаж: наводчик и заряжающий
    UUID gunner, loader;
    String gunnerName = "", loaderName = "";
    // следы падений {x, z, y, время, jid}
    final java.util.List<double[]> impacts = new java.util.ArrayList<>();
    /**
     * Caps for the impact trail and the shot journal.
     */
    static final int MAX_IMPACTS = 10, MAX_JOURNAL = 50;
    // журнал выстрелов {jid, ts, shooter, shellId, charge, targetX, targetZ, result}
    final java.util.List<String[]> journal = new java.util.ArrayList<>();
    /**
     * Last issued shot id. It is persisted so ids stay unique across saves and onImpact can match
     * a journal row.
     */
    long jidSeq;
    // локальная анимация (только для рендера, на сервере не сохраняется)
    public float dispYaw, dispEl;
    /**
     * Lets the first client update snap the display angles to the real ones.
     */
    private boolean dispInit;
    /**
     * Counter that spaces out syncs while the barrel is turning.
     */
    private int syncTick;
    /**
     * Turning state of the previous tick, used to send one last sync after motion stops.
     */
    private boolean moving;
    /**
     * Game time of the last motor sound.
     */
    private long lastMotorSound;

    /**
     * NBT keys used when the howitzer is carried as an item: upgrades, shell, charge and whether
     * the shell was still reloading.
     */
    static final String ITEM_TAG = "ArtyUpg",
            ITEM_SHELL = "ArtyShell", ITEM_CHARGE = "ArtyCharge", ITEM_PEND = "ArtyPend";

    public ArtyBE(BlockPos pos, BlockState state) {
        super(ArtyReg.HOWITZER_BE.get(), pos, state);
    }

    /** точка вращения ствола */
    public Vec3 pivot() {
        // Centre of the block, one block above its base. All ballistics, aiming, range checks and
        // the barrel clip start here.
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + ArtyConfig.PIVOT_Y, worldPosition.getZ() + 0.5);
    }

    /**
     * Maps any angle into -180..180 so differences take the short way round: wrap(190) gives -170
     * and wrap(-370) gives -10.
     */
    private static double wrap(double deg) {
        double a = deg % 360;
        if (a > 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    /** бонус полного расчёта: наводчик и заряжающий — разные игроки */
    private boolean crewBonus() {
        // True only when both seats are filled by different players.
        return gunner != null && loader != null && !gunner.equals(loader);
    }

    // ---- публичное состояние для баллистики/рендера снарядов/радара ----
    public String countryId() {
        return country;
    }

    public float yaw() {
        return yaw;
    }

    public float el() {
        return el;
    }

    public long lastFire() {
        return lastFire;
    }

    /** доступ: op/владелец/игрок той же страны */
    boolean rights(ServerPlayer p) {
        // Operator permission level 2 or ownership always passes. Otherwise the gun must have a
        // real country (not empty, not "*") equal to the player's.
        if (p.hasPermissions(2)) return true;
        if (owner != null && owner.equals(p.getUUID())) return true;
        String pc = Countries.of(p);
        return !country.isEmpty() && !country.equals("*") && country.equals(pc);
    }

    void setOwnerFrom(ServerPlayer p) {
        // Called with the placing player; sync pushes the new country to clients at once.
        owner = p.getUUID();
        ownerName = p.getGameProfile().getName();
        country = Countries.of(p);
        setChanged();
        sync();
    }

    void sync() {
        // Marks the block for saving and asks the level to resend it, which delivers
        // getUpdatePacket to clients. Flag 3 combines the standard update and notify bits.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // ================= серверный тик =================

    public void tick(Level lvl) {
        // Client copies do nothing here; their angles arrive through handleUpdateTag.
        if (!(lvl instanceof ServerLevel sl)) return;
        long gt = sl.getGameTime();
        // нагрев/охлаждение
        if (locked && heat < 60f) locked = false;                 // разблок при остывании до 60%
        // Cooling per tick is 0.12 × (1 + 0.05 × upg[1]). At level 4 that is 0.144 per tick, about
        // 2.9 per second, so going from 100 to below 60 takes about 14 s.
        if (heat > 0f)
            heat = Math.max(0f, heat - (float)(0.12 * (1 + 0.05 * upg[1])));  // охлаждение растёт со вторым апгрейдом
        // раз в секунду проверяем, на месте ли расчёт
        if (gt % 20 == 0) checkCrew(sl);
        // поворот к целевым углам
        double spd = ArtyConfig.SLEW_BASE * ArtyConfig.SLEW_MULT[upg[0]] * (crewBonus() ? 1.25 : 1.0);
        // The yaw difference is wrapped, so a turn from 170 to -170 is 20° rather than -340°;
        // elevation is a plain difference.
        double dy = wrap(tYaw - yaw), de = tEl - el;
        // Differences within 0.01° count as settled; tickMapShot uses the same tolerance.
        boolean slewing = Math.abs(dy) > 0.01 || Math.abs(de) > 0.01;
        if (slewing) {
            // Each axis moves at most spd per tick. With dy = 5 and spd = 1.2, yaw advances 1.2
            // this tick. Elevation stays within 10..80 whatever tEl holds.
            yaw = (float) wrap(yaw + Mth.clamp(dy, -spd, spd));
            el = (float) Mth.clamp(el + Mth.clamp(de, -spd, spd), ArtyBallistics.MIN_EL, ArtyBallistics.MAX_EL);
            // звук привода не чаще раза в 12 тиков
            if (gt - lastMotorSound >= 12) {
                lastMotorSound = gt;
                Snd.at(sl, worldPosition, "art_motor", SoundSource.BLOCKS, 1.2f, 1.0f);
            }
        }
        // во время поворота синхронизируем каждые 2 тика и ещё раз после остановки
        if (slewing || moving) {
            // syncTick is pre-incremented, so every second turning tick syncs. On the first tick
            // after stopping, slewing is false while moving is still true, which gives one final
            // sync with the settled angles.
            if (++syncTick % 2 == 0 || !slewing) sync();
        }
        moving = slewing;
        // перезарядка → досылание в ствол
        if (reloadLeft > 0 && --reloadLeft == 0 && pendShell >= 0) {
            loadedShell = pendShell;
            loadedCharge = pendCharge;
            pendShell = -1;
            Snd.at(sl, worldPosition, "art_reload", SoundSource.BLOCKS, 3f, 1.15f);
            sync();
        }
        // Runs after turning and reloading, so a map shot can fire on the same tick the barrel
        // settles.
        tickMapShot(sl);
        // вьюверы получают свежее состояние ~2 раза в секунду
        if (gt % 10 == 0) pushViewers(sl);
    }

    // ===== экипаж =====

    /** выкидываем из расчёта вышедших, наблюдателей и отошедших дальше ~4.5 блоков */
    private void checkCrew(ServerLevel sl) {
        // Only marks the entity changed; the cleared names reach players with the next state
        // packet.
        boolean changed = false;
        if (gunner != null && !crewOk(sl, gunner)) {
            gunner = null;
            gunnerName = "";
            changed = true;
        }
        if (loader != null && !crewOk(sl, loader)) {
            loader = null;
            loaderName = "";
            changed = true;
        }
        if (changed) setChanged();
    }

    private boolean crewOk(ServerLevel sl, UUID id) {
        // A player counts as crew only while online, in this level, not spectating and within
        // squared distance 20 of the block centre, about 4.47 blocks.
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
        if (p == null || p.level() != sl || p.isSpectator()) return false;
        if (p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > 20)
            return false;
        return true;
    }

    private void pushViewers(ServerLevel sl) {
        // ArtyNet.VIEW maps each player to the howitzer whose screen is open. Removal goes through
        // the iterator so entries can be dropped while walking the map.
        Iterator<Map.Entry<UUID, BlockPos>> it = ArtyNet.VIEW.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, BlockPos> e = it.next();
            if (!e.getValue().equals(worldPosition)) continue;
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(e.getKey());
            // Viewers who are offline, in another level or more than 10 blocks away (squared 100)
            // lose their entry and stop getting updates. The rest get a state without patterns or
            // journal.
            if (p == null || p.level() != sl || p.distanceToSqr(worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > 100) {
                it.remove();
                continue;
            }
            PacketDistributor.sendToPlayer(p, state(p, false, false, ""));
        }
    }

    // ================= действия оператора =================

    void openFor(ServerPlayer p) {
        // Refuses without rights. Otherwise it registers the viewer and sends the full state with
        // patterns and journal.
        if (!rights(p)) {
            p.displayClientMessage(Component.literal("Чужая гаубица: доступ только владельцу и своей стране."), true);
            return;
        }
        ArtyNet.VIEW.put(p.getUUID(), worldPosition);
        PacketDistributor.sendToPlayer(p, state(p, true, true, ""));
    }

    /**
     * Ops: 0 open, 1 aim, 2 load, 3 fire, 4 nudge, 5 upgrade, 6 unload, 7 marker, 8 and 9 fixed
     * notices, 10 link, 11 unlink, 12 crew, 13 close, 15 map fire; any other op only refreshes the
     * state. Checks run in this order: rate limit, close, anti-cheat gate, loaded chunk and block
     * entity, 10-block reach, rights, admin switch, nudge speed.
     */
    static void handle(ServerPlayer p, ArtyNet.AAct act) {
        // открытие, закрытие, подстройка и огонь с карты идут без ограничения частоты
        long now = System.currentTimeMillis();
        Long last = LAST_ACT.get(p.getUUID());
        // Other ops arriving within 250 ms of the player's last recorded action are dropped with
        // no reply. Op 0 never records a time, so opening the screen does not delay the next
        // action.
        if (act.op() != ArtyNet.OPEN && act.op() != ArtyNet.CLOSE && act.op() != ArtyNet.NUDGE && act.op() != ArtyNet.MAP_FIRE
                && last != null && now - last < 250) return;
        if (act.op() != ArtyNet.OPEN) LAST_ACT.put(p.getUUID(), now);
        // Closing only removes the viewer entry and sends no reply.
        if (act.op() == ArtyNet.CLOSE) {
            ArtyNet.VIEW.remove(p.getUUID());
            return;
        }
        if (!AntiCheat.gate(p, "arty", act.op(), act.x(), act.y(), act.z())) return;
        if (!(p.level() instanceof ServerLevel sl)
                || !sl.hasChunkAt(act.pos())                                          // чанк мог выгрузиться
                || !(sl.getBlockEntity(act.pos()) instanceof ArtyBE be)) return;
        // Squared 100, so the player must be within 10 blocks of the block centre.
        if (p.distanceToSqr(act.pos().getX() + 0.5, act.pos().getY() + 0.5, act.pos().getZ() + 0.5) > 100) return;
        if (!be.rights(p)) {
            PacketDistributor.sendToPlayer(p, be.state(p, false, false, "Нет прав на эту гаубицу."));
            return;
        }
        // аварийный рубильник админа: открытие экрана остаётся доступным
        if (act.op() != ArtyNet.OPEN && !AdminSettings.flag("arty.enabled", true)) {
            PacketDistributor.sendToPlayer(p, be.state(p, false, false, "Артиллерия отключена администратором."));
            return;
        }
        // подстройка не может быть быстрее максимальной скорости поворота с полным расчётом
        if (act.op() == ArtyNet.NUDGE
                && !AntiCheat.aimDelta(p, "arty", Math.abs(act.x()) + Math.abs(act.y()),
                        ArtyConfig.SLEW_BASE * ArtyConfig.SLEW_MULT[ArtyConfig.SLEW_MULT.length - 1] * 1.25)) {
            // The allowed nudge |x| + |y| is the fastest possible turn per tick: SLEW_BASE × the last
            // SLEW_MULT entry × the 1.25 crew factor. A faster request is refused before any state
            // changes.
            PacketDistributor.sendToPlayer(p, be.state(p, false, false, "Подстройка слишком быстрая."));
            return;
        }
        // A fire request from an unready gun is only reported to AntiCheat.soft; fire still runs
        // and returns its own refusal.
        if (act.op() == ArtyNet.FIRE) {
            // выстрел из неготового орудия — подозрительный пакет
            if (be.loadedShell < 0 || be.reloadLeft > 0 || !be.aimed || be.locked)
                AntiCheat.soft(p, "arty", "выстрел без готовности орудия");
        }
        // любое ручное действие отменяет ожидающий выстрел с карты
        if (act.op() != ArtyNet.OPEN && act.op() != ArtyNet.CLOSE && act.op() != ArtyNet.JOURNAL && act.op() != ArtyNet.MAP_FIRE) be.mapShooter = null;
        // Every branch yields a status text, and an empty string clears the client's status line.
        // Ops other than 0, 13, 14 and 15 have just cancelled any pending map shot.
        String err = switch (act.op()) {
            case ArtyNet.OPEN -> { // открыт экран
                ArtyNet.VIEW.put(p.getUUID(), act.pos());
                yield "";
            }
            // Bit 0 of b requests a high trajectory. Bit 1 selects overview mode, where the server
            // replaces y with the terrain height.
            case ArtyNet.AIM -> be.aim(act.a(), (act.b() & 1) != 0, (act.b() & 2) != 0, act.x(), act.y(), act.z());
            case ArtyNet.LOAD -> be.load(p, act.a(), act.b());
            case ArtyNet.FIRE -> be.fire(p, sl);
            case ArtyNet.NUDGE -> be.nudge(act.x(), act.y(), act.a());
            case ArtyNet.UPGRADE -> be.upgrade(p, act.a());
            case ArtyNet.UNLOAD -> be.unload(p);
            case ArtyNet.MARK -> be.mark(act.x(), act.y(), act.z());
            // Ops 8 and 9 change nothing and only return fixed notices.
            case ArtyNet.CORRECT -> "Поправка по промаху убрана: выберите точку на карте и наведите заново.";
            case ArtyNet.REPAIR -> "Износа ствола больше нет: ремонт не нужен.";
            case ArtyNet.LINK -> be.linkLooked(p, sl);
            // Clearing the link lets container scan around the block again.
            case ArtyNet.UNLINK -> {
                be.link = null;
                be.setChanged();
                yield "Контейнер отвязан.";
            }
            case ArtyNet.CREW -> be.crew(p, act.a());
            case ArtyNet.MAP_FIRE -> be.mapFire(p, sl, act.x(), act.z());
            default -> "";
        };
        // ответ запросившему: свежий state + сообщение (пусто = подпись очищается)
        PacketDistributor.sendToPlayer(p, be.state(p, false, act.op() == ArtyNet.OPEN || act.op() == ArtyNet.JOURNAL, err == null ? "" : err));
    }

    /** наведение по точке на карте: высоту берёт сервер, заряд подбирается автоматически
     *  (с доплатой или возвратом пороха), выстрел произойдёт, когда орудие довернётся */
    private String mapFire(ServerPlayer p, ServerLevel sl, double x, double z) {
        // The same player repeating the same point while it is pending is rejected, so the shot is
        // not planned twice.
        if (mapShooter != null && mapShooter.equals(p.getUUID()) && mapX == x && mapZ == z)
            return "Выстрел по этой точке уже выполняется.";
        // Any previous map shot and aim are cleared first, so every early return below leaves the
        // gun unaimed.
        mapShooter = null;
        aimed = false;
        setChanged();
        if (loadedShell < 0 || reloadLeft > 0)
            return "Сначала зарядите орудие и дождитесь готовности.";
        if (locked) return "Ствол перегрет: дождитесь охлаждения.";
        Vec3 pv = pivot();
        // Non-finite points, points beyond the largest charge's range and points outside the world
        // border are refused before terrainY loads a chunk for them.
        if (!Double.isFinite(x) || !Double.isFinite(z)
                || Math.hypot(x - pv.x, z - pv.z) > ArtyBallistics.MAX_RANGE[2]
                || !sl.getWorldBorder().isWithinBounds(new BlockPos(Mth.floor(x), sl.getMinBuildHeight(), Mth.floor(z))))
            return "Цель вне допустимой дальности.";
        // The target height always comes from the server heightmap, not from the client.
        double terrainY = terrainY(sl, x, z);
        // Charge selection starts from the loaded charge with a flat trajectory; the result may
        // differ from the charge in the barrel.
        int charge = ArtyBallistics.selectCharge(pv.x, pv.y, pv.z, x, terrainY, z, loadedCharge, false);
        if (!ArtyBallistics.solveAuto(pv.x, pv.y, pv.z, x, terrainY, z, charge, false).ok())
            return "Цель недостижима для орудия. Выберите другую точку.";
        // огонь по территории союзника запрещён
        String land = ArtyBridge.countryAt(
                sl.dimension().location().toString(), x, z);
        // Land owned by another country allied with this gun's country blocks the shot. Own land
        // and land with an empty id are allowed.
        if (!land.isEmpty() && !land.equals(country)
                && ArtyBridge.allied(country, land))
            return "Огонь запрещён: территория союзника.";
        // смена заряда: недостающий порох берётся из контейнера и инвентаря, лишний возвращается
        int needPowder = ArtyConfig.POWDER[charge] - ArtyConfig.POWDER[loadedCharge];
        Container cont = container(sl);
        if (!p.getAbilities().instabuild && needPowder > 0) {
            int avail = (cont == null ? 0 : count(cont, Items.GUNPOWDER)) + count(p, Items.GUNPOWDER);
            if (avail < needPowder)
                return "Для автоматического заряда не хватает пороха: дополнительно нужно " + needPowder + ".";
            // take on the container returns how much it actually removed, so fromPlayer is the
            // shortfall; the availability check above means the player holds that much.
            int fromPlayer = needPowder - (cont == null ? 0 : take(cont, Items.GUNPOWDER, needPowder));
            if (fromPlayer > 0) take(p, Items.GUNPOWDER, fromPlayer);
        } else if (!p.getAbilities().instabuild && needPowder < 0)
            p.getInventory().placeItemBackInInventory(new ItemStack(Items.GUNPOWDER, -needPowder));
        // Set before aim, because aim forces a loaded gun to use loadedCharge.
        loadedCharge = charge;
        aim(charge, false, false, x, terrainY, z);
        // aim clears aimed on any failure, so this catches a solution that failed after the charge
        // change.
        if (!aimed) return "Цель недостижима.";
        // From here tick calls tickMapShot, which fires once the barrel reaches tYaw/tEl.
        mapShooter = p.getUUID();
        mapX = x;
        mapZ = z;
        sync();
        return "Цель принята: орудие повернётся и выполнит один выстрел.";
    }

    private void tickMapShot(ServerLevel sl) {
        // Re-checks on every tick whatever may have changed since mapFire: player presence,
        // rights, the action gate, the admin switch, 10-block reach and gun readiness. Any failure
        // cancels the shot and clears the aim.
        if (mapShooter == null) return;
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(mapShooter);
        if (p == null || p.level() != sl || p.isSpectator() || !rights(p)
                || !ServerActionGate.allowed(p) || !AdminSettings.flag("arty.enabled", true)
                || p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > 100
                || !aimed || loadedShell < 0 || reloadLeft > 0 || locked) {
            mapShooter = null;
            aimed = false;
            setChanged();
            if (p != null) PacketDistributor.sendToPlayer(p, state(p, false, false,
                    "Выстрел отменён: нет доступа или орудие не готово."));
            return;
        }
        // ждём, пока орудие довернётся
        if (Math.abs(wrap(yaw - tYaw)) > .01 || Math.abs(el - tEl) > .01) return;
        // Cleared before calling fire, so a refusal from fire is not retried next tick; fire's
        // message goes to the shooter.
        mapShooter = null;
        PacketDistributor.sendToPlayer(p, state(p, false, false, fire(p, sl)));
    }

    static String tooCloseMsg(int charge) {
        // Charge is clamped to 0..2 for the range lookup. For charges above 0 the message also
        // gives the small charge's minimum, rounded up.
        int ch = Mth.clamp(charge, 0, 2);
        String base = "Цель ближе минимальной дальности: для этого заряда от ~"
                + (int) Math.ceil(ArtyBallistics.minRange(ch)) + " м";
        // для большего заряда подсказываем минимум малого
        if (ch > 0) base += " (малый заряд — от ~" + (int) Math.ceil(ArtyBallistics.minRange(0)) + " м)";
        return base + ".";
    }

    /** высота поверхности в точке; чанк при необходимости загружается */
    private static double terrainY(ServerLevel sl, double x, double z) {
        // Forces the chunk to load so the heightmap is filled. Shifting by 4 turns block
        // coordinates into chunk coordinates, so x = -1 lands in chunk -1 and x = 31 in chunk 1.
        sl.getChunk(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
        // MOTION_BLOCKING_NO_LEAVES gives the height just above the top blocking block, ignoring
        // leaves, so targets under trees resolve to the ground.
        return sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    /** команда наведения: клиент присылает только точку (+ режим заряда/траектории),
     *  весь расчёт yaw/el — здесь. В режиме обзора высоту точки берёт сервер. */
    private String aim(int charge, boolean high, boolean overview, double x, double y, double z) {
        // Cleared first so every error return leaves the gun unaimed, and fire refuses until a new
        // aim succeeds.
        aimed = false;
        setChanged();
        // заряженное или заряжаемое орудие наводится только своим зарядом
        if (reloadLeft > 0 || loadedShell >= 0) charge = loadedShell >= 0 ? loadedCharge : pendCharge;
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return "Некорректная цель.";
        Vec3 pv = pivot();
        // In overview mode points may lie up to 400 blocks beyond the largest range. Anything in
        // that band reaches the solver, which reports it as TOO_FAR.
        if (overview && level instanceof ServerLevel sl) {
            if (Math.hypot(x - pv.x, z - pv.z) > ArtyBallistics.MAX_RANGE[2] + 400
                    || !sl.getWorldBorder().isWithinBounds(
                        new BlockPos(Mth.floor(x), sl.getMinBuildHeight(), Mth.floor(z))))
                return "Цель дальше предела заряда (" + (int) ArtyBallistics.MAX_RANGE[Mth.clamp(charge, 0, 2)] + " м).";
            y = terrainY(sl, x, z);
        }
        // Only an empty, idle gun may pick its charge, starting from the one requested.
        if (reloadLeft <= 0 && loadedShell < 0)
            charge = ArtyBallistics.selectCharge(pv.x, pv.y, pv.z, x, y, z, charge, high);
        // solveAuto may switch trajectory. s.high() tells which one it used, and the reply notes
        // when that differs from the request.
        ArtyBallistics.Solution s = ArtyBallistics.solveAuto(pv.x, pv.y, pv.z, x, y, z, charge, high);
        if (!s.ok())
            return switch (s.status()) {
                case TOO_FAR -> "Цель дальше предела заряда (" + (int) ArtyBallistics.MAX_RANGE[Mth.clamp(charge, 0, 2)] + " м).";
                case TOO_CLOSE -> tooCloseMsg(charge);
                default -> "Нет решения: угол вне 10°–80°. Смените заряд.";
            };
        // маркер корректировщика снимается, если новая цель далеко от него
        if (obs && Math.hypot(ox - x, oz - z) > 2) obs = false;
        // Only the target angles change here; tick does the turning.
        tYaw = (float) s.yaw();
        tEl = (float) s.el();
        aimed = true;
        // Automatic mode, so fire and refTarget use ax/ay/az.
        manual = false;
        aimCharge = charge;
        aimHigh = s.high();
        ax = x;
        ay = y;
        az = z;
        setChanged();
        // The solution's flight time is in ticks; dividing by 20 gives seconds, so tof 130 reads
        // as 6.5 s.
        return "Наведение (" + ArtyConfig.CHARGE_NAME[charge] + "): азимут "
                + (int) Math.round(s.compass()) + "°, угол " + String.format("%.1f", s.el()) + "°"
                + (s.high() != high ? (s.high() ? " (навесная — автоматически)" : " (настильная — автоматически)") : "")
                + ", полёт " + String.format("%.1f", s.tof() / 20.0) + " с.";
    }

    /** ручная доводка углов: сдвиг азимута и возвышения не больше 10° за раз */
    private String nudge(double dx, double dz, int charge) {
        // Each axis is limited to ±10° per request. The first value moves yaw (wrapped) and the
        // second moves elevation (clamped to 10..80).
        if (!Double.isFinite(dx) || !Double.isFinite(dz)
                || Math.abs(dx) > 10 || Math.abs(dz) > 10) return "Некорректная подстройка.";
        tYaw = (float) wrap(tYaw + dx);
        tEl = (float) Mth.clamp(tEl + dz, ArtyBallistics.MIN_EL, ArtyBallistics.MAX_EL);
        // A nudge counts as aimed and switches to manual, so fire takes the landing point from the
        // angles and refTarget ignores ax/az.
        aimed = true;
        manual = true;
        // The charge of a loaded gun overrides the client's, so aimCharge matches loadedCharge and
        // fire accepts the shot.
        aimCharge = loadedShell >= 0 ? loadedCharge : Mth.clamp(charge, 0, 2);
        setChanged();
        return "";
    }

    /** маркер корректировщика: точка, относительно которой считается промах */
    private String mark(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return "Некорректная цель.";
        Vec3 pv = pivot();
        // Same 400-block allowance beyond the largest range as overview aiming.
        if (Math.hypot(x - pv.x, z - pv.z) > ArtyBallistics.MAX_RANGE[2] + 400)
            return "Слишком далеко для корректировки.";
        // Sets the marker, which refTarget then prefers over the aim target for miss reports.
        obs = true;
        ox = x;
        oy = y;
        oz = z;
        setChanged();
        return "Цель корректировщика отмечена: "
                + com.example.servearms.CoordsRule.rel(pv.x, pv.z, x, z);
    }

    /**
     * Public entry for spotter code outside this class, with the same checks and reply text as op
     * 7.
     */
    public String markFromSpotter(double x, double y, double z) {
        return mark(x, y, z);
    }

    /** горизонтальный промах точки до опорной цели гаубицы; -1, если цели нет */
    static double missOf(ServerLevel sl, BlockPos pos, Vec3 pt) {
        // Returns -1 when the chunk is unloaded, the block is no longer a howitzer or there is no
        // reference point. Otherwise it gives the horizontal distance, so 3 and 4 blocks off gives
        // 5.
        if (!sl.hasChunkAt(pos) || !(sl.getBlockEntity(pos) instanceof ArtyBE be)) return -1;
        double[] ref = be.refTarget();
        return ref == null ? -1 : Math.hypot(pt.x - ref[0], pt.z - ref[1]);
    }

    private double[] refTarget() {
        // The marker wins. The aim target is used only when not manual, because manual angles have
        // no stored target point.
        if (obs) return new double[]{ox, oz};
        return aimed && !manual ? new double[]{ax, az} : null;
    }

    // ===== патроны =====

    /** привязанный контейнер (до 12 блоков), иначе — первый контейнер в кубе радиусом 3 блока */
    private Container container(ServerLevel sl) {
        // A link counts only while loaded, within 12 blocks (squared 144) and still a Container.
        if (link != null && sl.hasChunkAt(link) && link.distSqr(worldPosition) <= 12 * 12) {
            BlockEntity te = sl.getBlockEntity(link);
            if (te instanceof Container c) return c;
        }
        if (link != null) return null; // при недоступной привязке окрестности не ищем
        // Scans the 7×7×7 cube around the block, skipping the block itself. The first container in
        // x, then y, then z order wins, so with several chests the choice depends only on their
        // positions.
        for (int x = -3; x <= 3; x++)
            for (int y = -3; y <= 3; y++)
                for (int z = -3; z <= 3; z++) {
                    if (x == 0 && y == 0 && z == 0) continue;
                    BlockPos c = worldPosition.offset(x, y, z);
                    if (!sl.hasChunkAt(c)) continue;
                    BlockEntity te = sl.getBlockEntity(c);
                    if (te instanceof Container cc) return cc;
                }
        return null;
    }

    /**
     * Sums every slot holding the item.
     */
    private static int count(Container inv, Item it) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(it)) n += s.getCount();
        }
        return n;
    }

    /**
     * Removes up to need items slot by slot and returns how many it got, which can be fewer.
     * Emptied slots are set to EMPTY, and the container is marked changed once.
     */
    private static int take(Container inv, Item it, int need) {
        int taken = 0;
        for (int i = 0; i < inv.getContainerSize() && taken < need; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(it)) continue;
            int t = Math.min(need - taken, s.getCount());
            s.shrink(t);
            taken += t;
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
        }
        if (taken > 0) inv.setChanged();
        return taken;
    }

    /**
     * Only the main inventory list is counted, not armour or offhand.
     */
    private static int count(Player p, Item it) {
        int n = 0;
        for (ItemStack s : p.getInventory().items)
            if (s.is(it)) n += s.getCount();
        return n;
    }

    /**
     * Shrinks stacks of the main inventory in place and returns the amount taken.
     */
    private static int take(Player p, Item it, int need) {
        int taken = 0;
        for (ItemStack s : p.getInventory().items) {
            if (taken >= need) break;
            if (!s.is(it)) continue;
            int t = Math.min(need - taken, s.getCount());
            s.shrink(t);
            taken += t;
        }
        return taken;
    }

    /**
     * Validation comes first, then availability, then payment, so nothing is taken unless the
     * shell and all the powder are present.
     */
    private String load(ServerPlayer p, int charge, int shellIdx) {
        if (loadedShell >= 0) return "Орудие уже заряжено.";
        if (reloadLeft > 0) return "Идёт заряжание.";
        if (charge < 0 || charge > 2 || shellIdx < 0 || shellIdx >= ArtyReg.SHELL_ITEMS.size())
            return "Некорректный выбор.";
        Item shell = ArtyReg.SHELL_ITEMS.get(shellIdx).get();
        int needPowder = ArtyConfig.POWDER[charge];
        boolean creative = p.getAbilities().instabuild;
        // сначала проверяем наличие, потом списываем: сперва из контейнера, остаток — у игрока
        Container cont = container((ServerLevel) level);
        // Creative players count as holding one shell and exactly the powder needed.
        int shellHave = creative ? 1 : (cont == null ? 0 : count(cont, shell)) + count(p, shell);
        int powHave = creative ? needPowder : (cont == null ? 0 : count(cont, Items.GUNPOWDER)) + count(p, Items.GUNPOWDER);
        if (!creative && shellHave < 1)
            return "Нет снаряда «" + ShellType.of(shellIdx).ru + "» (ящик/инвентарь).";
        if (!creative && powHave < needPowder)
            return "Не хватает пороха: нужно " + needPowder + ", есть " + powHave + ".";
        if (!creative) {
            // The shell comes from the container when it has one, otherwise from the player.
            // Powder works the same way: with 4 needed and 3 in the container, the player pays 1.
            int fromCont = cont == null ? 0 : take(cont, shell, 1);
            int fromPlayer = 1 - fromCont;
            int powFromCont = cont == null ? 0 : take(cont, Items.GUNPOWDER, needPowder);
            int powFromPlayer = needPowder - powFromCont;
            if (fromPlayer > 0) take(p, shell, fromPlayer);
            if (powFromPlayer > 0) take(p, Items.GUNPOWDER, powFromPlayer);
        }
        // автоматическое наведение пересчитывается под новый заряд
        if (aimed && !manual) {
            Vec3 pv = pivot();
            ArtyBallistics.Solution s = ArtyBallistics.solveAuto(pv.x, pv.y, pv.z, ax, ay, az, charge, aimHigh);
            aimed = s.ok();
            if (s.ok()) { tYaw = (float) s.yaw(); tEl = (float) s.el(); aimCharge = charge; aimHigh = s.high(); }
        }
        pendShell = shellIdx;
        pendCharge = charge;
        // A full crew cuts reload time to 65 %, measured in ticks with a minimum of 20. For
        // example, RELOAD 100 with a full crew and multiplier 1.0 gives 65 ticks, reported as 3.3
        // s.
        double crewF = crewBonus() ? 0.65 : 1.0;
        reloadTotal = reloadLeft = Math.max(20, (int) Math.round(ArtyConfig.RELOAD[upg[1]] * crewF
                * AdminSettings.ovr("arty.reloadMul", 1.0)));
        if (level instanceof ServerLevel sl)
            Snd.at(sl, worldPosition, "art_reload", SoundSource.BLOCKS, 3f, 0.8f);
        sync();
        return "Заряжание: " + String.format("%.1f", reloadLeft / 20.0) + " с"
                + (crewBonus() ? " (экипаж −35%)" : "");
    }

    private String unload(ServerPlayer p) {
        // Only a seated shell can be unloaded; a shell still reloading stays in pendShell.
        if (loadedShell < 0 || reloadLeft > 0) return "Нечего выгружать.";
        // Shell and the powder for its charge go to the player's inventory wherever they were paid
        // from.
        p.getInventory().placeItemBackInInventory(new ItemStack(ArtyReg.SHELL_ITEMS.get(loadedShell).get()));
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.GUNPOWDER, ArtyConfig.POWDER[loadedCharge]));
        loadedShell = -1;
        sync();
        return "Снаряд и порох выгружены.";
    }

    private String fire(ServerPlayer p, ServerLevel sl) {
        // Checks run in order: loaded, cool, aimed, charge unchanged, barrel aligned, shell cap.
        if (loadedShell < 0 || reloadLeft > 0) return "Орудие не заряжено.";
        if (locked) return "Ствол перегрет (" + (int) heat + "%): ждите охлаждения до 60%.";
        if (!aimed) return "Сначала наведите орудие.";
        // Angles solved for one charge would not suit another, so a charge change after aiming
        // demands a new aim.
        if (aimCharge != loadedCharge)
            return "Заряд изменён после наведения: наведите заново.";
        // The barrel must be within 0.3° of the target on both axes.
        if (Math.abs(wrap(yaw - tYaw)) > ArtyConfig.AIM_TOL || Math.abs(el - tEl) > ArtyConfig.AIM_TOL) return "Орудие ещё наводится.";
        // потолок одновременно летящих снарядов
        if (ArtyShellEntity.active() >= ArtyConfig.maxShells())
            return "Слишком много снарядов в воздухе.";
        Vec3 pv = pivot();
        double ex, ez;
        // Automatic mode re-runs the solver for the stored target with the loaded charge, and
        // ax/az are logged as the target.
        if (!manual) {
            // автоматическое наведение: решение должно оставаться верным для текущего заряда
            ArtyBallistics.Solution s = ArtyBallistics.solve(pv.x, pv.y, pv.z, ax, ay, az, loadedCharge, aimHigh);
            if (!s.ok()) return "Расчёт цели недействителен: наведите заново.";
            ex = ax;
            ez = az;
        } else {
            // ручное наведение: точка падения на дальности по текущим углам
            double gr = ArtyBallistics.flatRangeFor(loadedCharge, el);
            double rad = Math.toRadians(yaw);
            if (gr > ArtyBallistics.MAX_RANGE[Mth.clamp(loadedCharge, 0, 2)]
                    * Math.min(1.0, AdminSettings.ovr("arty.rangeMul", 1.0)))
                return "Дальность ограничена администратором.";
            if (gr < ArtyBallistics.MIN_RANGE)
                return tooCloseMsg(loadedCharge);
            // Landing point along yaw: yaw 0 gives (pv.x, pv.z + gr) and yaw 90 gives (pv.x - gr,
            // pv.z).
            ex = pv.x - Math.sin(rad) * gr;
            ez = pv.z + Math.cos(rad) * gr;
        }
        // огонь по территории союзной страны запрещён
        String targetLand = ArtyBridge.countryAt(
                sl.dimension().location().toString(), ex, ez);
        // Same allied-territory rule as mapFire, applied to the computed landing point.
        if (!targetLand.isEmpty() && !targetLand.equals(country)
                && ArtyBridge.allied(country, targetLand))
            return "Огонь запрещён: цель на территории союзника (" + targetLand.toUpperCase() + ").";
        // ствол не должен упираться в блок на первых 4 блоках
        double rad = Math.toRadians(yaw), er = Math.toRadians(el);
        // Unit barrel direction with the same convention as above; at yaw 0 and el 45 it is about
        // (0, 0.707, 0.707).
        Vec3 dir = new Vec3(-Math.sin(rad) * Math.cos(er), Math.sin(er), Math.cos(rad) * Math.cos(er));
        // Flame and smoke start 3 blocks along the barrel.
        Vec3 muzzle = pv.add(dir.scale(3));
        BlockHitResult wall = sl.clip(new ClipContext(pv, pv.add(dir.scale(4.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Any block within 4 blocks along the barrel refuses the shot; a hit on the howitzer's own
        // block is ignored.
        if (wall.getType() != HitResult.Type.MISS && !wall.getBlockPos().equals(worldPosition))
            return "Ствол заблокирован препятствием.";
        // разброс углов вылета
        double spread = ArtyConfig.spread();
        double jy = yaw + RND.nextGaussian() * spread;
        double je = Mth.clamp(el + RND.nextGaussian() * spread, ArtyBallistics.MIN_EL, ArtyBallistics.MAX_EL);
        double[] vv = ArtyBallistics.velocity(loadedCharge, jy, je);
        ShellType st = ShellType.of(loadedShell);
        // The id is taken before spawning. A failed spawn still uses it up but writes no journal
        // row and leaves the shell loaded.
        long jid = ++jidSeq;
        if (!ArtyShellEntity.spawn(sl, this, jid, st, loadedCharge, pv,
                new Vec3(vv[0], vv[1], vv[2]), p.getUUID(),
                (float) (ArtyConfig.DMG_MULT[upg[2]]
                  * AdminSettings.ovr("arty.dmgMul", 1.0)),
                (float) ArtyConfig.RAD_MULT[upg[2]]))
            return "Не удалось выпустить снаряд.";
        // Row: id, wall-clock millis, shooter name, shell index, charge, target x and z truncated
        // to int, and the in-flight result.
        journal.add(new String[]{Long.toString(jid), Long.toString(System.currentTimeMillis()),
                p.getGameProfile().getName(), Integer.toString(loadedShell),
                Integer.toString(loadedCharge), Integer.toString((int) ex), Integer.toString((int) ez),
                "в полёте"});
        while (journal.size() > MAX_JOURNAL) journal.remove(0);
        // Charge is kept before the barrel is emptied so heat uses it. For example, 90 + 22 is
        // capped at 100 and locks the barrel.
        int usedCharge = loadedCharge;
        loadedShell = -1;
        heat = Math.min(100f, heat + (float) HEAT_PER_SHOT[usedCharge]);
        if (heat >= 100f) locked = true;
        // lastFire reaches clients through the update tag.
        lastFire = sl.getGameTime();
        // Lower pitch for stronger charges: 1.15, 1.0, 0.88.
        Snd.at(sl, pv, "art_fire", SoundSource.BLOCKS, 8f,
                usedCharge == 0 ? 1.15f : usedCharge == 1 ? 1.0f : 0.88f);
        // дульное пламя и дым
        sl.sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, 12, 0.15, 0.15, 0.15, 0.05);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 24, 0.4, 0.4, 0.4, 0.03);
        // Detection runs after the shot is committed, and sync then sends the new state.
        counterBattery(sl);
        sync();
        return "Выстрел! Нагрев ствола " + (int) heat + "%.";
    }

    // ===== контрбатарейное обнаружение =====

    /** радары чужих несоюзных стран в пределах 2500 блоков засекают пуск (с точностью до чанка),
     *  их страны получают оповещение не чаще раза в 20 секунд */
    private void counterBattery(ServerLevel sl) {
        // Any exception raised inside detection is discarded, so the shot already fired stands.
        try {
            long gt = sl.getGameTime();
            // Rounds down to the chunk corner: x = 37 gives 32 and x = -37 gives -48, so radars
            // learn only the chunk.
            int qx = (worldPosition.getX() >> 4) << 4, qz = (worldPosition.getZ() >> 4) << 4;
            Set<String> allies = new HashSet<>();
            for (RadarStationBE rs : RadarStationBE.all(sl)) {
                if (!rs.online()) continue;
                // Radars of the gun's own country skip, as do allied foreign radars. A radar with
                // no country still records a countried gun's launch, but no country is notified.
                String own = rs.ownerCountry();
                // свои и союзные радары пуск не фиксируют
                if (own.equals(country) || (own.isEmpty() && country.isEmpty())) continue;
                if (!own.isEmpty() && ArtyBridge.allied(own, country)) continue;
                // Horizontal distance only; height does not count.
                if (Math.hypot(rs.getBlockPos().getX() - worldPosition.getX(),
                        rs.getBlockPos().getZ() - worldPosition.getZ()) > CB_RANGE) continue;
                rs.addLaunchDetect(qx, qz, gt);
                if (!own.isEmpty()) allies.add(own);
            }
            // Each detecting country is notified at most once per 20 s across all howitzers,
            // because LAST_TOAST is static and keyed by country; the set removes duplicates within
            // one shot.
            long now = System.currentTimeMillis();
            for (String a : allies) {
                Long last = LAST_TOAST.get(a);
                if (last != null && now - last < 20_000) continue;
                LAST_TOAST.put(a, now);
                ArtyBridge.toast(sl.getServer(), a,
                        "Обнаружен пуск артиллерии", "Орудие примерно у (" + qx + ", " + qz + ")", 0xEF5350);
            }
        } catch (Throwable ignored) {
        }
    }

    /** координаты цели из журнала относительно гаубицы, при ошибке разбора — "—" */
    private String hideJ(String sx, String sz) {
        // Journal coordinates are stored as text; anything that does not parse is shown as a dash.
        try {
            return com.example.servearms.CoordsRule.rel(worldPosition.getX() + .5, worldPosition.getZ() + .5,
                    Double.parseDouble(sx), Double.parseDouble(sz));
        } catch (NumberFormatException ex) {
            return "—";
        }
    }

    // ===== падение снаряда =====

    static void onImpact(ServerLevel sl, BlockPos pos, long jid, Vec3 p) {
        // Static because the shell only knows the block position. Nothing happens if the chunk is
        // unloaded or the block is no longer a howitzer.
        if (!sl.hasChunkAt(pos) || !(sl.getBlockEntity(pos) instanceof ArtyBE be)) return;
        be.recordImpact(sl, jid, p);
    }

    /** след падения, запись в журнал и сообщение о попадании/промахе операторам */
    private void recordImpact(ServerLevel sl, long jid, Vec3 p) {
        // Trail entry; the game time and shot id are stored as doubles alongside the coordinates.
        impacts.add(new double[]{p.x, p.z, p.y, sl.getGameTime(), jid});
        while (impacts.size() > MAX_IMPACTS) impacts.remove(0);
        // Without a reference point the texts report the landing point; with one they report
        // distance and compass bearing.
        double[] ref = refTarget();
        String brief = "упал " + (int) p.x + " " + (int) p.z;
        String actor = "Попадание: " + (int) p.x + " " + (int) p.z;
        String hide = "Попадание: "
                + CoordsRule.rel(worldPosition.getX() + 0.5, worldPosition.getZ() + 0.5, p.x, p.z);
        if (ref != null) {
            double dx = p.x - ref[0], dz = p.z - ref[1], d = Math.hypot(dx, dz);
            // Bearing clockwise from north (-Z): a landing 10 east gives atan2(10, 0) = 90°, 10
            // south gives 180°, and -90 normalises to 270.
            double brg = (Math.toDegrees(Math.atan2(dx, -dz)) % 360 + 360) % 360;
            brief = "промах " + (int) Math.round(d) + " м (" + (int) Math.round(brg) + "°)";
            actor = "Промах " + (int) Math.round(d) + " м, азимут " + (int) Math.round(brg) + "°: поправьте огонь";
            // Players with hidden coordinates also get the miss text, which carries no absolute
            // position.
            hide = actor;
        }
        // The journal row is matched by shot id; rows already dropped past MAX_JOURNAL are simply
        // not updated.
        for (String[] row : journal)
            if (row[0].equals(Long.toString(jid))) {
                row[7] = brief;
                break;
            }
        setChanged();
        // сообщение получают открывшие экран этой гаубицы и игроки с правами в радиусе 200 блоков
        for (ServerPlayer u : sl.getServer().getPlayerList().getPlayers())
            if (worldPosition.equals(ArtyNet.VIEW.get(u.getUUID()))
                    || (u.level() == sl && rights(u)
                    && u.distanceToSqr(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ()) < 200.0 * 200.0))
                u.displayClientMessage(Component.literal(CoordsRule.hidden(u) ? hide : actor), true);
    }

    // ===== апгрейды (из инвентаря игрока, в творческом — бесплатно) =====

    private String upgrade(ServerPlayer p, int trackIdx) {
        // Tracks 0..2, levels up to 4. All costs are checked before any are taken, so a shortfall
        // costs nothing.
        if (trackIdx < 0 || trackIdx > 2) return "Некорректный трек.";
        int cur = upg[trackIdx];
        if (cur >= 4) return "Максимальный уровень.";
        ArtyConfig.Cost[] cost = ArtyConfig.costs(trackIdx, cur + 1);
        boolean creative = p.getAbilities().instabuild;
        if (!creative) {
            for (ArtyConfig.Cost c : cost)
                if (count(p, c.item()) < c.n())
                    return "Не хватает: " + c.item().getDescription().getString() + " ×" + c.n() + ".";
            for (ArtyConfig.Cost c : cost) take(p, c.item(), c.n());
        }
        upg[trackIdx]++;
        sync();
        return "«" + ArtyConfig.TRACK[trackIdx] + "»: уровень " + upg[trackIdx] + ".";
    }

    // ===== привязка контейнера =====

    private String linkLooked(ServerPlayer p, ServerLevel sl) {
        // Looks up to 8 blocks along the player's view, ignoring fluids. The target must be within
        // 12 blocks of the gun (squared 144) and be a Container.
        HitResult hr = p.pick(8, 0, false);
        if (hr instanceof BlockHitResult bhr && hr.getType() == HitResult.Type.BLOCK) {
            BlockPos bp = bhr.getBlockPos();
            if (bp.distSqr(worldPosition) > 12 * 12) return "Контейнер дальше 12 блоков от гаубицы.";
            if (sl.getBlockEntity(bp) instanceof Container) {
                // Stored as an immutable copy so later changes to the hit result cannot move the
                // link.
                link = bp.immutable();
                setChanged();
                return "Контейнер привязан: " + bp.getX() + " " + bp.getY() + " " + bp.getZ();
            }
        }
        return "Наведите взгляд на сундук или бочку (до 8 блоков).";
    }

    // ===== экипаж =====

    private String crew(ServerPlayer p, int role) {
        // Role 0 asks for the gunner seat, role 2 leaves, and any other value asks for the loader
        // seat.
        UUID id = p.getUUID();
        if (role == 2) { // выйти
            if (id.equals(gunner)) {
                gunner = null;
                gunnerName = "";
            }
            if (id.equals(loader)) {
                loader = null;
                loaderName = "";
            }
            setChanged();
            return "Вы покинули расчёт.";
        }
        // занять место можно только рядом с орудием (до 4 блоков)
        if (p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > 16)
            return "Станьте ближе (до 4 блоков), чтобы занять место.";
        if (role == 0 ? gunner != null && !id.equals(gunner) : loader != null && !id.equals(loader))
            return role == 0 ? "Место наводчика занято." : "Место заряжающего занято.";
        // The player's current seats are freed first, so a gunner can become loader in one
        // request.
        if (id.equals(gunner)) {
            gunner = null;
            gunnerName = "";
        }
        if (id.equals(loader)) {
            loader = null;
            loaderName = "";
        }
        String name = p.getGameProfile().getName();
        if (role == 0) {
            if (gunner != null) return "Место наводчика занято.";
            gunner = id;
            gunnerName = name;
        } else {
            if (loader != null) return "Место заряжающего занято.";
            loader = id;
            loaderName = name;
        }
        setChanged();
        return (role == 0 ? "Вы наводчик." : "Вы заряжающий.")
                + (crewBonus() ? " Расчёт полный: заряжание −35%, поворот +25%." : "");
    }

    // ===== состояние на клиент =====

    ArtyNet.AState state(ServerPlayer p, boolean patterns, boolean journalOn, String status) {
        // Builds the reply sent to the client, reading the container, impacts and journal without
        // changing them.
        ServerLevel sl = (ServerLevel) level;
        // боезапас в контейнере: снаряды по индексам ShellType.contIdx, порох в последней ячейке
        int[] shellHave = new int[ShellType.ITEMS.length + 1];
        Container cont = container(sl);
        // Means a container is reachable, either linked or found nearby.
        boolean linked = cont != null;
        if (cont != null) {
            for (int i = 0; i < ShellType.ITEMS.length; i++)
                shellHave[ShellType.contIdx(i)] = count(cont, ArtyReg.SHELL_ITEMS.get(i).get());
            shellHave[4] = count(cont, Items.GUNPOWDER);
        }
        // следы падений, от новых к старым: x, z, отклонение от цели по x и z, давность в секундах
        java.util.List<Double> imp = new java.util.ArrayList<>();
        double[] ref = refTarget();
        long gt = sl.getGameTime();
        // Five numbers per impact, newest first. Offsets are 0 without a reference, and age is in
        // seconds from game ticks, so 100 ticks gives 5.0.
        for (int i = impacts.size() - 1; i >= 0; i--) {
            double[] d = impacts.get(i);
            imp.add(d[0]);
            imp.add(d[1]);
            imp.add(ref == null ? 0.0 : d[0] - ref[0]);
            imp.add(ref == null ? 0.0 : d[1] - ref[1]);
            imp.add((gt - d[3]) / 20.0);
        }
        java.util.List<String> jr = new java.util.ArrayList<>();
        boolean hide = CoordsRule.hidden(p); // скрытые координаты: цели относительно гаубицы
        if (journalOn) {
            // Formats the stored millis in the server's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
            for (int i = journal.size() - 1; i >= 0; i--) {
                String[] e = journal.get(i);
                int ch = Integer.parseInt(e[4]);
                // Text is time · shooter · shell id/first word of the charge name · target ·
                // result. Hidden players get the target relative to the gun, and the regex removes
                // landing coordinates from the result, leaving only the verb.
                jr.add(fmt.format(new Date(Long.parseLong(e[1]))) + " · " + e[2] + " · "
                        + ShellType.of(Integer.parseInt(e[3])).id.toUpperCase() + "/"
                        + ArtyConfig.CHARGE_NAME[Mth.clamp(ch, 0, 2)].split(" ")[0]
                        + " · " + (hide ? hideJ(e[5], e[6]) : e[5] + " " + e[6]) + " · " + (hide
                        ? e[7].replaceAll("упал (-?\\d+) (-?\\d+)", "упал") : e[7]));
            }
        }
        // upg is cloned so the packet does not share this entity's array.
        return new ArtyNet.AState(worldPosition, patterns, rights(p), country,
                yaw, el, tYaw, tEl, aimed, aimCharge, aimHigh, loadedShell, loadedCharge,
                pendShell, reloadLeft, reloadTotal, upg.clone(), heat, 0, locked,
                linked, shellHave, gunnerName, loaderName, crewBonus(),
                obs, ox, oy, oz, ax, ay, az, imp, journalOn, jr, status);
    }

    // ================= персистентность =================

    @Override
    protected void saveAdditional(CompoundTag tg, HolderLookup.Provider lookup) {
        // Short keys. The impact trail, the pending map shot, viewers and display angles are not
        // saved.
        super.saveAdditional(tg, lookup);
        if (owner != null) tg.putUUID("Owner", owner);
        tg.putString("OwnerName", ownerName);
        tg.putString("Country", country);
        tg.putFloat("Yaw", yaw);
        tg.putFloat("El", el);
        tg.putFloat("TYaw", tYaw);
        tg.putFloat("TEl", tEl);
        tg.putBoolean("Aimed", aimed);
        tg.putBoolean("Manual", manual);
        tg.putBoolean("High", aimHigh);
        tg.putInt("AimCh", aimCharge);
        tg.putDouble("AX", ax);
        tg.putDouble("AY", ay);
        tg.putDouble("AZ", az);
        tg.putBoolean("Obs", obs);
        tg.putDouble("OX", ox);
        tg.putDouble("OY", oy);
        tg.putDouble("OZ", oz);
        tg.putInt("Ld", loadedShell);
        tg.putInt("LdC", loadedCharge);
        tg.putInt("Pd", pendShell);
        tg.putInt("PdC", pendCharge);
        tg.putInt("Rl", reloadLeft);
        tg.putInt("RlT", reloadTotal);
        tg.putIntArray("Upg", upg);
        tg.putFloat("Heat", heat);
        tg.putBoolean("Lock", locked);
        // Link stored as a packed long, absent when unset.
        if (link != null) tg.putLong("Link", link.asLong());
        tg.putLong("Jid", jidSeq);
        ListTag jl = new ListTag();
        for (String[] e : journal) {
            CompoundTag c = new CompoundTag();
            // Journal fields are written as f0..f7 in row order.
            for (int i = 0; i < e.length; i++) c.putString("f" + i, e[i]);
            jl.add(c);
        }
        tg.put("Journal", jl);
    }

    @Override
    protected void loadAdditional(CompoundTag tg, HolderLookup.Provider lookup) {
        super.loadAdditional(tg, lookup);
        owner = tg.hasUUID("Owner") ? tg.getUUID("Owner") : null;
        ownerName = tg.getString("OwnerName");
        country = tg.getString("Country");
        yaw = tg.getFloat("Yaw");
        // Missing El and TEl default to 20 and missing Ld and Pd to -1, matching the field
        // initialisers; other missing keys read as 0, false or empty.
        el = tg.contains("El") ? tg.getFloat("El") : 20f;
        tYaw = tg.getFloat("TYaw");
        tEl = tg.contains("TEl") ? tg.getFloat("TEl") : 20f;
        aimed = tg.getBoolean("Aimed");
        manual = tg.getBoolean("Manual");
        aimHigh = tg.getBoolean("High");
        aimCharge = tg.contains("AimCh") ? tg.getInt("AimCh") : 1;
        ax = tg.getDouble("AX");
        ay = tg.getDouble("AY");
        az = tg.getDouble("AZ");
        obs = tg.getBoolean("Obs");
        ox = tg.getDouble("OX");
        oy = tg.getDouble("OY");
        oz = tg.getDouble("OZ");
        loadedShell = tg.contains("Ld") ? tg.getInt("Ld") : -1;
        loadedCharge = tg.getInt("LdC");
        pendShell = tg.contains("Pd") ? tg.getInt("Pd") : -1;
        pendCharge = tg.getInt("PdC");
        reloadLeft = tg.getInt("Rl");
        reloadTotal = tg.getInt("RlT");
        int[] u = tg.getIntArray("Upg");
        // Upgrade levels are clamped to 0..4; missing entries keep their current values.
        for (int i = 0; i < 3 && i < u.length; i++) upg[i] = Mth.clamp(u[i], 0, 4);
        heat = tg.getFloat("Heat");
        locked = tg.getBoolean("Lock");
        link = tg.contains("Link") ? BlockPos.of(tg.getLong("Link")) : null;
        jidSeq = tg.getLong("Jid");
        journal.clear();
        // Only compound entries are read, and each becomes an eight-field row.
        for (Tag t : tg.getList("Journal", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            journal.add(new String[]{c.getString("f0"), c.getString("f1"), c.getString("f2"),
                    c.getString("f3"), c.getString("f4"), c.getString("f5"), c.getString("f6"),
                    c.getString("f7")});
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Only the data needed for rendering goes to clients; everything else travels in
        // ArtyNet.AState packets.
        CompoundTag tg = new CompoundTag();
        tg.putFloat("Yaw", yaw);
        tg.putFloat("El", el);
        tg.putString("Country", country);
        tg.putLong("Fire", lastFire);
        return tg;
    }

    @Override
    public void handleUpdateTag(CompoundTag tg, HolderLookup.Provider lookup) {
        yaw = tg.getFloat("Yaw");
        el = tg.getFloat("El");
        country = tg.getString("Country");
        lastFire = tg.getLong("Fire");
        // Only the first update snaps dispYaw and dispEl; later updates leave them to rendering
        // code.
        if (!dispInit) {
            dispInit = true;
            dispYaw = yaw;
            dispEl = el;
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider lookup) {
        CompoundTag tg = pkt.getTag();
        // Empty tags are ignored, so a bare packet does not reset the angles to 0.
        if (tg != null && !tg.isEmpty()) handleUpdateTag(tg, lookup);
    }

    // ================= предмет-гаубица: перенос апгрейдов и снаряда =================

    void writeItemData(CompoundTag tg) {
        // Upgrades always travel with the item.
        tg.putIntArray(ITEM_TAG, upg.clone());
        // A seated shell is stored as loaded. A shell still reloading is stored as pending, so
        // placement restarts its reload.
        if (loadedShell >= 0 && reloadLeft <= 0) {
            tg.putInt(ITEM_SHELL, loadedShell);
            tg.putInt(ITEM_CHARGE, loadedCharge);
            tg.putBoolean(ITEM_PEND, false);
        } else if (pendShell >= 0) {
            tg.putInt(ITEM_SHELL, pendShell);
            tg.putInt(ITEM_CHARGE, pendCharge);
            tg.putBoolean(ITEM_PEND, true);
        }
    }

    /** установка из предмета: апгрейды и снаряд; снаряд, бывший в перезарядке, перезаряжается заново */
    void readItemData(CompoundTag tg) {
        // Only sends a sync when something was actually applied.
        boolean dirty = false;
        if (tg.contains(ITEM_TAG)) {
            int[] u = tg.getIntArray(ITEM_TAG);
            for (int i = 0; i < 3 && i < u.length; i++) upg[i] = Mth.clamp(u[i], 0, 4);
            dirty = true;
        }
        // снаряд переносится, только если в блоке ещё пусто — не затираем заряженное
        if (tg.contains(ITEM_SHELL) && loadedShell < 0 && pendShell < 0) {
            int sh = tg.getInt(ITEM_SHELL);
            int ch = Mth.clamp(tg.getInt(ITEM_CHARGE), 0, 2);
            // Shell indexes outside ShellType.ITEMS are ignored and the block stays empty.
            if (sh >= 0 && sh < ShellType.ITEMS.length) {
                if (tg.getBoolean(ITEM_PEND)) {
                    pendShell = sh;
                    pendCharge = ch;
                    // Full reload time for the reload upgrade level with the admin multiplier, at
                    // least 20 ticks, without the crew factor.
                    reloadTotal = reloadLeft = Math.max(20,
                            (int) Math.round(ArtyConfig.RELOAD[upg[1]]
                                    * AdminSettings.ovr("arty.reloadMul", 1.0)));
                } else {
                    loadedShell = sh;
                    loadedCharge = ch;
                }
                dirty = true;
            }
        }
        // Pushes the restored state to clients and marks the block for saving.
        if (dirty) sync();
    }
}
