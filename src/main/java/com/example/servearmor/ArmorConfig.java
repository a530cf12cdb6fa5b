/*
 * Declares the mod's tunable numbers in a NeoForge ModConfigSpec and exposes them through static
 * getters that do not throw while the config is unloaded. The static block defines three sections,
 * player, vehicles and ballistics, and builds SPEC last so that it holds every key. Each getter
 * falls back to a hard-coded default when get() fails. The player reduction getters also route
 * through AdminSettings.ovr under an armor.* key, while the raw* variants read the config alone.
 */
package com.example.servearmor;

import com.example.serveadmin.AdminSettings;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ArmorConfig {
    public static final ModConfigSpec SPEC;
    /**
     * Each handle is assigned once in the static block. The fallback passed to d in the getters
     * repeats the defineInRange default, so changing one value means changing both.
     */
    private static final ModConfigSpec.DoubleValue EXPL, PROJ, FALL, TOTAL_CAP;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> AMMO_TABLE;
    // Таблица по умолчанию; она же используется, пока конфиг не загружен.
    private static final List<String> AMMO_DEFAULT = List.of(
        "tacz:9mm=FMJ:2:1.0",
        "tacz:45acp=FMJ:2:1.1",
        "tacz:57x28=AP:4:0.9",
        "tacz:46x30=AP:4:0.9",
        "tacz:556x45=FMJ:4:1.0",
        "tacz:545x39=FMJ:4:1.0",
        "tacz:762x39=FMJ:4:1.05",
        "tacz:308=FMJ:5:1.15",
        "tacz:762x54=FMJ:5:1.2",
        "tacz:12g=HP:1:1.0",
        "tacz:338=AP:6:1.3",
        "tacz:50bmg=AP:6:1.4");
    private static final ModConfigSpec.DoubleValue AC_BLAST, AC_BULLET, AC_HIT_CAP, FL_EXPL_CAP, FL_BULLET_CAP,
            TU_BLAST, TU_BULLET;
    static {
        var b = new ModConfigSpec.Builder();
        b.push("player");
        // The spec clamps each per-category reduction to 0..0.9. A full tier-5 set of neutral
        // country gets exactly this fraction before the total cap is applied.
        EXPL = b.comment("Добавочное снижение урона взрывов для полного комплекта 5 ступени (0.30 = -30%), поверх ванильной брони; на неполных комплектах — пропорционально")
            .defineInRange("explosionReduction", 0.30, 0.0, 0.9);
        PROJ = b.comment("То же для пуль мода и снарядов (стрелы, мобы-стрелки, снаряды ПВО)")
            .defineInRange("projectileReduction", 0.25, 0.0, 0.9);
        FALL = b.comment("То же для урона падения (основной вклад — ботинки)")
            .defineInRange("fallReduction", 0.30, 0.0, 0.9);
        // Vanilla and added reduction are bounded together. With the default 0.75, the added layer
        // never pushes the remaining share of damage below a quarter, although vanilla alone may.
        TOTAL_CAP = b.comment("Потолок суммарного снижения (ванильная броня + добавка), 0.75 = не выше -75%")
            .defineInRange("totalReductionCap", 0.75, 0.2, 0.95);
        b.pop();
        b.push("vehicles");
        AC_BLAST = b.comment("serveair (самолёты, вертолёты): множитель урона взрывов по технике (до: 1.0)")
            .defineInRange("aircraftBlastMult", 0.85, 0.1, 2.0);
        AC_BULLET = b.comment("serveair: множитель урона пуль и ударов по технике (до: 1.0)")
            .defineInRange("aircraftBulletMult", 0.80, 0.1, 2.0);
        AC_HIT_CAP = b.comment("serveair: один удар не отнимает больше этой доли максимальной прочности (0 — без потолка; до: без потолка)")
            .defineInRange("aircraftHitCap", 0.60, 0.0, 1.0);
        FL_EXPL_CAP = b.comment("serveflight: потолок одного взрыва, доля прочности (до: 0.35)")
            .defineInRange("flightExplosionCap", 0.30, 0.05, 1.0);
        FL_BULLET_CAP = b.comment("serveflight: потолок пули/прочего, доля прочности (до: 0.08)")
            .defineInRange("flightBulletCap", 0.07, 0.01, 1.0);
        TU_BLAST = b.comment("serveradar (ПВО): множитель урона взрывов по установке (до: 1.0)")
            .defineInRange("turretBlastMult", 0.85, 0.1, 2.0);
        TU_BULLET = b.comment("serveradar: множитель пуль и прочего по установке (до: 0.5)")
            .defineInRange("turretBulletMult", 0.40, 0.05, 2.0);
        b.pop();
        b.push("ballistics");
        AMMO_TABLE = b.comment("Таблица патронов TACZ: id=ТИП:класс_пробития(1-6):множитель_урона. "
                + "Типы: FMJ (обычный), AP (бронебойный), HP (экспансивный). "
                + "Незнакомые патроны определяются по названию калибра.")
            .defineListAllowEmpty("ammoTable", AMMO_DEFAULT, o -> o instanceof String s && s.contains("="));
        b.pop();
        SPEC = b.build();
    }
    // get() бросает IllegalStateException, пока конфиг не загружен — тогда значение по умолчанию.
    private static double d(ModConfigSpec.DoubleValue v, double def) { try { return v.get(); } catch (IllegalStateException e) { return def; } }
    /**
     * Like d, this returns AMMO_DEFAULT while the config is unloaded, so early callers still get
     * the full default table.
     */
    @SuppressWarnings("unchecked")
    public static List<? extends String> ammoTable() { try { return AMMO_TABLE.get(); } catch (IllegalStateException e) { return AMMO_DEFAULT; } }
    /**
     * The raw config value is the fallback handed to AdminSettings.ovr with the key
     * armor.explosion. The projectile, fall and totalCap getters follow the same pattern with
     * their own keys.
     */
    public static double explosion() { return AdminSettings.ovr("armor.explosion", rawExplosion()); }
    public static double rawExplosion() { return d(EXPL, 0.30); }
    public static double projectile() { return AdminSettings.ovr("armor.projectile", rawProjectile()); }
    public static double rawProjectile() { return d(PROJ, 0.25); }
    public static double fall() { return AdminSettings.ovr("armor.fall", rawFall()); }
    public static double rawFall() { return d(FALL, 0.30); }
    public static double totalCap() { return AdminSettings.ovr("armor.totalCap", rawTotalCap()); }
    public static double rawTotalCap() { return d(TOTAL_CAP, 0.75); }

    /**
     * Vehicle values skip the admin override and are narrowed to float. aircraftBlast, for
     * example, yields 0.85 until the config loads.
     */
    public static float aircraftBlast() { return (float) d(AC_BLAST, 0.85); }
    public static float aircraftBullet() { return (float) d(AC_BULLET, 0.80); }
    public static float aircraftHitCap() { return (float) d(AC_HIT_CAP, 0.60); }
    public static float flightExplosionCap() { return (float) d(FL_EXPL_CAP, 0.30); }
    public static float flightBulletCap() { return (float) d(FL_BULLET_CAP, 0.07); }
    public static float turretBlast() { return (float) d(TU_BLAST, 0.85); }
    public static float turretBullet() { return (float) d(TU_BULLET, 0.40); }

    private ArmorConfig() {}
}
