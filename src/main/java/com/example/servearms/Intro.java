/*
 * Keeps a new player locked in a staged introductory course on the server until every stage is
 * acknowledged and the finish is confirmed. onLogin decides whether to start the course. start
 * puts the player into the shared HOLDS map, and tick walks that map every server tick to pin,
 * protect and hide each player and to send the opening packet once. Client packets arrive through
 * onAck, which advances one stage only after its dwell time has passed, and through onConfirm,
 * which records completion and releases the player. Progress and completion live in the player's
 * persistent NBT, so a relog resumes at the saved stage.
 */
package com.example.servearms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Вводный курс для нового игрока.
 *
 * Пока игрок «заперт» в курсе, сервер каждый тик держит его на точке захвата,
 * невидимым, без огня, урона от падения и нехватки воздуха; остальные запреты —
 * в {@link IntroEvents}. Курс закрывается только подтверждением после всех стадий.
 *
 * Прогресс хранится в PersistentData игрока (ключ PlayerPersisted), с версией
 * из ArmsConfig.introVersion(): при её повышении курс будет показан заново.
 */
final class Intro {

    /** Число стадий курса. */
    static final int STAGES = 3;

    /**
     * KEY names the course record inside the PlayerPersisted compound. That record holds v (the
     * completed version), t, auto, sv (the version the saved stage belongs to) and stage.
     */
    private static final String KEY = "servemil_intro";
    /**
     * AUTH_FLAG is read as a boolean from the root persistent data. LEGACY_GUIDE is read as a
     * boolean from the PlayerPersisted compound.
     */
    private static final String AUTH_FLAG = "serveauth_pending";
    private static final String LEGACY_GUIDE = "servemil_guide";

    /** Допуск на задержку пакета при проверке времени стадии. */
    private static final long SLACK_MS = 250L;

    private Intro() {}

    /** Состояние запертого игрока. */
    static final class Hold {
        /**
         * done counts accepted stages, from 0 to STAGES. start clears posSet and shown, so the
         * next tick recaptures the position and resends the opening packet.
         */
        int done;
        boolean posSet;
        boolean shown;
        /**
         * These fields hold the capture point and its dimension. capture fills them and freeze
         * enforces them.
         */
        double x, y, z;
        ResourceKey<Level> dim;
        /** Когда началась текущая стадия. */
        long stageStart;
        /** Время последнего принятого пакета — для ограничения частоты. */
        long lastPacket;
    }

    /**
     * A player is held only while present in this map. tick drops entries whose player is gone
     * from the player list, and onLogout and release remove entries directly.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    /** Заперт ли игрок в курсе — используется здесь и в {@link IntroEvents}. */
    static boolean held(Entity e) {
        return e instanceof ServerPlayer p && HOLDS.containsKey(p.getUUID());
    }

    /**
     * Returns true only when ServerActionGate.allowed passes and the player is not held.
     */
    static boolean free(ServerPlayer p) {
        return ServerActionGate.allowed(p) && !HOLDS.containsKey(p.getUUID());
    }

    static int heldCount() {
        return HOLDS.size();
    }

    // ── учёт ───────────────────────────────────────────────────────────────

    private static CompoundTag persisted(ServerPlayer p) {
        // Type 10 is the NBT compound tag id. A missing key, or a key holding another type, is
        // replaced with an empty compound, so callers always get a compound to write into.
        CompoundTag root = p.getPersistentData();
        if (!root.contains("PlayerPersisted", 10)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    /**
     * With create false this returns null when no record exists. Callers use that to tell a
     * never-seen player apart from one who already has a record.
     */
    private static CompoundTag record(ServerPlayer p, boolean create) {
        CompoundTag pd = persisted(p);
        if (!pd.contains(KEY, 10)) {
            if (!create) return null;
            pd.put(KEY, new CompoundTag());
        }
        return pd.getCompound(KEY);
    }

    static boolean completed(ServerPlayer p) {
        CompoundTag r = record(p, false);
        // Counts as done only if the recorded version reaches the current config version. For
        // example, v=2 with introVersion 3 shows the course again, and so does v=0 after reset.
        return r != null && r.getInt("v") >= ArmsConfig.introVersion();
    }

    /** С какой стадии продолжить: при той же версии курса — с сохранённой, иначе с первой. */
    private static int savedStage(ServerPlayer p) {
        CompoundTag r = record(p, false);
        if (r == null || r.getInt("sv") != ArmsConfig.introVersion()) return 0;
        // A stage equal to STAGES means every stage was acknowledged and only the confirmation is
        // left.
        return Mth.clamp(r.getInt("stage"), 0, STAGES);
    }

    private static void saveStage(ServerPlayer p, int stage) {
        // sv is written next to stage so that savedStage discards progress saved under an older
        // course version.
        CompoundTag r = record(p, true);
        r.putInt("sv", ArmsConfig.introVersion());
        r.putInt("stage", stage);
    }

    private static void markDone(ServerPlayer p, boolean auto) {
        CompoundTag r = record(p, true);
        r.putInt("v", ArmsConfig.introVersion());
        r.putLong("t", System.currentTimeMillis());
        r.putBoolean("auto", auto);
        // Dropping sv and stage means a later reset or version bump begins from stage 0, not the
        // old position.
        r.remove("sv");
        r.remove("stage");
    }

    /** Опытный игрок: получал старую книгу-справочник или наиграл не меньше 1200 тиков. */
    private static boolean veteran(ServerPlayer p) {
        if (persisted(p).getBoolean(LEGACY_GUIDE)) return true;
        // Play time is counted in ticks, so 1200 ticks is 60 seconds at 20 ticks per second.
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) >= 1200;
    }

    // ── вход / выход ───────────────────────────────────────────────────────

    static void onLogin(ServerPlayer p) {
        // Legacy books are stripped on every login, even when the course is disabled or already
        // completed.
        stripLegacyBooks(p);
        if (!ArmsConfig.introEnabled()) return;
        // Владельцу одиночного мира курс не показываем.
        if (p.server.isSingleplayerOwner(p.getGameProfile())) return;
        // Only a player with no record at all can be auto-completed as a veteran. A reset player
        // or one with saved progress is never skipped this way.
        if (record(p, false) == null && ArmsConfig.introSkipVeterans() && veteran(p)) {
            markDone(p, true);
            return;
        }
        if (completed(p)) return;
        start(p);
    }

    static void onLogout(ServerPlayer p) {
        // Visibility is restored only if the player was held. Progress is already in NBT, so the
        // next login resumes from the saved stage.
        if (HOLDS.remove(p.getUUID()) != null) restoreVisibility(p);
    }

    /** Убирает из инвентаря старые книги-справочники и сообщает об этом игроку. */
    private static void stripLegacyBooks(ServerPlayer p) {
        // The -1 limit removes every matching stack, including those in the crafting grid passed
        // as the extra container. The return value is the number of items removed.
        int removed = p.getInventory().clearOrCountMatchingItems(
                s -> s.is(Reg.GUIDE.get()), -1, p.inventoryMenu.getCraftSlots());
        if (removed > 0) {
            p.sendSystemMessage(Component.translatable("servearms.intro.book_removed"));
        }
    }

    static void start(ServerPlayer p) {
        // computeIfAbsent reuses an existing Hold when the player is already held, for example
        // when called from reset. Clearing posSet and shown makes the next tick capture a fresh
        // point and reopen the screen.
        Hold h = HOLDS.computeIfAbsent(p.getUUID(), k -> new Hold());
        h.done = savedStage(p);
        h.posSet = false;
        h.shown = false;
        // Saving right away stamps sv with the current version, so a relog resumes at this stage.
        saveStage(p, h.done);
        if (p.isPassenger()) p.stopRiding();
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        p.setInvisible(true);
    }

    private static void release(ServerPlayer p) {
        HOLDS.remove(p.getUUID());
        restoreVisibility(p);
        p.resetFallDistance();
    }

    /** Невидимость от эффекта зелья сохраняем. */
    private static void restoreVisibility(ServerPlayer p) {
        p.setInvisible(p.hasEffect(MobEffects.INVISIBILITY));
    }

    // ── админ / игрок ──────────────────────────────────────────────────────

    /** Сбросить прохождение и начать курс с первой стадии. */
    static void reset(ServerPlayer p) {
        // v is set to 0 rather than removed. The record then still exists, which keeps onLogin
        // from auto-completing the player as a veteran.
        CompoundTag r = record(p, true);
        r.putInt("v", 0);
        r.remove("t");
        r.remove("auto");
        r.putInt("sv", ArmsConfig.introVersion());
        r.putInt("stage", 0);
        start(p);
    }

    /** Засчитать курс без прохождения и отпустить игрока, если он заперт. */
    static void skip(ServerPlayer p) {
        markDone(p, true);
        // The finishing state packet (FINISHED, the same one onConfirm sends) goes only to a player
        // who was actually held.
        if (HOLDS.containsKey(p.getUUID())) {
            release(p);
            send(p, new Net.IntroState(STAGES, 0, Net.IntroState.FINISHED));
        }
    }

    static String status(ServerPlayer p) {
        Hold h = HOLDS.get(p.getUUID());
        if (h != null) {
            // The displayed stage is done+1 capped at STAGES. For example, done=3 prints stage 3
            // of 3 plus the awaiting-confirmation note.
            return "проходит курс: этап " + Math.min(h.done + 1, STAGES) + " из " + STAGES
                    + (h.done >= STAGES ? " (ждём подтверждения)" : "")
                    + (h.shown ? "" : " (ещё не вошёл в аккаунт)");
        }
        CompoundTag r = record(p, false);
        // v of 0, as left by reset, counts as not completed.
        if (r != null && r.getInt("v") > 0) {
            return "курс пройден (версия " + r.getInt("v")
                    + (r.getBoolean("auto") ? ", засчитан автоматически" : "") + ")"
                    + (r.getInt("v") < ArmsConfig.introVersion()
                        ? " — устарел, будет показан при следующем входе" : "");
        }
        return "курс не пройден";
    }

    /** Заново открывает экран курса: не запертому — в режиме просмотра, запертому —
     *  текущую стадию, если она уже была показана (иначе её пришлёт {@link #tick}). */
    static void reopen(ServerPlayer p) {
        Hold h = HOLDS.get(p.getUUID());
        if (h == null) {
            send(p, new Net.IntroOpen(STAGES, 0, true));
            return;
        }
        // Nothing is sent before the first showing because tick will open the screen itself and
        // start the stage timer there. Reopening never touches stageStart, so it does not restart
        // the timer.
        if (h.shown) send(p, new Net.IntroOpen(h.done, ArmsConfig.introStageSeconds(), false));
    }

    // ── тики ───────────────────────────────────────────────────────────────

    static void tick(MinecraftServer server) {
        // Every held player loses riding and open containers, fire, fall distance and missing air
        // each tick. This happens before the AUTH_FLAG check, so it applies even while the course
        // is not yet shown.
        if (HOLDS.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> entry = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null) {
                // The iterator's remove is used because removing through HOLDS during iteration
                // would fail. This path drops players no longer in the player list.
                it.remove();
                continue;
            }
            Hold h = entry.getValue();

            if (p.isPassenger()) p.stopRiding();
            if (p.containerMenu != p.inventoryMenu) p.closeContainer();
            p.clearFire();
            p.resetFallDistance();
            p.setAirSupply(p.getMaxAirSupply());
            if (!p.isInvisible()) p.setInvisible(true);

            // Игрок ещё не прошёл авторизацию — не захватываем позицию и не показываем курс.
            if (p.getPersistentData().getBoolean(AUTH_FLAG)) continue;

            // The point is captured once per start, on the first tick past the flag check, so it
            // is where the player stands at that moment.
            if (!h.posSet) capture(p, h);
            freeze(server, p, h);

            if (!h.shown) {
                h.shown = true;
                // The stage timer starts when the screen is first sent, not when start ran, so
                // time before showing doesn't count toward the dwell.
                h.stageStart = now;
                send(p, new Net.IntroOpen(h.done, ArmsConfig.introStageSeconds(), false));
            }
        }
    }

    /**
     * Запоминает точку захвата. Если игрок в воздухе (не в воде и не в полёте),
     * опускает её на ближайшую опору не дальше 48 блоков вниз.
     */
    private static void capture(ServerPlayer p, Hold h) {
        h.posSet = true;
        h.dim = p.level().dimension();
        h.x = p.getX();
        h.y = p.getY();
        h.z = p.getZ();

        // Players who are standing, in water or flying keep their exact position.
        if (p.onGround() || p.isInWater() || p.getAbilities().flying) return;
        ServerLevel level = p.serverLevel();
        BlockPos.MutableBlockPos pos = p.blockPosition().mutable();
        // The scan stops after 48 blocks or at the minimum build height. If nothing with collision
        // is found, the original y stays and freeze keeps pulling the player back there.
        for (int i = 0; i < 48 && pos.getY() > level.getMinBuildHeight(); i++) {
            pos.move(Direction.DOWN);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // The new y is the top of the collision shape. For example, a bottom slab at y=60
                // gives 60.5.
                h.y = pos.getY() + shape.max(Direction.Axis.Y);
                return;
            }
        }
    }

    /**
     * Держит игрока на точке захвата: из другого измерения переносит обратно,
     * в том же — возвращает при отходе больше чем на 0.2 блока.
     */
    private static void freeze(MinecraftServer server, ServerPlayer p, Hold h) {
        if (p.level().dimension() != h.dim) {
            // If the captured level can't be found, nothing happens this tick. After a
            // cross-dimension move the distance check is skipped until the next tick.
            ServerLevel level = server.getLevel(h.dim);
            if (level != null) p.teleportTo(level, h.x, h.y, h.z, p.getYRot(), p.getXRot());
            return;
        }
        // 0.04 is 0.2 squared, so the squared distance can be compared without a square root.
        if (p.distanceToSqr(h.x, h.y, h.z) > 0.04) {
            p.connection.teleport(h.x, h.y, h.z, p.getYRot(), p.getXRot());
        }
    }

    // ── пакеты от клиента ──────────────────────────────────────────────────

    static void onAck(ServerPlayer p, int stage) {
        // A packet is dropped without reply if the gate rejects it, the player isn't held, or the
        // screen hasn't been sent yet. It is also dropped if it arrives within 100 ms of the last
        // accepted packet.
        if (!ServerActionGate.allowed(p)) return;
        Hold h = HOLDS.get(p.getUUID());
        if (h == null || !h.shown) return;
        long now = System.currentTimeMillis();
        if (now - h.lastPacket < 100) return; // не чаще раза в 100 мс
        h.lastPacket = now;

        // Only the stage equal to done can advance, so a client can't skip ahead. For example,
        // with done=1, an ack for stage 2 gets a RESYNC reply carrying 1.
        if (stage == h.done && h.done < STAGES) {
            // Время стадии ещё не вышло (с допуском SLACK_MS) — сообщаем остаток.
            long left = ArmsConfig.introStageSeconds() * 1000L - (now - h.stageStart);
            // For example, with 10 s stages and 9.8 s elapsed, left is 200 ms, which is within
            // SLACK_MS, so the stage is accepted. At 9.5 s, 500 ms comes back with WAIT.
            if (left > SLACK_MS) {
                send(p, new Net.IntroState(h.done, (int) left, Net.IntroState.WAIT));
                return;
            }
            h.done++;
            // The next stage's timer starts at the moment this one is accepted.
            h.stageStart = now;
            saveStage(p, h.done);
            send(p, new Net.IntroState(h.done, 0, Net.IntroState.OK));
            return;
        }
        // Не текущая стадия — привести экран клиента к состоянию сервера.
        send(p, new Net.IntroState(h.done, 0, Net.IntroState.RESYNC));
    }

    static void onConfirm(ServerPlayer p) {
        if (!ServerActionGate.allowed(p)) return;
        Hold h = HOLDS.get(p.getUUID());
        if (h == null || !h.shown) return;
        long now = System.currentTimeMillis();
        if (now - h.lastPacket < 100) return;
        h.lastPacket = now;
        // Confirmation is honoured only once done reaches STAGES, that is, after every stage was
        // acknowledged.
        if (h.done < STAGES) {
            send(p, new Net.IntroState(h.done, 0, Net.IntroState.RESYNC)); // подтверждение до конца всех стадий
            return;
        }
        // Completion is written before the hold ends. The finish packet is sent after release, so
        // the client is told only once the server has let the player go.
        markDone(p, false);
        release(p);
        send(p, new Net.IntroState(STAGES, 0, Net.IntroState.FINISHED));
        ArmsMod.LOGGER.info("[intro] {} прошёл вводный курс", p.getName().getString());
    }

    private static void send(ServerPlayer p, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(p, payload);
    }
}
