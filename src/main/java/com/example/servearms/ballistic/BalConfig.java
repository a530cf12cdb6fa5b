/*
 * Declares every setting of the ballistic missile system as a NeoForge ModConfigSpec and exposes
 * each one through a static getter. The static initializer at the end builds the spec section by
 * section, assigns every value handle and finally produces SPEC. Every getter reads its handle
 * through one of the *Or helpers, so it returns a hard-coded fallback instead of failing when the
 * value cannot be read yet. Many getters then pass that value to AdminSettings under a "bal.*"
 * key, while the matching raw* getter returns the config value alone. List and string settings are
 * parsed here into arrays, zones and item costs.
 */
package com.example.servearms.ballistic;

import com.example.serveadmin.AdminSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Все параметры системы БР. Часть геттеров допускает переопределение значения через AdminSettings;
 *  этот класс даёт defaults и хранит списки/флаги, которые через AdminSettings не переопределяются. */
public final class BalConfig {

    /**
     * Built once, as the last step of the static initializer, from every define call in it; all
     * handles below belong to this spec.
     */
    public static final ModConfigSpec SPEC;

    // flight
    private static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * Integer handles assigned in the static block: OP_RADIUS under the preparation section, the
     * rest under flight.
     */
    private static final ModConfigSpec.IntValue MIN_RANGE, MAX_RANGE, MIN_T, MAX_T, MAX_APEX, MAX_FLIGHTS, COOLDOWN, OP_RADIUS,
            SPAWN_PROT, WORLD_HALF;
    /**
     * Double handles from the flight section; getters for speed and apex ratio can be overridden,
     * ACCEL cannot.
     */
    private static final ModConfigSpec.DoubleValue SPEED, APEX_RATIO, ACCEL;
    // launch autocheck timings
    private static final ModConfigSpec.IntValue HATCH, ERECT, FUEL, GUIDE, FINAL, COUNT, CONFIRM;
    // blast, intercept, alert
    private static final ModConfigSpec.BooleanValue REQ_POWER, BLOCKS_ON, INT_ON, ALERT_ON, REVEAL_SRC, LOGIN_ALERT, RESUME;
    /**
     * Integer handles spread over the blast, intercept and alert sections of the static block.
     */
    private static final ModConfigSpec.IntValue BLAST_R, BLAST_RMAX_BLOCKS, MIN_REACT, MIN_REMAIN, MAX_ENG, ALERT_RADIUS, ZONE_ROUND,
            ETA_STEP, DEBRIS, TERR_DEFAULT_R;
    /**
     * BLAST_DMG and BLAST_POWER come from the blast section, the I_* values from intercept.
     */
    private static final ModConfigSpec.DoubleValue BLAST_DMG, BLAST_POWER, I_CHANCE, I_ZONE, I_MINTAU, I_MAXTAU, I_SAMSPEED;

    /**
     * Shelter tuning and the launcher damage multiplier, all defined in the blast section.
     */
    private static final ModConfigSpec.DoubleValue SH_PER, SH_MIN, SH_INNER, SH_RES, LAUNCH_MUL;
    /**
     * Both are defined without a validator, so any text can come back; blockMode() returns it as
     * typed and contestedAll() only tests it for NONE.
     */
    private static final ModConfigSpec.ConfigValue<String> BLOCK_MODE, CONTESTED;
    private static final ModConfigSpec.IntValue SHELTER_LAYERS;
    // радар / мах-шанс / поздний заход / край зоны / маневр / маневр-окно / бонус ручного / приманки
    // / окно приманок / MIRV (кол-во / split-τ / разброс) / NUKE (вкл / радиус-урон)
    private static final ModConfigSpec.DoubleValue X_RADAR, X_MAXCH, X_LATE, X_EDGE, X_MAN, X_MAN_FROM, X_MAN_TO, X_MANUAL_BONUS, X_LASER_CH, X_LASER_RANGE,
            X_NUKE_RADIUS_MUL, X_NUKE_DMG_MUL, X_MIRV_SPREAD, X_MIRV_SPLIT, X_DECOY_END;
    /**
     * X_LASER_RECHARGE holds the laserRechargeTicks key and X_LASER_BURST holds laserBurst.
     */
    private static final ModConfigSpec.IntValue X_DECOYS, X_MIRV_N, X_SILO_DEPTH, X_SALVO_R, X_LASER_RECHARGE, X_LASER_BURST,
            X_NUKE_RAD_SEC, X_TRAIL_R, X_SAT_ALERT_SEC;
    /**
     * Strategic on/off switches; none of them is routed through AdminSettings.
     */
    private static final ModConfigSpec.BooleanValue X_NUKE_VOTE, X_NUKE_ON, X_TRAILS, X_SALVO_ON;
    /**
     * The define validators only require a ':' in each entry; count parsing and its range check
     * happen in warheadCost.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> X_COST_MIRV, X_COST_NUKE; // «предмет:кол-во»
    /**
     * TERRITORIES is validated with TerritoryMath.parse, STAGES with a digit pattern, and the two
     * cost lists only by the presence of ':'.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> TERRITORIES, STAGES, COST_MISSILE, COST_LAUNCHER;

    /**
     * Holds only static state, so it is never instantiated.
     */
    private BalConfig() {
    }

    /**
     * Returns the fallback when get() throws IllegalStateException, which NeoForge does when a
     * value is read before its config is loaded. The getters pass the same defaults as the define
     * calls, so early reads match an unedited file.
     */
    private static int intOr(ModConfigSpec.IntValue v, int d) {
        try {
            return v.get();
        } catch (IllegalStateException ignored) {
            return d;
        }
    }

    /**
     * Same fallback rule as intOr, for double settings.
     */
    private static double doubleOr(ModConfigSpec.DoubleValue v, double d) {
        try {
            return v.get();
        } catch (IllegalStateException ignored) {
            return d;
        }
    }

    /**
     * Same fallback rule as intOr, for boolean settings.
     */
    private static boolean boolOr(ModConfigSpec.BooleanValue v, boolean d) {
        try {
            return v.get();
        } catch (IllegalStateException ignored) {
            return d;
        }
    }

    /**
     * Same fallback rule as intOr, for string settings.
     */
    private static String stringOr(ModConfigSpec.ConfigValue<String> v, String d) {
        try {
            return v.get();
        } catch (IllegalStateException ignored) {
            return d;
        }
    }

    /**
     * Copies the configured list into a new ArrayList, so callers get a mutable list detached from
     * the config. The fallback is returned as given; the callers here pass List.of values, which
     * are immutable.
     */
    private static List<String> listOr(ModConfigSpec.ConfigValue<List<? extends String>> v, List<String> d) {
        try {
            return new ArrayList<String>(v.get());
        } catch (IllegalStateException ignored) {
            return d;
        }
    }

    // ===== расширенные геттеры (override через AdminSettings) =====

    public static boolean enabled() {
        // The config value, or true before loading, is handed to AdminSettings together with the
        // key; rawEnabled below skips AdminSettings.
        return AdminSettings.flag("bal.enabled", boolOr(ENABLED, true));
    }

    public static boolean rawEnabled() {
        return boolOr(ENABLED, true);
    }

    public static int minRange() {
        // Also the lower bound maxRange() enforces, so an override here can push the maximum up.
        return AdminSettings.ovrI("bal.minRange", intOr(MIN_RANGE, 200));
    }

    public static int rawMinRange() {
        return intOr(MIN_RANGE, 200);
    }

    public static int rawMaxRange() {
        return intOr(MAX_RANGE, 2500);
    }

    /**
     * Reads the config only and narrows the double to float, as blastDamage() does after the
     * override.
     */
    public static float rawBlastDamage() {
        return (float) doubleOr(BLAST_DMG, 260);
    }

    public static int maxRange() {
        // Keeps the maximum strictly above the minimum even when the two settings or overrides
        // cross. Example: maxRange overridden to 150 with minRange 200 gives max(150, 201) = 201.
        return Math.max(AdminSettings.ovrI("bal.maxRange", intOr(MAX_RANGE, 2500)), minRange() + 1);
    }

    public static double avgSpeed() {
        // Horizontal speed in blocks per tick; with an override the config value is only the base
        // passed along.
        return AdminSettings.ovr("bal.speed", doubleOr(SPEED, 3.5));
    }

    public static double rawSpeed() {
        return doubleOr(SPEED, 3.5);
    }

    public static int minFlightTicks() {
        // Builds on rawMinFlightTicks, so the override and the raw getter share the same base and
        // default.
        return AdminSettings.ovrI("bal.minFlight", rawMinFlightTicks());
    }

    public static int rawMinFlightTicks() {
        return intOr(MIN_T, 200);
    }

    public static int maxFlightTicks() {
        // Has no override of its own but never returns less than minFlightTicks(). Example:
        // minFlight overridden to 3000 with maxFlightTicks 2400 gives 3000.
        return Math.max(intOr(MAX_T, 2400), minFlightTicks());
    }

    public static double apexRatio() {
        // A fraction of range; the spec limits the config value to 0.05..1.0, while the override
        // path is not range-checked here.
        return AdminSettings.ovr("bal.apex", doubleOr(APEX_RATIO, 0.35));
    }

    public static double rawApex() {
        return doubleOr(APEX_RATIO, 0.35);
    }

    public static double maxApex() {
        // The setting is an integer; it is widened to double for callers.
        return intOr(MAX_APEX, 420);
    }

    public static double accelExp() {
        // Spec range 1.0..3.0; read straight from config with no override.
        return doubleOr(ACCEL, 1.5);
    }

    public static int maxFlights() {
        // Based on rawMaxFlights, default 6, spec range 1..100.
        return AdminSettings.ovrI("bal.maxFlights", rawMaxFlights());
    }

    public static int rawMaxFlights() {
        return intOr(MAX_FLIGHTS, 6);
    }

    public static int cooldownTicks() {
        // Ticks; the override key is "bal.cooldown" and the config base defaults to 6000.
        return AdminSettings.ovrI("bal.cooldown", intOr(COOLDOWN, 6000));
    }

    public static int rawCooldown() {
        return intOr(COOLDOWN, 6000);
    }

    public static int worldHalf() {
        // Read from config only; spec range 1000..29_999_000 blocks.
        return intOr(WORLD_HALF, 29_000_000);
    }

    public static int protectedRadius() {
        // Radius in blocks; 0 is allowed by the spec range.
        return AdminSettings.ovrI("bal.spawnProt", rawProtectedRadius());
    }

    public static int rawProtectedRadius() {
        return intOr(SPAWN_PROT, 96);
    }

    public static boolean requirePower() {
        // Boolean passed with its config value to AdminSettings; rawReqPower reads the config
        // alone.
        return AdminSettings.flag("bal.reqPower", boolOr(REQ_POWER, true));
    }

    public static boolean rawReqPower() {
        return boolOr(REQ_POWER, true);
    }

    public static int operatorRadius() {
        // Blocks, spec range 2..64, no override.
        return intOr(OP_RADIUS, 12);
    }

    public static LaunchFsm.Timing timing() {
        // Argument order is hatch, erect, fuel, guidance, final check, countdown, confirm window;
        // reordering these reads would silently swap phases because all seven are ints.
        return new LaunchFsm.Timing(intOr(HATCH, 100), intOr(ERECT, 160), intOr(FUEL, 200), intOr(GUIDE, 80), intOr(FINAL, 60),
                intOr(COUNT, 100), intOr(CONFIRM, 600));
    }

    /**
     * The clamp is applied after the override, because an override is not bound by the spec range
     * of 4..32. Example: an override of 40 yields 32. There is no lower clamp on the override.
     */
    public static int blastRadius() {
        // не больше 32
        return Math.min(32, AdminSettings.ovrI("bal.blastR", intOr(BLAST_R, 28)));
    }

    /**
     * Repeats the 32 cap; the spec already limits the config value to that.
     */
    public static int rawBlastR() {
        return Math.min(32, intOr(BLAST_R, 28));
    }

    public static float blastDamage() {
        // Override applied as a double, then narrowed to float.
        return (float) AdminSettings.ovr("bal.damage", doubleOr(BLAST_DMG, 260));
    }

    public static float blastPower() {
        // Same override-then-narrow path as blastDamage, key "bal.power".
        return (float) AdminSettings.ovr("bal.power", doubleOr(BLAST_POWER, 7.0));
    }

    public static double rawBlastPower() {
        return doubleOr(BLAST_POWER, 7.0);
    }

    public static boolean blockDamage() {
        // Uses rawBlockDamage as the base passed to AdminSettings.
        return AdminSettings.flag("bal.blocks", rawBlockDamage());
    }

    public static boolean rawBlockDamage() {
        return boolOr(BLOCKS_ON, true);
    }

    public static String blockMode() {
        // Returned exactly as configured; with no validator, case and unknown words reach callers
        // unchanged.
        return stringOr(BLOCK_MODE, "TNT");
    } // NONE | WEAK | TNT

    public static int blockRadius() {
        // Config only; spec range 1..16 blocks.
        return intOr(BLAST_RMAX_BLOCKS, 14);
    } // радиус разрушения блоков

    /** Множитель урона пусковой установке от взрывов поблизости (0 — выкл). */
    public static double launcherBlastMultiplier() {
        return doubleOr(LAUNCH_MUL, 0.5);
    }

    /** Число частиц-обломков при перехвате. */
    public static int debris() {
        // Override of rawDebris; the spec allows 0..400.
        return AdminSettings.ovrI("bal.debris", rawDebris());
    }

    public static int rawDebris() {
        return intOr(DEBRIS, 40);
    }

    public static double shelterMinResistance() {
        // Spec range 0.0..1200.0; config only.
        return doubleOr(SH_RES, 3.0);
    }

    public static int shelterLayers() {
        // Spec range 1..32.
        return intOr(SHELTER_LAYERS, 8);
    }

    public static double shelterPerLayer() {
        // The only shelter value routed through AdminSettings.
        return AdminSettings.ovr("bal.shelterPer", rawShelterPerLayer());
    }

    public static double rawShelterPerLayer() {
        return doubleOr(SH_PER, 0.10);
    }

    public static double shelterMinFactor() {
        // Spec range 0.0..1.0; config only.
        return doubleOr(SH_MIN, 0.25);
    }

    public static double shelterInner() {
        // Fraction of the radius; spec range 0.0..1.0.
        return doubleOr(SH_INNER, 0.25);
    }

    public static boolean interceptOn() {
        // Override of rawInterceptOn, key "bal.interceptOn".
        return AdminSettings.flag("bal.interceptOn", rawInterceptOn());
    }

    public static boolean rawInterceptOn() {
        return boolOr(INT_ON, true);
    }

    public static double interceptChance() {
        // Also feeds the first argument of tuning(), so an override here changes both.
        return AdminSettings.ovr("bal.intercept", doubleOr(I_CHANCE, 0.6));
    }

    public static double rawIntercept() {
        return doubleOr(I_CHANCE, 0.6);
    }

    public static double interceptZone() {
        // Spec range 0.1..2.0; config only.
        return doubleOr(I_ZONE, 0.9);
    }

    public static InterceptRules.Rules interceptRules() {
        // Arguments go in the order reaction ticks, remaining ticks, min tau, max tau; nothing
        // here checks that min tau is below max tau.
        return new InterceptRules.Rules(intOr(MIN_REACT, 60), intOr(MIN_REMAIN, 50), doubleOr(I_MINTAU, 0.25), doubleOr(I_MAXTAU, 0.97));
    }

    public static int maxEngagements() {
        // Override of rawMaxEngagements; spec range 1..32.
        return AdminSettings.ovrI("bal.maxEng", rawMaxEngagements());
    }

    public static int rawMaxEngagements() {
        return intOr(MAX_ENG, 4);
    }

    public static double samSpeed() {
        // Blocks per tick; spec range 0.5..8.0.
        return doubleOr(I_SAMSPEED, 2.6);
    }

    // ===== предупреждения =====

    public static boolean alertOn() {
        // No override; default true.
        return boolOr(ALERT_ON, true);
    }

    public static int alertRadius() {
        // Blocks; 0 is allowed by the spec range.
        return AdminSettings.ovrI("bal.alertRadius", rawAlertRadius());
    }

    public static int rawAlertRadius() {
        return intOr(ALERT_RADIUS, 400);
    }

    public static int zoneRound() {
        // Spec range 1..5000 blocks.
        return intOr(ZONE_ROUND, 250);
    }

    public static int etaStep() {
        // Seconds; spec range 1..60.
        return intOr(ETA_STEP, 5);
    }

    public static boolean revealSource() {
        // Config only; default true.
        return boolOr(REVEAL_SRC, true);
    }

    public static boolean alertOnLogin() {
        // Config only; default true.
        return boolOr(LOGIN_ALERT, true);
    }

    public static boolean contestedAll() {
        // Any value except NONE, compared case-insensitively, counts as ALL. Example: "none" gives
        // false, while "all" or an unknown word gives true.
        return !"NONE".equalsIgnoreCase(stringOr(CONTESTED, "ALL"));
    }

    /** Этапы повторных оповещений: секунды до удара по убыванию. */
    public static int[] stagesSeconds() {
        // Entries that fail to parse become 0 instead of aborting the list; an empty list yields
        // an empty array and duplicates are kept.
        List<String> raw = listOr(STAGES, List.of("60", "30", "10"));
        int[] out = new int[raw.size()];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = Integer.parseInt(raw.get(i));
            } catch (NumberFormatException nfe) {
                out[i] = 0;
            }
        }
        // Sorts ascending; the loop below then reverses in place. Example: ["10","60","30"] sorts
        // to [10,30,60] and becomes [60,30,10].
        Arrays.sort(out);
        // Swaps from both ends toward the middle; with an odd length the middle element stays put.
        for (int a = 0, b = out.length - 1; a < b; a++, b--) {
            int t = out[a];
            out[a] = out[b];
            out[b] = t;
        }
        return out;
    }

    /** Дефолтный радиус территории страны (блоки). */
    public static int territoryDefaultRadius() {
        return intOr(TERR_DEFAULT_R, 1500);
    }

    /** Зоны стран из конфига. */
    public static List<com.example.servearms.ballistic.TerritoryMath.Zone> territories() {
        // Entries for which TerritoryMath.parse returns null are skipped, so the result can be
        // shorter than the configured list or empty.
        List<com.example.servearms.ballistic.TerritoryMath.Zone> out = new ArrayList<>();
        for (String line : listOr(TERRITORIES, List.of())) {
            com.example.servearms.ballistic.TerritoryMath.Zone z = com.example.servearms.ballistic.TerritoryMath.parse(line);
            if (z != null)
                out.add(z);
        }
        return out;
    }

    /** Цена для производства. Формат «item_id:count» (count — хвост после последнего ':', от 1 до 4096). */
    public static List<String[]> cost(boolean missile) {
        // Splits at the last ':', so namespaced ids keep their own colon. Example:
        // "minecraft:gunpowder:128" gives id "minecraft:gunpowder" and count 128.
        List<String[]> out = new ArrayList<>();
        for (String line : listOr(missile ? COST_MISSILE : COST_LAUNCHER, List.of())) {
            int k = line.lastIndexOf(':');
            // k > 0 rejects entries with nothing before the colon.
            if (k > 0) {
                try {
                    // A non-numeric tail, as in "minecraft:stone", throws here and the entry is
                    // dropped.
                    int n = Integer.parseInt(line.substring(k + 1));
                    // Counts outside 1..4096 are dropped; the count is re-serialized, so "007" is
                    // stored as "7".
                    if (n > 0 && n <= 4096)
                        out.add(new String[]{line.substring(0, k), String.valueOf(n)});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    public static boolean resume() {
        // Config only; the spec describes true as continuing flights after a restart and false as
        // cancelling them on load.
        return boolOr(RESUME, true);
    }

    // ===== стратегические настройки =====
    public static com.example.servearms.ballistic.InterceptRules.Tuning tuning() {
        // The first argument carries the AdminSettings override of interceptChance; the seven
        // others are plain config values in the order radar, max chance, late, edge, maneuver,
        // maneuver from, maneuver to.
        return new com.example.servearms.ballistic.InterceptRules.Tuning(interceptChance(), doubleOr(X_RADAR, 0.10),
                doubleOr(X_MAXCH, 0.85), doubleOr(X_LATE, 0.9),
                doubleOr(X_EDGE, 0.2), doubleOr(X_MAN, 0.7), doubleOr(X_MAN_FROM, 0.35), doubleOr(X_MAN_TO, 0.75));
    }

    public static double manualBonus() {
        // Spec range 0.0..0.5; config only.
        return doubleOr(X_MANUAL_BONUS, 0.15);
    }

    public static int decoys() {
        // Spec range 0..8; 0 is allowed.
        return intOr(X_DECOYS, 2);
    }

    public static double decoyEnd() {
        // Fraction of flight; spec range 0.3..1.0.
        return doubleOr(X_DECOY_END, 0.82);
    }

    public static int mirvWarheads() {
        // Spec range 2..8.
        return intOr(X_MIRV_N, 3);
    }

    public static double mirvSplitTau() {
        // Fraction of flight; spec range 0.2..0.9.
        return doubleOr(X_MIRV_SPLIT, 0.5);
    }

    public static double mirvSpread() {
        // Blocks; spec range 4.0..200.0.
        return doubleOr(X_MIRV_SPREAD, 36);
    }

    public static boolean nukeEnabled() {
        // Config only; default true.
        return boolOr(X_NUKE_ON, true);
    }

    public static boolean nukeRequiresVote() {
        // Config only; default true.
        return boolOr(X_NUKE_VOTE, true);
    }

    public static double nukeRadiusMul() {
        // Spec range 1.0..5.0.
        return doubleOr(X_NUKE_RADIUS_MUL, 2.2);
    }

    public static double nukeDamageMul() {
        // Spec range 1.0..10.0.
        return doubleOr(X_NUKE_DMG_MUL, 2.0);
    }

    public static int nukeFalloutSeconds() {
        // Seconds; 0 is allowed by the spec range.
        return intOr(X_NUKE_RAD_SEC, 40);
    }

    public static int siloDepth() {
        // Blocks; spec range 2..60.
        return intOr(X_SILO_DEPTH, 4);
    }

    public static boolean salvoEnabled() {
        // Config only; default true.
        return boolOr(X_SALVO_ON, true);
    }

    public static int salvoRadius() {
        // Blocks; spec range 4..256.
        return intOr(X_SALVO_R, 48);
    }

    public static boolean trails() {
        // Config only; default true.
        return boolOr(X_TRAILS, true);
    }

    public static int trailRadius() {
        // Blocks; spec range 32..2000.
        return intOr(X_TRAIL_R, 450);
    }

    public static int satReportSeconds() {
        // Seconds; spec range 5..120.
        return intOr(X_SAT_ALERT_SEC, 15);
    }

    public static double laserChance() {
        // Chance per pulse; spec range 0.05..1.0.
        return doubleOr(X_LASER_CH, 0.45);
    }

    public static double laserRange() {
        // Blocks; spec range 40..2000.
        return doubleOr(X_LASER_RANGE, 320);
    }

    public static int laserRecharge() {
        // Reads the laserRechargeTicks setting stored in X_LASER_RECHARGE.
        return intOr(X_LASER_RECHARGE, 120);
    }

    public static int laserBurst() {
        // Reads the laserBurst setting stored in X_LASER_BURST.
        return intOr(X_LASER_BURST, 3);
    }

    public static List<String[]> warheadCost(int type) {
        List<String[]> out = new ArrayList<>();
        // Type 2 selects the nuke list; every other value falls back to the MIRV list. Parsing and
        // the 1..4096 filter are the same as in cost().
        for (String line : listOr(type == 2 ? X_COST_NUKE : X_COST_MIRV, List.of())) {
            int k = line.lastIndexOf(':');
            if (k > 0) {
                try {
                    int n = Integer.parseInt(line.substring(k + 1));
                    if (n > 0 && n <= 4096)
                        out.add(new String[]{line.substring(0, k), String.valueOf(n)});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    static {
        // Each push opens a section and each pop closes it; defines in between land under that
        // path in the file, so moving a define across a pop changes its key.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Defined before any push, so this "enabled" sits at the top level and does not clash with
        // the "enabled" keys inside intercept and alert.
        ENABLED = b.comment("Главный выключатель системы баллистических ракет (пуск, производство, оповещения)")
                .define("enabled", true);

        b.push("flight");
        // The two range limits overlap, for example minRange 500 and maxRange 300, which is why
        // maxRange() enforces max above min.
        MIN_RANGE = b.comment("Минимальная дальность, блоков (по горизонтали)").defineInRange("minRange", 200, 10, 100000);
        MAX_RANGE = b.comment("Предельная дальность, блоков. Конечна и задаётся сервером").defineInRange("maxRange", 2500, 100, 100000);
        SPEED = b.comment("Средняя горизонтальная скорость, блоков/тик (определяет время полёта)").defineInRange("avgSpeed", 3.5, 0.5,
                20.0);
        MIN_T = b.comment("Минимальное время полёта, тики").defineInRange("minFlightTicks", 200, 20, 100000);
        // Its lower limit of 40 can fall below minFlightTicks, so maxFlightTicks() takes the
        // larger of the two.
        MAX_T = b.comment("Максимальное время полёта, тики; ракета не может лететь дольше")
                .defineInRange("maxFlightTicks", 2400, 40, 200000);
        APEX_RATIO = b.comment("Высота апогея как доля дальности").defineInRange("apexRatio", 0.35, 0.05, 1.0);
        MAX_APEX = b.comment("Предел высоты апогея, блоков").defineInRange("maxApex", 420, 30, 2000);
        ACCEL = b.comment(
                "Показатель разгона по горизонтали (1 — равномерно; больше — медленный старт и быстрый заход на цель)")
            .defineInRange("accelExponent", 1.5, 1.0, 3.0);
        MAX_FLIGHTS = b.comment("Максимум одновременно летящих баллистических ракет на сервере")
                .defineInRange("maxActiveFlights", 6, 1, 100);
        COOLDOWN = b.comment("Остывание установки после пуска, тики (в это время новая подготовка невозможна)")
                .defineInRange("launcherCooldownTicks", 6000, 0, 1_000_000);
        WORLD_HALF = b.comment("Полусторона разрешённой области целей вокруг (0,0), блоков (дополнительно к границе мира)")
                .defineInRange("worldHalfSize", 29_000_000, 1000, 29_999_000);
        SPAWN_PROT = b
                .comment("Радиус защиты точки спавна мира: цель в нём недопустима, блоки в нём не разрушаются (0 — выключено)")
                .defineInRange("protectedTargetRadius", 96, 0, 5000);
        b.pop();

        b.push("preparation");
        REQ_POWER = b.comment("Установке нужно питание: сигнал редстоуна на блок установки")
                .define("requirePower", true);
        OP_RADIUS = b.comment(
                "Оператор должен находиться не дальше этого расстояния от установки, блоков")
                .defineInRange("operatorRadius", 12, 2, 64);
        HATCH = b.comment("Открытие люка, тики").defineInRange("hatchTicks", 100, 1, 12000);
        ERECT = b.comment("Подъём ракеты в вертикальное положение, тики").defineInRange("erectTicks", 160, 1, 12000);
        FUEL = b.comment("Давление и запуск двигателя, тики").defineInRange("fuelTicks", 200, 1, 12000);
        GUIDE = b.comment("Загрузка полётного задания, тики").defineInRange("guidanceTicks", 80, 1, 12000);
        FINAL = b.comment("Финальная проверка готовности, тики").defineInRange("finalCheckTicks", 60, 1, 12000);
        COUNT = b.comment("Обратный отсчёт после подтверждения, тики").defineInRange("countdownTicks", 100, 1, 12000);
        CONFIRM = b.comment(
                "Окно подтверждения запуска после готовности, тики (иначе подготовка сбрасывается)")
                .defineInRange("confirmWindowTicks", 600, 20, 12000);
        b.pop();

        b.push("blast");
        // The upper limit of 32 matches the cap in blastRadius().
        BLAST_R = b.comment("Радиус поражения живых целей, блоков (не больше 32)").defineInRange("damageRadius", 28, 4, 32);
        BLAST_DMG = b.comment("Урон в эпицентре (падает до нуля на границе радиуса)").defineInRange("damage", 260.0, 1.0, 5000.0);
        BLAST_POWER = b.comment("Сила разрушения блоков (TNT = 4)").defineInRange("blockPower", 7.0, 0.0, 30.0);
        BLOCKS_ON = b.comment("Разрушать блоки (дополнительно действует общий выключатель blockDamageEnabled в servemil-projectiles.toml)")
                .define("blockDamage", true);
        // Plain define without a validator, unlike the lists below.
        BLOCK_MODE = b.comment("Режим разрушения блоков: NONE, WEAK или TNT")
                .define("blockMode", "TNT");
        // Limited to 1..16.
        BLAST_RMAX_BLOCKS = b.comment("Радиус разрушения блоков, блоков (дополнительно ограничен maxBlockRadius общего слоя взрывов)").defineInRange("blockRadius", 14, 1, 16);
        LAUNCH_MUL = b.comment(
                "Множитель урона пусковой установке от взрывов поблизости (ПТУР, НАР, бомбы, баллистическая ракета). 0 — взрывы установку не повреждают; 1 — как по существам; прочность установки 100, ниже 40 она неисправна")
                .defineInRange("launcherDamageMultiplier", 0.5, 0.0, 10.0);
        DEBRIS = b.comment("Сколько частиц-обломков падает при перехвате (0 — без эффекта)").defineInRange("debrisParticles", 40, 0, 400);
        SH_RES = b.comment(
                "Минимальное сопротивление взрыву блока, чтобы он считался укрытием (камень = 6)")
                .defineInRange("shelterMinResistance", 3.0, 0.0, 1200.0);
        SHELTER_LAYERS = b.comment("Сколько слоёв перекрытия над головой учитывается").defineInRange("shelterMaxLayers", 8, 1, 32);
        SH_PER = b.comment("Снижение урона за каждый слой перекрытия (доля)").defineInRange("shelterPerLayer", 0.10, 0.0, 0.5);
        SH_MIN = b.comment("Минимальная доля урона за укрытием (абсолютной неуязвимости нет)")
                .defineInRange("shelterMinFactor", 0.25, 0.0, 1.0);
        SH_INNER = b.comment("Доля радиуса вокруг эпицентра, где укрытие почти не помогает")
                .defineInRange("shelterInnerFraction", 0.25, 0.0, 1.0);
        b.pop();

        b.push("intercept");
        // This "enabled" lives under the intercept section, separate from the top-level switch.
        INT_ON = b.comment("Разрешить перехват баллистических ракет дальнобойными ЗРК").define("enabled", true);
        I_CHANCE = b.comment("Базовая вероятность успеха одного пуска зенитной ракеты").defineInRange("baseChance", 0.60, 0.0, 1.0);
        I_ZONE = b.comment("Зона перехвата как доля дальности ЗРК по горизонтали").defineInRange("zoneFactor", 0.90, 0.1, 2.0);
        I_MINTAU = b.comment("Не раньше этой доли времени полёта (на разгоне перехват невозможен)")
                .defineInRange("minTau", 0.25, 0.0, 1.0);
        I_MAXTAU = b.comment("Не позже этой доли времени полёта").defineInRange("maxTau", 0.97, 0.0, 1.0);
        MIN_REACT = b.comment(
                "Сколько тиков система должна непрерывно видеть ракету до пуска (время на реакцию)")
                .defineInRange("minReactionTicks", 60, 0, 6000);
        MIN_REMAIN = b.comment(
                "Минимум тиков до падения, при котором пуск зенитной ракеты ещё имеет смысл")
                .defineInRange("minRemainingTicks", 50, 0, 6000);
        MAX_ENG = b.comment("Максимум пусков по одной ракете (все системы вместе)").defineInRange("maxEngagements", 4, 1, 32);
        I_SAMSPEED = b.comment(
                "Скорость зенитной ракеты для расчёта времени подлёта, блоков/тик").defineInRange("samSpeed", 2.6, 0.5, 8.0);
        b.pop();

        b.push("alert");
        // Alert section key, distinct from the top-level and intercept "enabled".
        ALERT_ON = b.comment("Оповещать страну-цель").define("enabled", true);
        ALERT_RADIUS = b.comment(
                "Оповещать также игроков в этом радиусе от цели, блоков (покрывает нейтральные и спорные земли)")
                .defineInRange("proximityRadius", 400, 0, 5000);
        ZONE_ROUND = b.comment(
                "Шаг округления координат зоны угрозы в оповещении, блоков (точные координаты не раскрываются)")
                .defineInRange("zoneRound", 250, 1, 5000);
        ETA_STEP = b.comment("Шаг округления времени до удара, секунд").defineInRange("etaStepSeconds", 5, 1, 60);
        REVEAL_SRC = b.comment("Называть страну-источник, если пуск обнаружен").define("revealSource", true);
        // The validator accepts one to five ASCII digits, so values stay within 0..99999; order is
        // not enforced, and stagesSeconds() sorts them.
        STAGES = b.comment("Этапы повторного оповещения: за сколько секунд до удара (по убыванию)").defineList("stagesSeconds",
                List.of("60", "30", "10"), o -> (o instanceof String s && s.matches("\\d{1,5}")));
        LOGIN_ALERT = b.comment(
                "Игрок страны-цели, зашедший во время полёта, получает оповещение при входе").define("alertOnLogin", true);
        CONTESTED = b.comment(
                "Спорная территория: ALL — оповещаются все претенденты, NONE — только игроки рядом с целью")
                .define("contestedMode", "ALL");
        TERR_DEFAULT_R = b
                .comment("Радиус зоны страны по умолчанию (если у страны нет собственного), блоки")
                .defineInRange("defaultTerritoryRadius", 1500, 50, 100000);
        // An entry is accepted only if TerritoryMath.parse returns non-null, the same test
        // territories() repeats when reading.
        TERRITORIES = b.comment(
                "Зоны стран «страна:x:z:радиус». Если интеграция с экономикой даёт территорию (ArmsApi.countryAt), "
                + "используется она, иначе этот список. Пусто — территория нейтральная")
                .defineList("territories", List.of(), o -> (o instanceof String s && com.example.servearms.ballistic.TerritoryMath.parse(s) != null));
        b.pop();

        b.push("production");
        // The validator only checks for ':'; whether the tail is a count within 1..4096 is decided
        // by cost().
        COST_MISSILE = b.comment(
                "Стоимость ракеты «предмет:количество» (предмет — id с пространством имён)")
                .defineList("costMissile", List.of("minecraft:netherite_ingot:4", "minecraft:diamond_block:6",
                                "minecraft:iron_block:32", "minecraft:redstone_block:12",
                                "minecraft:gunpowder:128", "minecraft:blaze_rod:16"),
                        o -> (o instanceof String s && s.contains(":")));
        COST_LAUNCHER = b.comment("Стоимость пусковой установки «предмет:количество»").defineList("costLauncher",
                List.of("minecraft:netherite_ingot:6", "minecraft:iron_block:64",
                        "minecraft:diamond_block:4", "minecraft:redstone_block:16",
                        "minecraft:piston:8", "minecraft:obsidian:32"),
                o -> (o instanceof String s && s.contains(":")));
        b.pop();

        b.push("persistence");
        // Read through resume().
        RESUME = b.comment(
                "true — летящие ракеты продолжают полёт после перезапуска сервера и выгрузки чанков "
                + "(траектория считается по записи, дублей нет); false — при загрузке отменяются без взрыва")
                .define("resumeAfterRestart", true);
        b.pop();

        b.push("strategic");
        // The strategic values feed tuning() and the per-feature getters; none of them is routed
        // through AdminSettings.
        X_RADAR = b.comment(
                "Прибавка к шансу перехвата за каждую радиолокационную станцию (или спутник), видящую ракету")
                .defineInRange("radarBonus", 0.10, 0.0, 0.5);
        X_MAXCH = b.comment("Потолок шанса одного пуска ЗРК по баллистической ракете").defineInRange("maxChance", 0.85, 0.05, 1.0);
        X_LATE = b.comment("Множитель шанса на финальном заходе (tau>0.72)").defineInRange("lateFactor", 0.90, 0.1, 1.0);
        X_EDGE = b.comment("Штраф на краю зоны перехвата (доля)").defineInRange("edgePenalty", 0.20, 0.0, 0.9);
        X_MAN = b.comment("Множитель шанса против МАНЕВРИРУЮЩЕЙ боеголовки (манёвр только на середине полёта)")
                .defineInRange("maneuverFactor", 0.70, 0.1, 1.0);
        X_MAN_FROM = b.comment("Манёвр начинается с этой доли полёта").defineInRange("maneuverFrom", 0.35, 0.0, 1.0);
        X_MAN_TO = b.comment("Манёвр заканчивается на этой доле полёта; на подлёте к цели манёвра нет")
                .defineInRange("maneuverTo", 0.75, 0.0, 1.0);
        X_MANUAL_BONUS = b.comment(
                "Прибавка к шансу при ручном перехвате оператором (/bal intercept)")
                .defineInRange("manualBonus", 0.15, 0.0, 0.5);
        X_DECOYS = b.comment(
                "Ложных целей у ракеты с БЧ «MIRV» и «NUKE» (0 — выключено). Ложная цель принимает на себя часть пусков ЗРК")
                .defineInRange("decoys", 2, 0, 8);
        X_DECOY_END = b.comment(
                "Ложные цели сгорают на этой доле полёта (на подлёте их уже нет)")
                .defineInRange("decoyEnd", 0.82, 0.3, 1.0);
        // Defaults to 3 with a range of 2..8.
        X_MIRV_N = b.comment(
                "Сколько боеголовок у ракеты MIRV (разделение в апогее)").defineInRange("mirvWarheads", 3, 2, 8);
        X_MIRV_SPLIT = b.comment("Доля полёта, на которой MIRV разделяется")
                .defineInRange("mirvSplitTau", 0.5, 0.2, 0.9);
        X_MIRV_SPREAD = b.comment("Разброс боеголовок MIRV вокруг цели, блоков").defineInRange("mirvSpread", 36.0, 4.0, 200.0);
        X_COST_MIRV = b.comment("Доплата за БЧ MIRV «предмет:количество» (берётся из инвентаря оператора при выборе)")
                .defineList("costMirv", List.of("minecraft:netherite_ingot:2", "minecraft:ender_pearl:8"),
                        o -> (o instanceof String s && s.contains(":")));
        X_NUKE_ON = b.comment("Разрешить ядерную БЧ").define("nukeEnabled", true);
        X_NUKE_VOTE = b.comment(
                "Ядерная БЧ требует решения страны (закон «NUKE_PERMIT» из ServerEconomy: /law nuke <часов>) "
                + "или разрешения оператора сервера (/ballistic nuke <страна> <часов>). Без экономики "
                + "работает только разрешение оператора").define("nukeRequiresVote", true);
        X_COST_NUKE = b.comment("Стоимость ядерной БЧ «предмет:количество»").defineList("costNuke",
                List.of("minecraft:nether_star:2", "minecraft:netherite_block:2", "minecraft:tnt:64"),
                o -> (o instanceof String s && s.contains(":")));
        X_NUKE_RADIUS_MUL = b.comment("Множитель радиуса поражения и разрушения для ядерной БЧ")
                .defineInRange("nukeRadiusMul", 2.2, 1.0, 5.0);
        X_NUKE_DMG_MUL = b.comment("Множитель урона для ядерной БЧ").defineInRange("nukeDamageMul", 2.0, 1.0, 10.0);
        X_NUKE_RAD_SEC = b.comment(
                "Радиоактивное заражение после ядерного взрыва: секунды эффектов Wither/Слабость/Тошнота в радиусе (0 — выключено)")
                .defineInRange("nukeFalloutSeconds", 40, 0, 600);
        X_SILO_DEPTH = b.comment(
                "Шахтная установка: на сколько блоков установка ниже поверхности. Шахта не видна радарам при пуске, источник не раскрывается")
                .defineInRange("siloDepth", 4, 2, 60);
        X_SALVO_ON = b.comment("Разрешить залповый пуск /bal salvo").define("salvoEnabled", true);
        X_SALVO_R = b.comment(
                "Залп: оператор должен быть не дальше этого расстояния от каждой установки, блоков")
                .defineInRange("salvoRadius", 48, 4, 256);

        X_TRAILS = b.comment("Огненный след ракеты, виден издалека").define("trails", true);
        X_TRAIL_R = b.comment("Радиус видимости следа, блоков").defineInRange("trailRadius", 450, 32, 2000);
        X_SAT_ALERT_SEC = b.comment(
                "Спутник сообщает владельцам о пуске с интервалом, секунд").defineInRange("satelliteReportSeconds", 15, 5, 120);
        X_LASER_CH = b.comment("Шанс поражения лазерной ПРО за один импульс").defineInRange("laserChance", 0.45, 0.05, 1.0);
        X_LASER_RANGE = b.comment(
                "Лазерная ПРО: максимальная горизонтальная дальность, блоков").defineInRange("laserRangeBlocks", 320.0, 40, 2000);
        // Stored in X_LASER_RECHARGE and returned by laserRecharge().
        X_LASER_RECHARGE = b.comment(
                "Лазерная ПРО: энергия, тиков зарядки между импульсами").defineInRange("laserRechargeTicks", 120, 10, 6000);
        // Stored in X_LASER_BURST and returned by laserBurst().
        X_LASER_BURST = b.comment(
                "Лазерная ПРО: сколько импульсов выдерживает установка до перегрева").defineInRange("laserBurst", 3, 1, 20);
        b.pop();
        // Must stay last: a define added after build would not belong to SPEC.
        SPEC = b.build();
    }

}
