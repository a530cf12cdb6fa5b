/*
 * Builds the projectile system's NeoForge config spec once, in the static initializer, and exposes
 * its values through static getters. The builder fills sections in a fixed order: limits, blocks,
 * blast, intercept, persistence and shells, then one section per Kind taken from the parallel D_*
 * default arrays. Each getter reads the live value and falls back to a hard-coded default while
 * the config is not loaded. Most non-raw getters then pass that value to AdminSettings under a
 * "proj.*" key, while the raw* twins return it without that call. props assembles a ProjProps for
 * one kind from the same values.
 */
package com.example.servearms.proj;

import com.example.serveadmin.AdminSettings;
import com.example.servearms.MslTune;

import java.lang.reflect.Method;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Настройки снарядов и пределы сервера.
 */
public final class ProjConfig {

    /**
     * Assigned once at the end of the static block, after every section below has been defined and
     * each push matched by a pop.
     */
    public static final ModConfigSpec SPEC;
    private ProjConfig() {}

    /**
     * The ordinal indexes KINDS and every D_* array, so the constant order must match the column
     * order of those arrays. The switch in the static block has no default, so a new constant also
     * needs a case there.
     */
    public enum Kind { NAR, ATGM, ARM, BOMB, SAM }

    // --- лимиты / защита сервера ---
    private static final ModConfigSpec.IntValue MAX_ACTIVE;     // максимум одновременно летящих ракет и бомб на весь сервер
    private static final ModConfigSpec.IntValue MAX_PER_OWNER;  // максимум одновременно летящих снарядов на одного владельца
    /**
     * Key limits.maxBlastsPerTick, range 1..100, default 6. Its config text says blasts beyond the
     * cap wait for later ticks, bounded by MAX_DEFERRED.
     */
    private static final ModConfigSpec.IntValue MAX_BLASTS_TICK;
    /**
     * Key limits.maxChainDepth, range 0..20, default 3.
     */
    private static final ModConfigSpec.IntValue MAX_CHAIN;
    /**
     * Works with BLOCK_BUDGET: at the defaults, one 1500-block blast with a budget of 400 per tick
     * spans four ticks (400+400+400+300).
     */
    private static final ModConfigSpec.IntValue MAX_BLOCKS_BLAST;
    private static final ModConfigSpec.IntValue BLOCK_BUDGET;
    /**
     * Key blocks.maxBlockJobs, range 1..500. Its getter has no AdminSettings key, so only the
     * config file changes it.
     */
    private static final ModConfigSpec.IntValue MAX_JOBS;
    /**
     * The default of 200 ticks is ten seconds at the standard 20 ticks per second. The range
     * 20..6000 keeps the guard at least one second long.
     */
    private static final ModConfigSpec.IntValue GUARD_TICKS;
    private static final ModConfigSpec.IntValue MAX_DEFERRED;   // сколько отложенных взрывов хранить (сверх — без урона)
    private static final ModConfigSpec.IntValue MAX_SHELLS;     // лимит одновременно летящих снарядов пушек (защита)
    private static final ModConfigSpec.IntValue SPAWN_PROTECT;  // радиус защиты точки спавна мира от разрушения
    // --- режим сохранения снарядов при выгрузке/рестарте ---
    private static final ModConfigSpec.IntValue PERSIST_AGE;   // макс. «возраст» (тики) сохранённого снаряда
    private static final ModConfigSpec.IntValue PERSIST_MAX;   // макс. возобновлённых снарядов (сверх — исчезают без взрыва)
    /**
     * The defineInRange upper bound of 16.0 is what enforces the ceiling named in its config text.
     */
    private static final ModConfigSpec.DoubleValue MAX_RADIUS;
    /**
     * A fraction from 0 to 1. The default 0.25 means one destroyed block in four, per its config
     * text.
     */
    private static final ModConfigSpec.DoubleValue DROP_CHANCE;
    /**
     * The default of 100 sits below obsidian's 1200, which its config text cites, so obsidian
     * stays intact at the defaults.
     */
    private static final ModConfigSpec.DoubleValue RES_CAP;
    /**
     * A multiplier from 0 to 1. At the default 0.3, a target behind a block takes 30% of the
     * damage, per its config text.
     */
    private static final ModConfigSpec.DoubleValue COVER;
    private static final ModConfigSpec.DoubleValue KNOCK;
    /**
     * Range 0..100, default 2.0, read without an AdminSettings key.
     */
    private static final ModConfigSpec.DoubleValue INTERCEPT_MIN;
    // --- баллистика пушек (физические снаряды) ---
    private static final ModConfigSpec.DoubleValue SHELL_TURRET_SPEED;
    private static final ModConfigSpec.DoubleValue SHELL_CANNON_SPEED;
    private static final ModConfigSpec.DoubleValue SPREAD_TURRET;
    private static final ModConfigSpec.DoubleValue SPREAD_CANNON;
    private static final ModConfigSpec.DoubleValue SPREAD_NAR;
    private static final ModConfigSpec.BooleanValue BLOCKS_ENABLED; // глобальный предохранитель
    private static final ModConfigSpec.BooleanValue PERSIST;        // режим сохранения снарядов при выгрузке (persistProjectiles)
    private static final ModConfigSpec.BooleanValue LOG_INTERCEPT;  // журнал перехватов в лог

    /**
     * Holds the value handles for one kind's section. The static loop fills each field, and the
     * finished record is stored in KINDS at the kind's ordinal.
     */
    private static final class KindCfg {
        ModConfigSpec.IntValue life;
        ModConfigSpec.DoubleValue hp, radius, blast, direct, power, rcs;
        ModConfigSpec.ConfigValue<String> blocks;
        ModConfigSpec.BooleanValue expire;
    }

    /**
     * Sized from Kind.values(), so there is always one slot per kind. Every slot is set before
     * SPEC is built.
     */
    private static final KindCfg[] KINDS = new KindCfg[Kind.values().length];

    // Дефолты по типу: [NAR, ATGM, ARM, BOMB, SAM]
    private static final int[]     D_LIFE   = {   90,  420,   520,  900,  260 };
    /**
     * These arrays are declared above the static block, so they are initialized before the loop
     * reads them. Zero HP for the kinds other than ATGM and ARM matches props, which marks only
     * those two as interceptable.
     */
    private static final double[]  D_HP     = {  0.0,  6.0,   8.0,  0.0,  0.0 };
    private static final double[]  D_RADIUS = {  4.5,  5.0,   6.0,  9.0,  7.0 };
    private static final double[]  D_BLAST  = { 22.0, 40.0,  50.0, 75.0,  0.0 };
    /**
     * The int literal 0 for BOMB widens to 0.0 in the double array.
     */
    private static final double[]  D_DIRECT = { 26.0, 60.0, 140.0,  0,     0.0 };
    private static final double[]  D_POWER  = { 2.6,  3.2,  4.5,  5.0,  0.0 };
    /**
     * Config range 0.05..2.0. For example, 0.35 means a radar sees the target at about a third of
     * its range, per the config text.
     */
    private static final double[]  D_RCS    = { 1.0,  0.35,  0.45,  1.0,  0.5 };
    /**
     * All modes are NONE, so by default only the bomb legacy switch in props can turn on block
     * damage.
     */
    private static final String[]  D_BLOCKS = { "NONE", "NONE", "NONE", "NONE", "NONE" };
    /**
     * Only SAM explodes on expiry by default; the other kinds silently vanish.
     */
    private static final boolean[] D_EXPIRE = { false, false, false, false, true  };

    static {
        // Each push opens a nested section whose name prefixes the keys inside it, such as
        // limits.maxActiveProjectiles. Every push must be balanced by a pop before build().
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Лимиты и защита сервера").push("limits");
        MAX_ACTIVE = b.comment("Максимум одновременно летящих управляемых/неуправляемых снарядов (ракеты, бомбы) на весь сервер")
                .defineInRange("maxActiveProjectiles", 300, 10, 5000);
        MAX_PER_OWNER = b.comment("Максимум одновременно летящих снарядов на одного владельца (игрока)")
                .defineInRange("maxActivePerOwner", 40, 1, 500);
        MAX_BLASTS_TICK = b.comment("Максимум взрывов, обрабатываемых за один тик; остальные откладываются на следующие тики")
                .defineInRange("maxBlastsPerTick", 6, 1, 100);
        MAX_DEFERRED = b.comment("Сколько отложенных взрывов хранить; сверх лимита взрыв становится только визуальным")
                .defineInRange("maxDeferredBlasts", 64, 0, 1000);
        MAX_CHAIN = b.comment("Максимальная глубина цепной реакции (взрыв, вызванный взрывом)")
                .defineInRange("maxChainDepth", 3, 0, 20);
        GUARD_TICKS = b.comment("Сколько тиков помнить уже взорвавшийся снаряд (защита от повторного взрыва/урона)")
                .defineInRange("doubleBlastGuardTicks", 200, 20, 6000);
        MAX_SHELLS = b.comment("Максимум одновременно летящих снарядов пушек (трассирующие очереди ПВО и авиапушек)")
                .defineInRange("maxActiveShells", 800, 50, 10000);
        b.pop();

        b.comment("Разрушение блоков").push("blocks");
        BLOCKS_ENABLED = b.comment("Главный выключатель: false — ни один боеприпас не ломает блоки, независимо от настроек типов")
                .define("blockDamageEnabled", true);
        MAX_RADIUS = b.comment("Максимальный радиус разрушения блоков, блоки (больше 16 не поддерживается)")
                .defineInRange("maxBlockRadius", 12.0, 1.0, 16.0);
        MAX_BLOCKS_BLAST = b.comment("Максимум блоков, разрушаемых одним взрывом")
                .defineInRange("maxBlocksPerBlast", 1500, 10, 20000);
        BLOCK_BUDGET = b.comment("Максимум блоков, разрушаемых за тик (разрушение растягивается на несколько тиков)")
                .defineInRange("blockBudgetPerTick", 400, 20, 5000);
        MAX_JOBS = b.comment("Максимум одновременных заданий разрушения; сверх этого блоки не ломаются (урон существам остаётся)")
                .defineInRange("maxBlockJobs", 32, 1, 500);
        DROP_CHANCE = b.comment("Шанс выпадения предмета из разрушенного блока")
                .defineInRange("dropChance", 0.25, 0.0, 1.0);
        RES_CAP = b.comment("Блоки с сопротивлением взрыву выше этого значения не ломаются никогда (обсидиан = 1200)")
                .defineInRange("resistanceCap", 100.0, 0.0, 5000.0);
        SPAWN_PROTECT = b.comment("Радиус защиты точки спавна мира от разрушения, блоки (0 — выключено)")
                .defineInRange("spawnProtectRadius", 16, 0, 1000);
        b.pop();

        b.comment("Взрывное действие").push("blast");
        COVER = b.comment("Доля урона, доходящая до цели за укрытием (между эпицентром и целью есть блок)")
                .defineInRange("coverExposure", 0.3, 0.0, 1.0);
        KNOCK = b.comment("Множитель отбрасывания взрывом (0 — выключено)")
                .defineInRange("knockbackMultiplier", 1.0, 0.0, 5.0);
        b.pop();

        b.comment("Перехват ракет").push("intercept");
        INTERCEPT_MIN = b.comment("Минимальный урон одного попадания, который засчитывается по перехватываемой ракете (мелкая дробь не сбивает)")
                .defineInRange("interceptMinDamage", 2.0, 0.0, 100.0);
        LOG_INTERCEPT = b.comment("Писать в лог каждый перехват").define("logIntercepts", true);
        b.pop();

        b.comment("Поведение при выгрузке чанка и перезапуске сервера").push("persistence");
        // The default is false, so unless changed, PERSIST_AGE and PERSIST_MAX have no effect, per
        // their config text.
        PERSIST = b.comment(
                "true — летящие снаряды сохраняются и продолжают полёт после загрузки; "
                        + "false (рекомендуется) — молча исчезают, без взрыва и дублей")
                .define("persistProjectiles", false);
        PERSIST_AGE = b.comment(
                "Только при persistProjectiles=true: насколько давно (игровых тиков мира) мог быть сохранён снаряд, чтобы продолжить полёт. "
                        + "Игровое время идёт только пока мир работает, поэтому перезапуск почти не старит снаряд, "
                        + "а долго выгруженный чанк — старит, и снаряд исчезает")
                .defineInRange("persistMaxAgeTicks", 400, 0, 24000);
        PERSIST_MAX = b.comment(
                "Только при persistProjectiles=true: максимум одновременно летящих ВОЗОБНОВЛЁННЫХ из сохранения снарядов "
                        + "(сверх — исчезают без взрыва; общие лимиты limits.* действуют тоже)")
                .defineInRange("persistMaxResumed", 100, 0, 5000);
        b.pop();

        b.comment("Пушечные снаряды (ПВО и авиапушки) — физические, с траекторией; трассер только рисует полёт")
                .push("shells");
        SHELL_TURRET_SPEED = b.comment("Скорость снаряда зенитной пушки, блоков/тик")
                .defineInRange("turretShellSpeed", 3.6, 1.0, 8.0);
        SHELL_CANNON_SPEED = b.comment("Скорость снаряда авиапушки, блоков/тик")
                .defineInRange("cannonShellSpeed", 4.2, 1.0, 8.0);
        SPREAD_TURRET = b.comment("Разброс зенитной пушки, градусы (полуугол конуса)")
                .defineInRange("turretSpreadDeg", 1.1, 0.0, 10.0);
        SPREAD_CANNON = b.comment("Разброс авиапушки, градусы (полуугол конуса)")
                .defineInRange("cannonSpreadDeg", 0.7, 0.0, 10.0);
        SPREAD_NAR = b.comment("Разброс НАР при пуске, градусы (полуугол конуса)")
                .defineInRange("narSpreadDeg", 0.8, 0.0, 10.0);
        b.pop();

        // One section per kind, in ordinal order. Each one reads its defaults from the D_* arrays
        // at index i.
        for (Kind k : Kind.values()) {
            int i = k.ordinal();
            KindCfg c = new KindCfg();
            // An exhaustive switch expression over the enum supplies the section comment.
            String doc = switch (k) {
                case NAR  -> "НАР: неуправляемая; сбить её нельзя (свойство типа боеприпаса, не настраивается)";
                case ATGM -> "ПТУР: физический объект, перехватывается";
                case ARM  -> "ПРР: физический объект, перехватывается";
                case BOMB -> "Авиабомба: свободное падение, не перехватывается";
                case SAM  -> "Зенитная ракета (ПЗРК, ЗУР, «воздух-воздух»): подрыв по близости только у своей цели. "
                        + "Используются lifeTicks, explodeOnExpire, blastRadius и blastDamage (0 — урон задаёт пусковая установка)";
            };
            // The section name is the lowercased constant, for example ATGM becomes "atgm", which
            // gives keys such as atgm.lifeTicks.
            b.comment(doc).push(k.name().toLowerCase());
            // Range 5..6000. For example, NAR's default of 90 ticks is 4.5 seconds of flight.
            c.life = b.comment("Максимальное время жизни, тики").defineInRange("lifeTicks", D_LIFE[i], 5, 6000);
            c.expire = b.comment("Взрываться по истечении жизни (false — тихо исчезнуть)").define("explodeOnExpire", D_EXPIRE[i]);
            c.radius = b.comment("Радиус взрыва, блоки (0 — только прямой урон)").defineInRange("blastRadius", D_RADIUS[i], 0.0, 32.0);
            c.blast  = b.comment("Урон взрыва в эпицентре (падает до нуля на границе радиуса)").defineInRange("blastDamage", D_BLAST[i], 0.0, 1000.0);
            c.direct = b.comment("Прямой урон при попадании (добавляется к взрывному)").defineInRange("directDamage", D_DIRECT[i], 0.0, 1000.0);
            c.power  = b.comment("Сила разрушения блоков (TNT = 4)").defineInRange("blockPower", D_POWER[i], 0.0, 30.0);
            // Defined as a free string with no validation. props parses it and falls back to NONE.
            c.blocks = b.comment("Разрушение блоков: NONE, WEAK (только слабые) или TNT").define("blockMode", D_BLOCKS[i]);
            c.rcs    = b.comment(
                    "Радиолокационная заметность: 1 — как обычная цель, 0.35 — радар видит с трети дальности")
                    .defineInRange("radarSignature", D_RCS[i], 0.05, 2.0);
            c.hp     = b.comment("Прочность перехватываемой ракеты (у неперехватываемых игнорируется)").defineInRange("interceptHp", D_HP[i], 0.0, 1000.0);
            b.pop();
            // Stored only after every handle is defined, so no KINDS slot is ever left half
            // filled.
            KINDS[i] = c;
        }

        SPEC = b.build();

        // Runs once, when ProjConfig is first initialized and after SPEC exists, so any ProjConfig
        // value it reads is already defined.
        MslTune.init();
    }

    /* ---- геттеры: значения конфига; дефолты — пока конфиг не загружен ---- */
    private static int iv(ModConfigSpec.IntValue v, int d) { try { return v.get(); } catch (IllegalStateException e) { return d; } }
    /**
     * These helpers catch IllegalStateException because a ModConfigSpec value's get() throws it
     * before the config is loaded. Each fallback passed as d must equal that key's defineInRange
     * default, or the value jumps once the config loads.
     */
    private static double dv(ModConfigSpec.DoubleValue v, double d) { try { return v.get(); } catch (IllegalStateException e) { return d; } }
    private static boolean bv(ModConfigSpec.BooleanValue v, boolean d) { try { return v.get(); } catch (IllegalStateException e) { return d; } }

    /**
     * Reads the config value, or 300 before loading, and passes it to AdminSettings.ovrI under
     * "proj.maxActive". rawMaxActive returns the same value without that call.
     */
    public static int maxActive() { return AdminSettings.ovrI("proj.maxActive",
            iv(MAX_ACTIVE, 300)); }

    /**
     * Reuses rawMaxPerOwner as the value handed to AdminSettings, so both paths share the fallback
     * of 40.
     */
    public static int maxPerOwner() { return AdminSettings.ovrI("proj.maxPerOwner",
            rawMaxPerOwner()); }

    public static int rawMaxPerOwner() { return iv(MAX_PER_OWNER, 40); }

    public static int maxBlastsPerTick() { return AdminSettings.ovrI("proj.blastsTick",
            rawMaxBlastsPerTick()); }

    public static int rawMaxBlastsPerTick() { return iv(MAX_BLASTS_TICK, 6); }

    /**
     * maxDeferred, maxChain and guardTicks have no AdminSettings key and return the config value
     * directly.
     */
    public static int maxDeferred() { return iv(MAX_DEFERRED, 64); }

    public static int maxChain() { return iv(MAX_CHAIN, 3); }

    public static int guardTicks() { return iv(GUARD_TICKS, 200); }

    /**
     * Repeats rawMaxShells' expression inline rather than calling it, so both places must keep the
     * fallback at 800.
     */
    public static int maxShells() { return AdminSettings.ovrI("proj.maxShells",
            iv(MAX_SHELLS, 800)); }

    public static int rawMaxShells() { return iv(MAX_SHELLS, 800); }

    public static int rawMaxActive() { return iv(MAX_ACTIVE, 300); }

    /** Сырой BLOCKS_ENABLED из конфига (без оверрайда). */
    public static boolean rawBlocksEnabled() { return bv(BLOCKS_ENABLED, true); }
    /**
     * Uses AdminSettings.flag rather than ovr, passing the config switch or true before loading.
     */
    public static boolean blocksEnabled() {
        return AdminSettings.flag("proj.blocks", bv(BLOCKS_ENABLED, true));
    }

    public static double maxBlockRadius() { return AdminSettings.ovr("proj.blockRadius",
            rawMaxBlockRadius()); }

    public static double rawMaxBlockRadius() { return dv(MAX_RADIUS, 12.0); }

    public static int maxBlocksPerBlast() { return AdminSettings.ovrI("proj.blocksBlast",
            rawMaxBlocksPerBlast()); }

    public static int rawMaxBlocksPerBlast() { return iv(MAX_BLOCKS_BLAST, 1500); }

    public static int blockBudget() { return AdminSettings.ovrI("proj.blockBudget",
            rawBlockBudget()); }

    public static int rawBlockBudget() { return iv(BLOCK_BUDGET, 400); }

    public static int maxJobs() { return iv(MAX_JOBS, 32); }

    /**
     * The AdminSettings call works in double, and the result is narrowed to float only afterwards.
     */
    public static float dropChance() { return (float) AdminSettings.ovr("proj.dropChance",
            rawDropChance()); }

    /** Сырой шанс выпадения предмета из блока (без оверрайда). */
    public static float rawDropChance() { return (float) dv(DROP_CHANCE, 0.25); }

    /**
     * Narrowed to float, with no AdminSettings key.
     */
    public static float resistanceCap() { return (float) dv(RES_CAP, 100.0); }

    public static int spawnProtectRadius() { return iv(SPAWN_PROTECT, 16); }

    public static float coverExposure() { return (float) AdminSettings.ovr("proj.cover",
            rawCoverExposure()); }

    /** Сырой коэффициент экспозиции за укрытием (без оверрайда). */
    public static float rawCoverExposure() { return (float) dv(COVER, 0.3); }

    public static double knockMul() { return AdminSettings.ovr("proj.knock",
            rawKnockMul()); }

    public static double rawKnockMul() { return dv(KNOCK, 1.0); }

    public static float interceptMinDamage() { return (float) dv(INTERCEPT_MIN, 2.0); }

    public static boolean logIntercepts() { return bv(LOG_INTERCEPT, true); }

    /**
     * Read without an AdminSettings key, like the other persistence values below.
     */
    public static boolean persist() { return bv(PERSIST, false); }

    public static int persistMaxAge() { return iv(PERSIST_AGE, 400); }

    public static int persistMaxResumed() { return iv(PERSIST_MAX, 100); }

    public static double turretShellSpeed() { return AdminSettings.ovr("proj.turretSpeed",
            rawTurretShellSpeed()); }

    public static double rawTurretShellSpeed() { return dv(SHELL_TURRET_SPEED, 3.6); }

    public static double cannonShellSpeed() { return AdminSettings.ovr("proj.cannonSpeed",
            rawCannonShellSpeed()); }

    public static double rawCannonShellSpeed() { return dv(SHELL_CANNON_SPEED, 4.2); }

    /**
     * Takes a round trip through degrees. For example, the config value 1.1 becomes about 0.0192
     * rad in rawTurretSpreadRad, toDegrees turns it back into 1.1, that value goes to
     * AdminSettings under "proj.turretSpread", and the result is converted to radians again. The
     * value handled by AdminSettings is therefore in degrees.
     */
    public static double turretSpreadRad() { return Math.toRadians(AdminSettings.ovr("proj.turretSpread",
            Math.toDegrees(rawTurretSpreadRad()))); }

    public static double rawTurretSpreadRad() { return Math.toRadians(dv(SPREAD_TURRET, 1.1)); }

    /**
     * Same degree round trip as turretSpreadRad, with the key "proj.cannonSpread" and a fallback
     * of 0.7.
     */
    public static double cannonSpreadRad() { return Math.toRadians(AdminSettings.ovr("proj.cannonSpread",
            Math.toDegrees(rawCannonSpreadRad()))); }

    public static double rawCannonSpreadRad() { return Math.toRadians(dv(SPREAD_CANNON, 0.7)); }

    /**
     * Same degree round trip, with the key "proj.narSpread" and a fallback of 0.8.
     */
    public static double narSpreadRad() { return Math.toRadians(AdminSettings.ovr("proj.narSpread",
            Math.toDegrees(rawNarSpreadRad()))); }

    public static double rawNarSpreadRad() { return Math.toRadians(dv(SPREAD_NAR, 0.8)); }

    /** Свойства типа снаряда из конфига. */
    public static ProjProps props(Kind k) {
        // Builds a new ProjProps on every call from the current values, so a config reload shows
        // up at the next call. Each read falls back to the D_* default at this ordinal.
        int i = k.ordinal();
        KindCfg c = KINDS[i];
        // Interceptability is fixed by kind, not by config: only ATGM and ARM. For the other
        // kinds, interceptHp is still read and passed on, but with the flag set to false.
        boolean intercept = (k == Kind.ATGM || k == Kind.ARM);
        // The string value is read with its own try block because the iv/dv/bv helpers cover only
        // int, double and boolean.
        String bm; try { bm = c.blocks.get(); } catch (IllegalStateException e) { bm = D_BLOCKS[i]; }
        BlockMode mode = BlockMode.parse(bm, BlockMode.NONE);
        // The legacy switch only upgrades BOMB from NONE to TNT. For example, a bomb left at the
        // default "NONE" gets TNT when bombBlockDamage returns true. An explicit WEAK or TNT is
        // kept, and other kinds are never touched.
        if (k == Kind.BOMB && mode == BlockMode.NONE && legacyBombBlocks()) mode = BlockMode.TNT;
        boolean expire; try { expire = c.expire.get(); } catch (IllegalStateException e) { expire = D_EXPIRE[i]; }
        // The argument order must match the ProjProps constructor. All numeric values except
        // lifeTicks are narrowed to float.
        return new ProjProps(intercept, (float) dv(c.hp, D_HP[i]), iv(c.life, D_LIFE[i]),
                expire, (float) dv(c.radius, D_RADIUS[i]), (float) dv(c.blast, D_BLAST[i]),
                (float) dv(c.direct, D_DIRECT[i]), (float) dv(c.power, D_POWER[i]), mode,
                (float) dv(c.rcs, D_RCS[i]));
    }

    /** Старая настройка AirConfig.bombBlockDamage: при blockMode = NONE включает бомбе режим TNT. */
    private static boolean legacyBombBlocks() {
        // The class and method are looked up by name on every bomb props call. Any Throwable, such
        // as a missing class or method, a non-static method or a non-boolean result, yields false.
        try {
            Class<?> air = Class.forName("com.example.serveair.AirConfig");
            Method m = air.getDeclaredMethod("bombBlockDamage");
            m.setAccessible(true);
            // invoke with a null receiver works only for a static method. The Object result is
            // unboxed to boolean.
            return (boolean) m.invoke(null);
        } catch (Throwable t) { return false; }
    }
}
