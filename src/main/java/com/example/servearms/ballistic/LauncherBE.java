/*
 * Server-side block entity for a missile launcher: it keeps owner, country, target, loaded
 * missile, health, cooldown and warhead, runs a LaunchFsm every server tick, and turns the fsm's
 * events into the launch, sounds and nearby messages. Panel commands from clients go through
 * handle, which requires a registered viewer in BNet, and then through act, which drops commands
 * sent less than 5 ticks apart before applying them to the fsm. A static set of loaded instances
 * lets onBlast damage nearby launchers and lets salvo confirm several at once. Full state is
 * persisted with saveAdditional/loadAdditional, and a smaller snapshot reaches clients through
 * getUpdateTag/handleUpdateTag, where syncGame anchors the client's progress extrapolation. ctx
 * reads the cached clear, structureIntact and powerAvailable flags, so refreshHardware must run
 * before ctx is built.
 */
package com.example.servearms.ballistic;

import com.example.serveadmin.AntiCheat;
import com.example.servearms.Countries;
import com.example.servearms.ServerActionGate;
import com.example.servearms.Snd;
import com.example.servearms.proj.ProjConfig;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Контроллер пусковой установки. Решения принимает сервер; клиент получает снимок состояния
 *  и шлёт короткие действия, которые здесь же проверяются.
 *
 *  Жизненный цикл пуска ведёт конечный автомат {@link LaunchFsm}: условия проверяются
 *  в каждом тике заново, а не только в момент нажатия.
 *
 *  Клиентская часть живёт в том же BE: сервер пишет {@link #getUpdateTag}, клиент заполняет
 *  из него поля для отрисовки прогресса и люка. */
public class LauncherBE extends BlockEntity {

    /**
     * Built from BalConfig.timing() when the object is constructed; on the server onLoad resets
     * it, and clients overwrite it from each synced snapshot.
     */
    final LaunchFsm fsm = new LaunchFsm(BalConfig.timing());
    /** Владелец по UUID (ник — только для показа) и страна на момент постановки. */
    UUID owner;
    /**
     * Player who confirmed the launch, set on CONFIRM in act or by salvo and cleared on ABORT,
     * after doLaunch and on every reset path; during COUNTDOWN and LAUNCHED, operatorNear accepts
     * only this player.
     */
    UUID launchOperator;
    String ownerName = "", country = "";
    /**
     * Target column in block coordinates; flight checks and BalFlights.start add 0.5 to aim at the
     * block centre.
     */
    int tx, tz;
    boolean hasTarget, hasMissile;
    /**
     * Health from 0 to 100: repairs cap it at 100, damage floors it at 0, and ctx treats hardware
     * as usable only at 40 or more.
     */
    float hp = 100;
    /**
     * Ticks left until the next launch is allowed; tick counts it down and doLaunch sets it from
     * BalConfig.cooldownTicks().
     */
    int cooldown;
    /**
     * Id of the most recent flight, used by state to report the remaining flight time.
     */
    UUID lastFlight;
    /**
     * Cached barrel check, written only by refreshHardware and forced false whenever the structure
     * is not intact.
     */
    boolean clear;
    private boolean structureIntact;
    private boolean powerAvailable;
    /**
     * Set to 1 once the silo is built and saved as SiloVersion; any other value, including 0 from
     * old data, means not structured.
     */
    private int structureVersion;
    /**
     * Not final because handleUpdateTag replaces it on the client whenever the synced hatch
     * duration arrives.
     */
    private HatchMotion hatch = new HatchMotion(BalConfig.timing().hatch());
    /**
     * One-shot flag that is true only while doLaunch is inside BalFlights.start;
     * consumeLaunchPermit reports it and clears it.
     */
    private boolean committingLaunch;
    /**
     * Long.MIN_VALUE means no command yet; act checks for it before subtracting, because
     * getGameTime() minus MIN_VALUE would overflow.
     */
    private long lastActTick = Long.MIN_VALUE;

    /**
     * Marks the silo as built and restarts from a clean state: clear is dropped until the next
     * refreshHardware, and fsm and hatch go back to their reset state.
     */
    public void markStructured() {
        structureVersion = 1;
        clear = false;
        fsm.reset();
        hatch.reset();
        sync();
    }

    public boolean structured() {
        return structureVersion == 1;
    }

    /**
     * Called when the silo is broken: clears the cached hardware flags, any pending permit and the
     * confirming operator, then resets the sequence and syncs clients.
     */
    void structureDamaged() {
        clear = false;
        structureIntact = false;
        committingLaunch = false;
        launchOperator = null;
        fsm.reset();
        sync();
    }

    /**
     * The barrel scan runs only when the structure is intact, so a broken silo never reaches the
     * block loops. Power counts as available whenever the config does not require it.
     */
    private void refreshHardware(ServerLevel level) {
        structureIntact = structured() && SiloStructure.intact(level, worldPosition);
        clear = structureIntact && checkClear(level);
        powerAvailable = !BalConfig.requirePower() || SiloStructure.powered(level, worldPosition);
    }

    /**
     * On the client this gets ticks since the last sync plus partialTick; for example, a sync at
     * tick 1000 read at tick 1003 with partialTick 0.5 gives 3.5. On the server, or with no level,
     * it always passes 0.0.
     */
    public float hatchFraction(float partialTick) {
        return hatch.fraction(level != null && level.isClientSide
                ? level.getGameTime() - syncGame + partialTick : 0.0);
    }

    /**
     * Reads and clears the flag before checking, so a second call in the same launch returns
     * false; a true result also needs canLaunchNow to pass on a fresh hardware read.
     */
    public boolean consumeLaunchPermit(ServerLevel level) {
        boolean permit = committingLaunch;
        committingLaunch = false;
        return permit && canLaunchNow(level);
    }

    /**
     * Refreshes hardware first and then requires every launch condition at once: missile, fully
     * open hatch, fsm in LAUNCHED, intact and clear barrel, no fsm block reason, a valid target
     * and, in that state, the stored launchOperator in range.
     */
    private boolean canLaunchNow(ServerLevel level) {
        refreshHardware(level);
        return structured()
                && hasMissile && hatch.fullyOpen()
                && fsm.state() == LaunchFsm.State.LAUNCHED
                && structureIntact && clear
                && LaunchFsm.block(ctx(level, null, hasTarget && targetValid(level, tx, tz)))
                == LaunchFsm.Reason.NONE
                && operatorNear(level, null)
                && hasTarget && targetValid(level, tx, tz);
    }

    /**
     * The missile flag is copied and every field is cleared before the item is spawned, so a
     * repeated call after the first drops nothing more.
     */
    public void dropContents(ServerLevel level) {
        boolean missile = hasMissile;
        hasMissile = false; hasTarget = false; committingLaunch = false; launchOperator = null;
        fsm.reset(); hatch.reset(); setChanged();
        if (missile) Block.popResource(level, worldPosition, new ItemStack(BalReg.MISSILE_ITEM.get()));
    }
    /** Выбранный тип БЧ. */
    Warhead warhead = Warhead.HE;
    /** Уплаченный тип БЧ: оплата списывается единожды при переключении и возвращается при смене.
        0 — не уплачено (HE). */
    int paidKind;
    /**
     * Game tick until which operatorNear widens its radius to the salvo radius; salvo sets it.
     */
    long salvoUntil;

    // Данные для рендера на клиенте, приходят с обычной синхронизацией BE.
    // syncTotal — длительность текущей серверной фазы, syncGame — игровой тик прихода синка,
    // опора клиентской экстраполяции прогресса.
    int syncTotal = 1;
    /**
     * Client game tick at which the last update tag arrived; loadAdditional also sets it from the
     * level time when a level is present.
     */
    long syncGame;
    String clientCountry = "";

    /** Загруженные установки — чтобы взрыв поблизости мог их повредить. */
    private static final Set<LauncherBE> LOADED = ConcurrentHashMap.newKeySet();
    /** Последний отыгранный шаг отсчёта, чтобы не пищать каждый тик одной секунды. */
    private int lastBeep = -1;

    public LauncherBE(BlockPos pos, BlockState state) {
        super(BalReg.LAUNCHER_BE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server instances join LOADED, so blasts and salvos never touch client copies.
        if (level != null && !level.isClientSide) {
            LOADED.add(this);
            // The fsm snapshot restored by loadAdditional is reset here, so a reloaded launcher
            // starts from the reset state with the hatch reset and, if built, the lid set closed.
            fsm.reset();
            hatch.reset();
            if (structured()) SiloStructure.lid((ServerLevel) level, worldPosition, false);
        }
    }

    @Override
    public void setRemoved() {
        // Leaving LOADED before super.setRemoved keeps blasts and salvos from reaching a removed
        // instance.
        LOADED.remove(this);
        super.setRemoved();
    }

    /** Очищает список загруженных установок. */
    static void clearLoaded() { LOADED.clear(); }

    /** Взрыв в мире: урон всем загруженным установкам того же уровня в радиусе, с учётом укрытия. */
    static void onBlast(ServerLevel level, Vec3 at, float radius, float damage, Entity source) {
        // A multiplier of zero or less turns launcher blast damage off completely; an empty set
        // skips the loop.
        double mult = BalConfig.launcherBlastMultiplier();
        if (mult <= 0 || LOADED.isEmpty()) return;
        // Launchers in other levels, or removed ones still in the set, are skipped.
        for (LauncherBE be : LOADED) {
            if (be.level != level || be.isRemoved()) continue;
            // Дистанция до центра блока за вычетом полублока; за радиусом заряда урона нет.
            double ed = Math.max(0, Vec3.atCenterOf(be.worldPosition).distanceTo(at) - 0.7);
            if (ed >= radius) continue;
            // LauncherBlast.damage combines base damage, distance, radius, the cover result, cover
            // exposure and the multiplier; only a positive result reaches blastDamage.
            float applied = LauncherBlast.damage(damage, ed, radius,
                    be.coveredFrom(level, at, Vec3.atCenterOf(be.worldPosition)),
                    ProjConfig.coverExposure(), mult);
            if (applied > 0) be.blastDamage(applied, at);
        }
    }

    /** Есть ли твёрдый блок между точкой взрыва и установкой: выборки через 0.5 блока, не более 96.
        Незагруженный чанк на пути считается открытым. */
    private boolean coveredFrom(ServerLevel level, Vec3 source, Vec3 launcher) {
        // Samples points strictly between the ends of the segment; a segment shorter than one
        // block always counts as uncovered.
        Vec3 d = launcher.subtract(source);
        double len = d.length();
        if (len < 1) return false;
        // For example, 10 blocks gives n = 20 with samples at 1/20 to 19/20 of the way; 60 blocks
        // would give 120, which is capped at 96, so long paths are sampled more sparsely.
        int n = (int) Math.min(96, Math.ceil(len / 0.5));
        BlockPos sp = BlockPos.containing(source);
        for (int s = 1; s < n; s++) {
            BlockPos p = BlockPos.containing(source.add(d.scale((double) s / n)));
            // The launcher's own block and the blast's block never count as cover.
            if (p.equals(worldPosition) || p.equals(sp)) continue;
            // An unloaded chunk ends the walk with false, so any blocks beyond it are not checked.
            if (!level.hasChunkAt(p)) return false;
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Syncs only when health actually changed, so a hit that LauncherBlast.afterHit leaves at the
     * same value sends nothing.
     */
    private void blastDamage(float damage, Vec3 at) {
        float before = hp;
        hp = LauncherBlast.afterHit(hp, damage);
        // В журнал — только момент, когда установка выбыла из строя именно от взрыва.
        if (before != hp) {
            // Logs only the hit that moves the launcher from operational to not operational, not
            // every later hit.
            if (LauncherBlast.operational(before) && !LauncherBlast.operational(hp))
                com.example.servearms.ArmsMod.LOGGER.info(
                        "[ballistic] установка {} выведена из строя взрывом у ({}, {}, {}): прочность {}",
                        worldPosition.toShortString(), (int) at.x, (int) at.y, (int) at.z, (int) hp);
            sync();
        }
    }

    /** Права: оператор сервера, владелец или игрок той же страны. */
    boolean rights(ServerPlayer player) {
        // Permission level 2 or higher passes regardless of owner or country.
        if (player.hasPermissions(2)) return true;
        if (owner != null && owner.equals(player.getUUID())) return true;
        String myCountry = Countries.of(player);
        // An empty country or the "*" marker never matches anyone, so such launchers are open only
        // to the owner and to players with permission level 2.
        return !country.isEmpty() && !country.equals("*") && country.equals(myCountry);
    }

    /** Проверка ствола: свободный столб 3×3 на 16 блоков вверх и область 5×5 на 3 блока над люком. */
    private boolean checkClear(ServerLevel level) {
        // Unbuilt silos always fail, before any block lookups.
        if (!structured()) return false;
        // First pass covers the 3×3 column from 1 to 16 blocks above the launcher; any collision
        // shape or fluid fails it.
        for (int y = 1; y <= 16; y++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = worldPosition.offset(dx, y, dz);
                    // An unloaded chunk or a cell at or above the build limit counts as blocked,
                    // so a silo near the top of the world never passes.
                    if (!level.hasChunkAt(p) || p.getY() >= level.getMaxBuildHeight()) return false;
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                            || !level.getFluidState(p).isEmpty()) return false;
                }
        // Second pass covers the wider 5×5 area from 1 to 3 blocks up; its inner 3×3 cells are
        // checked twice, which does not change the result.
        for (int y = 1; y <= 3; y++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = worldPosition.offset(dx, y, dz);
                    if (!level.hasChunkAt(p)) return false;
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
                    if (!level.getFluidState(p).isEmpty()) return false;
                }
        return true;
    }

    /** Рядом ли оператор. Если игрок задан — проверяется он. Если нет и идёт отсчёт или пуск —
        проверяется только сохранённый оператор пуска. Иначе подходит любой игрок с правами в радиусе. */
    private boolean operatorNear(ServerLevel level, ServerPlayer tracked) {
        // An explicit player is checked directly; otherwise, during COUNTDOWN or LAUNCHED, the
        // check uses the stored operator and fails if that player is unknown or offline.
        ServerPlayer a = tracked;
        if (a == null && (fsm.state() == LaunchFsm.State.COUNTDOWN || fsm.state() == LaunchFsm.State.LAUNCHED)) {
            // Пуск привязан к тому, кто его подтвердил, а не к любому игроку рядом.
            if (launchOperator == null) return false;
            a = level.getServer().getPlayerList().getPlayer(launchOperator);
            if (a == null) return false;
        }
        double r = BalConfig.operatorRadius();
        // While salvoUntil is ahead, the radius is the larger of the operator and salvo radii, so
        // launchers confirmed by a salvo keep their operator in range.
        if (this.level != null && this.level.getGameTime() < salvoUntil) r = Math.max(r, BalConfig.salvoRadius());
        double rr = r * r;
        double cx = worldPosition.getX() + 0.5, cy = worldPosition.getY() + 0.5, cz = worldPosition.getZ() + 0.5;
        // A single player must be in this level, not a spectator, not locked by ServerActionGate,
        // have rights and be within the squared radius.
        if (a != null) {
            // Зритель не может быть оператором.
            return !a.isSpectator() && !ServerActionGate.locked(a)
                    && a.level() == level && rights(a) && a.distanceToSqr(cx, cy, cz) <= rr;
        }
        // With no player given and no countdown or launch in progress, any eligible player in the
        // level is enough.
        for (ServerPlayer p : level.players())
            if (!p.isSpectator() && !ServerActionGate.locked(p) && p.distanceToSqr(cx, cy, cz) <= rr && rights(p)) return true;
        return false;
    }

    /** Цель проверяется на сервере через {@link BalFlights#check}. */
    private boolean targetValid(ServerLevel level, int x, int z) {
        // Checks the centre of the target block and accepts only BalMath.Check.OK.
        return BalFlights.check(level, worldPosition, x + 0.5, z + 0.5) == BalMath.Check.OK;
    }

    /**
     * Uses the cached powerAvailable, so the caller must run refreshHardware first.
     */
    private LaunchFsm.Ctx ctx(ServerLevel level, ServerPlayer player, boolean targetOk) {
        // The operator check runs only with a missile loaded or a player given; when the player is
        // null, rights counts as granted because the tick itself acts for no one.
        return new LaunchFsm.Ctx(BalConfig.enabled(), powerAvailable, hasMissile,
                hp >= LauncherBlast.OPERATIONAL_HP && clear && structureIntact, (hasMissile || player != null) && operatorNear(level, player), player == null || rights(player),
                targetOk, cooldown > 0);
    }

    // ── тик ──────────────────────────────────────────────────────────────────
    void tick(Level level) {
        // Client instances do nothing here; clients read their state from sync snapshots.
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();

        // Cooldown is saved about once a second and again when it reaches zero, not on every
        // decrement.
        if (cooldown > 0) { cooldown--; if (now % 20 == 0 || cooldown == 0) setChanged(); }
        // Перепроверка конструкции: каждый тик во время работы, иначе раз в секунду.
        if (hasMissile && (fsm.busy() || fsm.state() == LaunchFsm.State.READY || now % 20 == 0)) refreshHardware(sl);
        // Hatch position and direction are taken before the hatch moves so the sync test below can
        // detect a change.
        int hatchTick = hatch.position();
        boolean hatchMoving = hatch.opening();
        // The hatch is driven open only in the HATCH state or while the fsm reports hatchOpen, and
        // only on a built silo; otherwise it closes.
        hatch.tick(structured() && (fsm.state() == LaunchFsm.State.HATCH || fsm.hatchOpen()));
        // The lid is rewritten only when the block's OPEN property disagrees with the hatch, which
        // avoids a block update every tick.
        if (structured() && getBlockState().getValue(LauncherBlock.OPEN) != hatch.fullyOpen()) {
            SiloStructure.lid(sl, worldPosition, hatch.fullyOpen());
        }
        LaunchFsm.State before = fsm.state();

        // Цель перепроверяется каждый тик.
        LaunchFsm.Event ev = fsm.tick(ctx(sl, null, hasTarget && targetValid(sl, tx, tz)));
        switch (ev) {
            case LAUNCH -> doLaunch(sl);
            case STEP_DONE -> {
                // Из OFFLINE шаг не озвучивается.
                if (before != LaunchFsm.State.OFFLINE)
                    Snd.at(sl, worldPosition, "ballistic_step", SoundSource.BLOCKS, 2.5f, 0.85f);
            }
            case READY -> {
                notifyNear(sl, net.minecraft.network.chat.Component.translatable("servearms.bal.ready"));
                Snd.at(sl, worldPosition, "ballistic_countdown", SoundSource.BLOCKS, 2.0f, 1.4f);
            }
            // The fault key is built from the lowercase name of the fsm's last fault.
            case RESET -> notifyNear(sl, net.minecraft.network.chat.Component.translatable(
                    "servearms.bal.reset",
                    net.minecraft.network.chat.Component.translatable("servearms.bal.fault." + fsm.lastFault().name().toLowerCase(java.util.Locale.ROOT))));
            default -> {}
        }

        // Отсчёт: сообщение и звук раз в секунду, последние три секунды — выше тоном.
        if (fsm.state() == LaunchFsm.State.COUNTDOWN) {
            int progress = fsm.progress();
            // Runs once per full second of countdown progress, and lastBeep keeps it from
            // repeating if progress stays on the same multiple of 20.
            if (progress % 20 == 0 && progress != lastBeep) {
                lastBeep = progress;
                // Rounds the remaining ticks up to seconds: with stepTotal 200, progress 0 gives
                // (200 + 19) / 20 = 10 and progress 180 gives 39 / 20 = 1.
                int secondsLeft = (fsm.stepTotal() - progress + 19) / 20;
                notifyNear(sl, net.minecraft.network.chat.Component.translatable(
                        "servearms.bal.countdown", secondsLeft));
                Snd.at(sl, worldPosition, "ballistic_countdown",
                        SoundSource.BLOCKS, 3.0f, secondsLeft <= 3 ? 1.25f : 1.0f);
            }
        } else {
            // Cleared outside the countdown so the next countdown beeps at progress 0 again.
            lastBeep = -1;
        }
        boolean hatchStep = hatch.position() != hatchTick;
        // Syncs on a state change, a change of hatch direction, the hatch reaching an end, every
        // 10 ticks while busy, READY or moving, and on LAUNCH or RESET.
        if (before != fsm.state() || hatchMoving != hatch.opening()
                || hatchStep && (hatch.fullyOpen() || hatch.fullyClosed())
                || (fsm.busy() || fsm.state() == LaunchFsm.State.READY || hatchStep) && now % 10 == 0
                || ev == LaunchFsm.Event.LAUNCH || ev == LaunchFsm.Event.RESET) sync();

        // Open panels get a fresh snapshot every 10 ticks while any viewer is registered anywhere.
        if (now % 10 == 0 && !BNet.VIEW.isEmpty()) pushToViewers(sl);
    }

    /**
     * Checks everything again before spending the missile; a failure clears the operator, resets
     * the fsm and tells nearby players the silo is closed or invalid.
     */
    private void doLaunch(ServerLevel sl) {
        if (!canLaunchNow(sl)) {
            launchOperator = null;
            fsm.reset();
            sync();
            notifyNear(sl, net.minecraft.network.chat.Component.translatable("servearms.bal.silo.closed_or_invalid"));
            return;
        }
        // The finally block clears the permit even if BalFlights.start throws, so a failed call
        // cannot leave it set.
        committingLaunch = true;
        BalFlights.Launched launched;
        try {
            launched = BalFlights.start(sl, worldPosition, owner, ownerName, country,
                    tx + 0.5, tz + 0.5, warhead);
        } finally {
            committingLaunch = false;
        }
        launchOperator = null;
        // When the start reports an error, the missile, target and warhead are kept and only the
        // sequence is reset.
        if (launched.error() != null) {
            fsm.reset();
            notifyNear(sl, net.minecraft.network.chat.Component.translatable(launched.error()));
            sync();
            return;
        }
        // Keeps the hatch open through holdOpen(60) after the missile leaves.
        hatch.holdOpen(60);
        lastFlight = launched.id();
        // Боеголовка расходуется выстрелом: сброс на HE без возврата оплаты.
        warhead = Warhead.HE; paidKind = 0;
        hasMissile = false;                      // выстрел тратит ракету
        hasTarget = false;
        cooldown = BalConfig.cooldownTicks();
        fsm.reset();
        // Effects start at the top face of the launcher block; each particle burst is raised a
        // little more.
        double px = worldPosition.getX() + 0.5, py = worldPosition.getY() + 1.0, pz = worldPosition.getZ() + 0.5;
        Snd.at(sl, worldPosition, "ballistic_launch", SoundSource.BLOCKS, 10, 1.0f);
        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, px, py + 1, pz, 2, 1.0, 0.5, 1.0, 0);
        sl.sendParticles(ParticleTypes.CLOUD, px, py, pz, 160, 3.5, 0.6, 3.5, 0.15);
        sl.sendParticles(ParticleTypes.FLAME, px, py + 1, pz, 100, 1.2, 1.0, 1.2, 0.25);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, px, py + 2, pz, 100, 2.5, 3.0, 2.5, 0.12);
        notifyNear(sl, net.minecraft.network.chat.Component.translatable("servearms.bal.launched"));
        setChanged();
        sync();
    }

    /**
     * Sends an action-bar message to every player within 40 blocks, whatever their rights.
     */
    private void notifyNear(ServerLevel sl, net.minecraft.network.chat.Component msg) {
        double cx = worldPosition.getX() + 0.5, cy = worldPosition.getY() + 0.5, cz = worldPosition.getZ() + 0.5;
        for (ServerPlayer p : sl.players()) if (p.distanceToSqr(cx, cy, cz) <= 40 * 40) p.displayClientMessage(msg, true);
    }

    /** Полная синхронизация блока с клиентами. */
    void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL); }

    // ── взаимодействие с игроком ─────────────────────────────────────────────

    /** Запоминает владельца и его страну. */
    void setOwnerFrom(ServerPlayer p) {
        // The UUID decides ownership; the name and the country from Countries.of are recorded at
        // this moment and not updated later.
        owner = p.getUUID(); ownerName = p.getGameProfile().getName();
        country = Countries.of(p); setChanged(); sync();
    }

    /** Заряжает ракету из инвентаря игрока. */
    boolean loadMissileFrom(ServerPlayer p) {
        // Loading needs an empty, built silo with the hatch fully closed and a player who is not a
        // spectator.
        if (hasMissile || !structured() || !hatch.fullyClosed() || p.isSpectator()) return false;
        // Relies on the declaration order of LaunchFsm.State: any state after TARGETED except
        // LAUNCHED refuses a load.
        if (fsm.state().ordinal() > LaunchFsm.State.TARGETED.ordinal()
                && fsm.state() != LaunchFsm.State.LAUNCHED) return false;
        for (ItemStack s : p.getInventory().items) {
            if (!s.isEmpty() && s.is(BalReg.MISSILE_ITEM.get())) {
                // Players in creative build mode load without spending the item.
                if (!p.getAbilities().instabuild) s.shrink(1);
                hasMissile = true;
                // Hardware is refreshed right away so the next ctx sees the new missile with
                // current barrel and power flags.
                if (p.level() instanceof ServerLevel sl) {
                    refreshHardware(sl);
                    Snd.at(sl, worldPosition, "ballistic_step", SoundSource.BLOCKS, 2.0f, 0.7f);
                }
                sync();
                return true;
            }
        }
        return false;
    }

    /** Ремонт: +20 прочности, не выше 100. */
    boolean repairWith(ServerPlayer p, ItemStack stack) {
        // For example, hp 90 becomes 100, not 110; at full health nothing is consumed and false is
        // returned.
        if (hp >= 100) return false;
        hp = Math.min(100, hp + 20);
        if (!p.getAbilities().instabuild) stack.shrink(1);
        sync();
        return true;
    }

    /** Прямой урон по установке. */
    public void damage(float amount) {
        // Zero or negative amounts are ignored, so this can never raise hp.
        if (amount <= 0) return;
        hp = Math.max(0, hp - amount);
        sync();
    }

    // ── пульт: открытие, действия, снимок состояния ──────────────────────────

    void openFor(ServerPlayer p) {
        // Players without rights and spectators get only the no-rights message and are not
        // registered as viewers.
        if (!rights(p) || p.isSpectator()) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.fault.no_rights"), true);
            return;
        }
        // An unbuilt silo still opens the panel, after a chat notice.
        if (!structured()) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.silo.rebuild"), false);
        }
        // Both the dimension and the position are stored, and handle requires both to match before
        // it accepts a command.
        BNet.VIEW_DIM.put(p.getUUID(), p.level().dimension());
        BNet.VIEW.put(p.getUUID(), worldPosition);
        PacketDistributor.sendToPlayer(p, state(p, true));
    }

    /**
     * Builds the snapshot from freshly refreshed hardware and a ctx evaluated for this player, so
     * the rights and operator fields reflect the viewer.
     */
    BNet.LState state(ServerPlayer p, boolean globe) {
        ServerLevel sl = (ServerLevel) level;
        refreshHardware(sl);
        LaunchFsm.Ctx c = ctx(sl, p, hasTarget && targetValid(sl, tx, tz));
        // Stays -1 when there is no last flight or BalFlights no longer returns it.
        int eta = -1;
        if (lastFlight != null) {
            var fl = BalFlights.flight(sl.getServer(), lastFlight);
            if (fl != null) eta = fl.total - BalFlights.elapsed(sl.getServer(), fl);
        }
        // The check result is sent only with a target set, otherwise 0.
        int chk = hasTarget ? BalFlights.check(sl, worldPosition, tx + 0.5, tz + 0.5).ordinal() : 0;
        return new BNet.LState(worldPosition, globe, fsm.state().ordinal(), fsm.progress(), fsm.stepTotal(),
                fsm.remaining(), fsm.lastFault().ordinal(), LaunchFsm.block(c).ordinal(),
                tx, tz, hasTarget, hasMissile, (int) hp, cooldown, chk,
                c.powered(), clear, c.rights(), c.operatorNear(),
                BalConfig.minRange(), BalConfig.maxRange(), eta, country, warhead.ordinal(),
                BalFlights.isSilo(sl, worldPosition) ? 1
                        : BalFlights.isUnderwater(sl, worldPosition) ? 2 : 0);
    }

    /** Рассылает снимок открытым пультам; ушедших дальше 20 блоков или в другой мир снимает с учёта. */
    private void pushToViewers(ServerLevel sl) {
        // Viewers who are offline, in another level or more than 20 blocks away (squared 400) are
        // removed from both registry maps instead of being sent a snapshot.
        for (UUID id : BNet.viewersOf(worldPosition)) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            if (p == null || p.level() != sl || p.distanceToSqr(worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > 400) {
                BNet.VIEW.remove(id);
                BNet.VIEW_DIM.remove(id);
                continue;
            }
            PacketDistributor.sendToPlayer(p, state(p, false));
        }
    }

    // ── команды от клиента ───────────────────────────────────────────────────

    static void handle(ServerPlayer p, BlockPos pos, int kind, int tx, int tz) {
        // Everything from the client is ignored unless the player is in a server level.
        if (!(p.level() instanceof ServerLevel sl)) return;
        // Команда принимается только от игрока с открытым пультом этой установки и не дальше 12 блоков.
        if (p.isSpectator() || !sl.hasChunkAt(pos) || !pos.equals(BNet.VIEW.get(p.getUUID()))
                || !sl.dimension().equals(BNet.VIEW_DIM.get(p.getUUID()))
                || p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 12 * 12) return;
        // A position that no longer holds a launcher is ignored silently.
        if (!(sl.getBlockEntity(pos) instanceof LauncherBE l)) return;
        l.act(sl, p, kind, tx, tz);
        // The player always gets a fresh snapshot, even after a refused or throttled command, so
        // the panel shows the real state.
        PacketDistributor.sendToPlayer(p, l.state(p, false));
    }

    private void act(ServerLevel sl, ServerPlayer p, int kind, int tx, int tz) {
        // Commands less than 5 ticks after the previous one are dropped; for example, after one at
        // tick 100 a command at 103 is ignored and one at 105 is accepted.
        if (lastActTick != Long.MIN_VALUE && sl.getGameTime() - lastActTick < 5L) return;
        lastActTick = sl.getGameTime();
        // Refreshed before any branch so the rights, target and fsm checks below use current
        // barrel and power flags.
        refreshHardware(sl);
        if (!BalConfig.enabled()) { p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.err.disabled"), true); return; }
        if (!rights(p)) { p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.fault.no_rights"), true); return; }

        // Камера сопровождения ракеты.
        if (kind == 11) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    com.example.servearms.ballistic.BalFlights.startCamera(p)), true);
            return;
        }

        // Unloading uses the same ordinal rule as loading but also refuses in LAUNCHED, and needs
        // the hatch fully closed.
        if (kind == 8) { // РАЗРЯДИТЬ — только при закрытом люке и до подготовки к пуску.
            if (!hasMissile || !hatch.fullyClosed() || fsm.state().ordinal() > LaunchFsm.State.TARGETED.ordinal()) {
                p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.fault.busy"), true);
                return;
            }
            hasMissile = false;
            // В инвентарь, а если места нет — под ноги.
            if (!p.getInventory().add(new ItemStack(BalReg.MISSILE_ITEM.get()))) p.drop(new ItemStack(BalReg.MISSILE_ITEM.get()), false);
            sync();
            return;
        }

        // Kind 10 cycles the warhead and skips the fsm entirely.
        if (kind == 10) { cycleWarhead(p); return; }

        // ЗАРЯДИТЬ.
        if (kind == 9) {
            // Any refusal from loadMissileFrom shows a single generic load error.
            if (!loadMissileFrom(p)) p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.err.load"), true);
            return;
        }

        // All remaining kinds map to LaunchFsm.Act by ordinal; values outside that range are
        // dropped without a message.
        LaunchFsm.Act[] acts = LaunchFsm.Act.values();
        if (kind < 0 || kind >= acts.length) return;
        LaunchFsm.Act act = acts[kind];
        // SET_TARGET validates the requested coordinates; every other action validates the stored
        // target, or false when none is set.
        boolean targetOk = act == LaunchFsm.Act.SET_TARGET
                ? targetValid(sl, tx, tz) : (hasTarget && targetValid(sl, this.tx, this.tz));
        // The fsm decides whether the action is allowed; on success it has already changed state,
        // so the fields below are updated afterwards.
        LaunchFsm.Reason r = fsm.act(act, ctx(sl, p, targetOk));
        if (r != LaunchFsm.Reason.NONE) {
            // Отказ — причина игроку; подозрительные отказы дополнительно пишутся в AntiCheat.
            if (r == LaunchFsm.Reason.WRONG_STATE) AntiCheat.soft(p, "ballistic", "команда вне очерёдности: " + act.name());
            else if (r == LaunchFsm.Reason.TARGET_INVALID) AntiCheat.soft(p, "ballistic", "цель вне допустимой дальности/зоны");
            else if (r == LaunchFsm.Reason.NO_RIGHTS) AntiCheat.soft(p, "ballistic", "пуск без прав");
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.fault." + r.name().toLowerCase(java.util.Locale.ROOT)), true);
            return;
        }
        // Confirming binds the launch to this player; operatorNear then checks only them through
        // the countdown and launch.
        if (act == LaunchFsm.Act.CONFIRM) launchOperator = p.getUUID();
        else if (act == LaunchFsm.Act.ABORT) launchOperator = null;
        // Coordinates are stored only after the fsm accepts SET_TARGET, so a refused target never
        // replaces the old one.
        if (act == LaunchFsm.Act.SET_TARGET) {
            this.tx = tx; this.tz = tz; hasTarget = true;
            log(p, "цель (" + tx + ", " + tz + ")");
        } else if (act == LaunchFsm.Act.CLEAR_TARGET) {
            hasTarget = false;
        } else log(p, act.name());
        // Подъём — тяжёлый звук, подтверждение — звук отсчёта, остальное — лёгкий шаг механизма.
        String sound = switch (act) {
            case ERECT -> "ballistic_mount";
            case CONFIRM -> "ballistic_countdown";
            default -> "ballistic_step";
        };
        // ERECT also plays louder, 3.0 against 1.5.
        Snd.at(sl, worldPosition, sound,
                SoundSource.BLOCKS, act == LaunchFsm.Act.ERECT ? 3.0f : 1.5f, 1.0f);
        // Syncs after every accepted action.
        sync();
    }

    // ── боеголовки: предметы, оплата, переключение ───────────────────────────

    private static int have(ServerPlayer p, net.minecraft.world.item.Item item) {
        // Counts only the main inventory list, so armour and offhand slots are not included.
        int n = 0;
        for (ItemStack it : p.getInventory().items) if (!it.isEmpty() && it.is(item)) n += it.getCount();
        return n;
    }

    private static net.minecraft.world.item.Item itemOf(String id) {
        // Returns null for an id that does not parse or an item that is not registered; callers
        // must handle that.
        var loc = net.minecraft.resources.ResourceLocation.tryParse(id);
        return loc == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(loc).orElse(null);
    }

    /**
     * Takes from stacks in inventory order until n is covered; if the player has fewer, it takes
     * what exists and stops.
     */
    private static void take(ServerPlayer p, net.minecraft.world.item.Item item, int n) {
        for (ItemStack s : p.getInventory().items) {
            if (n <= 0) return;
            if (s.isEmpty() || !s.is(item)) continue;
            int t = Math.min(n, s.getCount());
            s.shrink(t); n -= t;
        }
    }

    /**
     * Splits the amount into stacks of at most the item's default stack size; for example, 150
     * with a limit of 64 gives 64, 64 and 22, and whatever does not fit is dropped at the player.
     */
    private static void give(ServerPlayer p, net.minecraft.world.item.Item item, int n) {
        while (n > 0) {
            int c = Math.min(n, item.getDefaultMaxStackSize());
            ItemStack s = new ItemStack(item, c);
            if (!p.getInventory().add(s)) p.drop(s, false);
            n -= c;
        }
    }

    /** Возвращает уплаченную стоимость текущей БЧ. */
    private void refundWarhead(ServerPlayer p) {
        // Nothing is refunded for HE. A creative player gets no items back, matching that creative
        // paid nothing, but paidKind is still cleared; unknown item ids in the cost are skipped.
        if (paidKind == 0) return;
        if (!p.getAbilities().instabuild)
            for (String[] row : BalConfig.warheadCost(paidKind)) {
                var it = itemOf(row[0]);
                if (it != null) give(p, it, Integer.parseInt(row[1]));
            }
        paidKind = 0;
    }

    /** Переключение БЧ: прежняя оплата возвращается, новая списывается целиком; ядерная — только
        с разрешения голосования. Во время подготовки к пуску не переключается. */
    private void cycleWarhead(ServerPlayer p) {
        // Uses the same busy rule as loading: any state after TARGETED except LAUNCHED refuses the
        // change.
        if (fsm.state().ordinal() > LaunchFsm.State.TARGETED.ordinal()
                && fsm.state() != LaunchFsm.State.LAUNCHED) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("servearms.bal.fault.busy"), true);
            return;
        }
        Warhead next = warhead.next(BalConfig.nukeEnabled());
        // The old payment is always refunded first, so the player holds it again before the new
        // cost is checked.
        refundWarhead(p); // прежняя БЧ возвращается
        if (next != Warhead.HE) {
            // A nuke without a permitting vote for this launcher's country falls back to HE with a
            // notice.
            if (next == Warhead.NUKE && !BalNuke.permitted(p.getServer(), country)) {
                p.displayClientMessage(Component.translatable("servearms.bal.nuke.no_vote"), true);
                next = Warhead.HE;
            } else {
                List<String[]> cost = BalConfig.warheadCost(next.costKind());
                boolean free = p.getAbilities().instabuild;
                boolean payable = true;
                // Checks the whole cost before taking anything, so a failed check charges nothing;
                // in creative only the existence of each item id is checked.
                for (String[] row : cost) {
                    Item it = itemOf(row[0]);
                    if (it == null || (!free && have(p, it) < Integer.parseInt(row[1]))) { payable = false; break; }
                }
                if (!payable) {
                    p.displayClientMessage(Component.translatable(
                            "servearms.bal.warhead.materials",
                            Component.translatable("servearms.bal.warhead." + next.name().toLowerCase(Locale.ROOT))), true);
                    next = Warhead.HE;
                } else {
                    // Takes each row only after every row passed the check; paidKind then records
                    // the cost kind that refundWarhead will return.
                    if (!free) for (String[] row : cost) take(p, itemOf(row[0]), Integer.parseInt(row[1]));
                    paidKind = next.costKind();
                }
            }
        }
        // Always applied, so a failed payment or a missing vote leaves the launcher on HE.
        warhead = next;
        log(p, "БЧ " + warhead);
        sync();
    }

    /** ЗАЛП: все готовые установки с правами в радиусе залпа получают подтверждение пуска тем же
        переходом, что и одиночный ПУСК. Возвращает число подтверждённых. */
    public static int salvo(ServerPlayer p) {
        // Returns 0 when salvos are disabled or the player is not in a server level.
        if (!BalConfig.salvoEnabled() || !(p.level() instanceof ServerLevel sl)) return 0;
        int fired = 0;
        double r2 = (double) BalConfig.salvoRadius() * BalConfig.salvoRadius();
        // Iterates over an array copy so changes to LOADED during the loop do not disturb it.
        for (LauncherBE l : LOADED.toArray(LauncherBE[]::new)) {
            // Only launchers in READY in the player's level, not removed and allowing this player
            // qualify.
            if (l.level != sl || l.isRemoved() || !l.rights(p) || l.fsm.state() != LaunchFsm.State.READY)
                continue;
            if (p.distanceToSqr(l.worldPosition.getX() + 0.5, l.worldPosition.getY() + 0.5, l.worldPosition.getZ() + 0.5) > r2) continue;
            // Расширенный радиус оператора держится весь отсчёт плюс 40 тиков запаса.
            l.salvoUntil = sl.getGameTime() + BalConfig.timing().countdown() + 40;
            boolean targetOk = l.hasTarget
                    && l.targetValid(sl, l.tx, l.tz);
            // Uses the same fsm CONFIRM and ctx as a single launch; only accepted launchers get
            // the operator, a log line, a sync and a count.
            if (l.fsm.act(LaunchFsm.Act.CONFIRM, l.ctx(sl, p, targetOk))
                    == LaunchFsm.Reason.NONE) {
                l.launchOperator = p.getUUID();
                fired++;
                l.log(p, "ЗАЛП");
                l.sync();
            }
        }
        return fired;
    }

    /**
     * Logs the position, the player's profile name and the launcher's country along with the
     * action text.
     */
    private void log(Player p, String what) {
        com.example.servearms.ArmsMod.LOGGER.info("[ballistic] установка {} игрок {} ({}): {}",
                worldPosition, p.getGameProfile().getName(), country, what);
    }

    // ── сохранение ────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Owner is written only when set; loadAdditional treats a missing key as no owner.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.putString("Country", country);
        tag.putInt("TX", tx); tag.putInt("TZ", tz);
        tag.putBoolean("HasTarget", hasTarget);
        tag.putBoolean("HasMissile", hasMissile);
        // The hatch position, operator, permit flag and salvo window are not saved; the fsm is
        // saved as its int snapshot.
        tag.putInt("SiloVersion", structureVersion);
        tag.putFloat("Hp", hp);
        tag.putInt("Cd", cooldown);
        tag.putIntArray("Fsm", fsm.snapshot());
        if (lastFlight != null) tag.putUUID("Last", lastFlight);
        tag.putString("Wh", warhead.name());
        tag.putInt("Paid", paidKind);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Missing keys read as defaults: null owner, empty strings, zeros and false, except hp,
        // which defaults to 100.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        country = tag.getString("Country");
        tx = tag.getInt("TX"); tz = tag.getInt("TZ");
        hasTarget = tag.getBoolean("HasTarget");
        hasMissile = tag.getBoolean("HasMissile");
        // Restored before onLoad, which then resets fsm and hatch again on the server.
        structureVersion = tag.getInt("SiloVersion");
        hatch.reset();
        hp = tag.contains("Hp") ? tag.getFloat("Hp") : 100;
        cooldown = tag.getInt("Cd");
        fsm.restore(tag.getIntArray("Fsm"));
        lastFlight = tag.hasUUID("Last") ? tag.getUUID("Last") : null;
        // Warhead.of turns the stored name back into a warhead.
        warhead = Warhead.of(tag.getString("Wh"));
        paidKind = tag.getInt("Paid");
        // saveAdditional does not write Total, so with saved data syncTotal keeps its current
        // value.
        if (tag.contains("Total")) syncTotal = Math.max(1, tag.getInt("Total"));
        // With no level yet attached, the anchor is 0.
        this.syncGame = level == null ? 0 : level.getGameTime();
        this.clientCountry = country;
    }

    // ── синхронизация состояния клиенту ──────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Carries only what clients draw: sequence, missile, build flag, country, health, phase
        // length, warhead and hatch; owner, target and cooldown are not sent.
        CompoundTag t = new CompoundTag();
        t.putIntArray("Fsm", fsm.snapshot());
        t.putBoolean("HasMissile", hasMissile);
        t.putInt("SiloVersion", structureVersion);
        t.putString("Country", country);
        t.putFloat("Hp", hp);
        // Длительность текущей серверной фазы — клиент экстраполирует прогресс от неё.
        t.putInt("Total", Math.max(1, fsm.stepTotal()));
        t.putString("Wh", warhead.name());
        t.putInt("Hatch", hatch.position());
        t.putInt("HatchTotal", hatch.duration());
        t.putBoolean("HatchOpening", hatch.opening());
        return t;
    }

    @Override
    public void handleUpdateTag(CompoundTag t, HolderLookup.Provider reg) {
        // Overwrites the client's fsm, health and country from the server snapshot; the server
        // remains the source of truth.
        fsm.applySnapshot(t.getIntArray("Fsm"));
        hasMissile = t.getBoolean("HasMissile");
        structureVersion = t.getInt("SiloVersion");
        clientCountry = t.getString("Country");
        hp = t.getFloat("Hp");
        syncTotal = Math.max(1, t.getInt("Total"));
        // The synced hatch duration is clamped to 1..72000 before a new HatchMotion is built, then
        // the position and direction are applied to it.
        if (t.contains("HatchTotal")) hatch = new HatchMotion(Math.max(1,
                Math.min(72000, t.getInt("HatchTotal"))));
        hatch.apply(t.getInt("Hatch"), t.getBoolean("HatchOpening"));
        // Опора экстраполяции — тик прихода этого синка.
        syncGame = level == null ? 0 : level.getGameTime();
    }

    @Override
    public void onDataPacket(Connection conn, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider reg) {
        // Block-entity data packets go through the same path as the initial update tag.
        handleUpdateTag(pkt.getTag(), reg);
    }

    /**
     * Packets carry getUpdateTag, so both sync paths send the same fields.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /** Доступ к автомату для клиентской отрисовки. */
    public LaunchFsm fsmView() { return fsm; }
    /**
     * On the client this reflects the last synced value.
     */
    public boolean hasMissile() { return hasMissile; }
    /** Страна установки: на клиенте — пришедшая с синхронизацией, на сервере — сохранённая. */
    public String countryId() { return level != null && level.isClientSide() ? clientCountry : country; }

    /** Длительность серверной фазы для клиентского прогресса. */
    public int syncTotal() { return syncTotal; }
    /** Игровой тик прихода последней синхронизации — опора клиентской экстраполяции. */
    public long syncGame() { return syncGame; }
}
