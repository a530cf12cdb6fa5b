/*
 * Keeps a registry of admin-tunable server parameters and a map of admin overrides, which is
 * stored as JSON in the loader's config directory. The static initializer registers each parameter
 * with a group, range, step, kind and a supplier of the module's native default. Reads go through
 * ovr, ovrI and flag. These load the file lazily, once it reads, then return the clamped override
 * or the caller's fallback. set and reset change the override map and rewrite the whole file at
 * once, unless it could not be read. All access to the shared maps is synchronized on the class.
 */
package com.example.serveadmin;

import com.example.servearmor.ArmorConfig;
import com.example.servearms.ballistic.BalConfig;
import com.example.servearms.proj.ProjConfig;
import com.example.servecruise.CruiseConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Хранилище оверрайдов серверных настроек с реестром параметров.
 *
 * Каждый параметр описан как {@link Def}: id, группа, название, диапазон, шаг и тип.
 * Значения читаются через {@link #ovr(String,double)} /
 * {@link #flag(String,boolean)} — оверрайд сохраняется в servemil-admin.json;
 * если его нет, возвращается переданное значение.
 */
public final class AdminSettings {

    /**
     * Тип значения настройки.
     */
    public enum Kind { DOUBLE, INT, BOOL }

    /**
     * Описание серверной настройки: ключ, группа, название в UI, диапазон, шаг и тип.
     */
    public static final class Def {
        /** Ключ настройки — тот же, что передаётся в {@link AdminSettings#ovr(String, double)}. */
        public final String id;
        /**
         * group is stored already normalized by groupOf, so several registration labels collapse
         * into one UI group.
         */
        public final String group, title;
        public final double min, max, step;
        public final Kind kind;
        /**
         * The supplier is called on every def() or non-finite clamp, never cached, so the default
         * follows the module's config values at the time of the call.
         */
        final DoubleSupplier def;

        Def(String id, String group, String title, double min, double max, double step,
            Kind kind, DoubleSupplier def) {
            this.id = id;
            this.group = groupOf(group);
            this.title = title;
            this.min = min;
            this.max = max;
            this.step = step;
            this.kind = kind;
            this.def = def;
        }

        /** Значение по умолчанию, приведённое к диапазону; при ошибке поставщика — min. */
        public double def() {
            // A supplier that throws gives min instead. For example, a broken bal.speed source
            // yields 0.5.
            try {
                return clamp(def.getAsDouble());
            } catch (RuntimeException e) {
                return min;
            }
        }

        /** Ограничивает диапазоном и округляет; нечисловое значение заменяется значением по умолчанию. */
        public double clamp(double v) {
            // NaN or an infinity is replaced by the supplier's raw result, returned without
            // clamping or rounding. An exception from the supplier is not caught here and reaches
            // the caller.
            if (!Double.isFinite(v)) {
                return def.getAsDouble();
            }
            // step is not applied. The value is limited to [min, max] and then rounded. For
            // example, bal.blastR 40 becomes 32.
            double c = Math.max(min, Math.min(max, v));
            // DOUBLE keeps three decimals (0.12345 becomes 0.123). INT and BOOL round to a whole
            // number (7.6 becomes 8.0, a bool 0.4 becomes 0.0), still returned as a double.
            return kind == Kind.DOUBLE ? Math.round(c * 1000) / 1000.0 : Math.round(c);
        }
    }

    /**
     * Insertion order is registration order, which defs() hands to the UI.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();
    /** Оверрайды: key → value (отсутствие ключа = «не задано»). */
    private static final Map<String, Double> OVR = new LinkedHashMap<>();
    /**
     * Set once and never cleared, so the file is read at most once per process.
     */
    private static boolean loaded;
    /**
     * Pretty printing keeps the saved file readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AdminSettings() {
    }

    /**
     * Регистрирует настройку в общем реестре.
     * Если ключ уже есть — первая регистрация побеждает.
     */
    public static synchronized void register(String id, String group, String title,
                                             double min, double max, double step,
                                             Kind kind, DoubleSupplier def) {
        // A second registration of the same id is ignored silently, including its title, range and
        // supplier.
        DEFS.putIfAbsent(id, new Def(id, group, title, min, max, step, kind, def));
    }

    /**
     * Регистрация числового параметра без указания kind/group:
     * group = "Прочее", kind = DOUBLE, значение по умолчанию — defaultValue.
     */
    public static void register(String id, String title, double min, double max,
                                double defaultValue, double step) {
        // The default is captured as a constant. The label "Прочее" is mapped by groupOf to
        // "Сервер".
        register(id, "Прочее", title, min, max, step, Kind.DOUBLE, () -> defaultValue);
    }

    /** Сводит произвольный {@code group} к одной из основных групп. */
    public static String groupOf(String group) {
        // A null group falls into "Сервер". Unlisted labels pass through, except that any label
        // starting with "Экономика" becomes "Экономика", e.g. "Экономика: налоги".
        if (group == null) return "Сервер";
        switch (group) {
            case "ПВО C-RAM": case "Радар и ПВО": return "ПВО и радары";
            case "Полигон": return "Артиллерия";
            case "Баллистика+": return "Баллистика";
            case "Снаряды+": return "Снаряды";
            case "Броня (общая)": return "Броня";
            case "Античит": case "Прочее": return "Сервер";
            default: return group.startsWith("Экономика") ? "Экономика" : group;
        }
    }

    /** Копия всех зарегистрированных настроек в порядке регистрации. */
    public static synchronized Iterable<Def> defs() {
        // Returns a snapshot, so callers can iterate without holding the lock, and later
        // registrations don't disturb the iteration.
        return new ArrayList<>(DEFS.values());
    }

    /**
     * Returns null for a key that was never registered.
     */
    public static synchronized Def def(String key) {
        return DEFS.get(key);
    }

    private static Path file() {
        // Resolved on every call, so it always points into the current config directory.
        return FMLPaths.CONFIGDIR.get().resolve("servemil-admin.json");
    }

    private static synchronized void ensure() {
        if (loaded) {
            return;
        }
        // Marked before any I/O, so a missing file is not looked for again; an unreadable or
        // malformed one clears the mark below and is read again at the next call.
        loaded = true;
        try {
            Path p = file();
            if (!Files.exists(p)) {
                return;
            }
            // A file whose top level is not a JSON object makes parsing throw. The outer catch
            // takes that, leaving no overrides until the file reads.
            JsonObject root = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
            if (root == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // This key is never put into OVR. Because save() writes only OVR, the next save
                // leaves it out of the file.
                if ("bal.perCountry".equals(e.getKey())) {
                    continue;
                }
                try {
                    // Each entry is converted on its own, so one non-numeric value drops only that
                    // key. File values are stored as read, without clamping; a key set while the
                    // file could not be read keeps that newer value.
                    OVR.putIfAbsent(e.getKey(), e.getValue().getAsDouble());
                } catch (RuntimeException ignored) {
                }
            }
        } catch (Exception unreadable) {
            loaded = false;
        }
    }

    private static synchronized void save() {
        // A file that could not be read is left as it is, so its overrides are not replaced by the
        // few set since.
        if (!loaded) {
            return;
        }
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Double> e : OVR.entrySet()) {
                // Values that came from set are already clamped. Values that came from the file
                // are written back unchanged.
                root.addProperty(e.getKey(), e.getValue());
            }
            // Replaces the whole file. A write failure is swallowed, so the change still holds in
            // memory until the next successful save.
            Files.writeString(file(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /** Эффективное значение: оверрайд админа или переданное родное ({@code fallback}). */
    public static synchronized double ovr(String key, double fallback) {
        // The file is loaded before the first lookup, so an early call still sees saved overrides.
        ensure();
        Double v = OVR.get(key);
        if (v == null) {
            return fallback;
        }
        Def d = DEFS.get(key);
        // An override for an unregistered key is returned raw, with no range or rounding.
        return d == null ? v : d.clamp(v);
    }

    public static int ovrI(String key, int fallback) {
        // The int fallback widens to double, and the result is rounded half-up. An override of 2.5
        // gives 3.
        return (int) Math.round(ovr(key, fallback));
    }

    public static boolean flag(String key, boolean fallback) {
        // The fallback is encoded as 1 or 0, and any effective value of 0.5 or more counts as
        // true. An override of 0.4 reads as false.
        return ovr(key, fallback ? 1 : 0) >= 0.5;
    }

    /** Текущее значение ключа для UI (оверрайд либо зарегистрированный дефолт). */
    public static synchronized double value(String key) {
        ensure();
        Def d = DEFS.get(key);
        if (d == null) {
            // Unknown keys report 0 rather than a default.
            return 0;
        }
        Double v = OVR.get(key);
        // Unlike ovr, the default here comes from the registered supplier, not from a caller's
        // fallback.
        return v == null ? d.def() : d.clamp(v);
    }

    /** true, если ключ задан админом явно. */
    public static synchronized boolean overridden(String key) {
        ensure();
        // True even for a key loaded from the file that was never registered.
        return OVR.containsKey(key);
    }

    /** Записывает оверрайд (clamped) и сохраняет; NaN, если ключ неизвестен. */
    public static synchronized double set(String key, double v) {
        ensure();
        Def d = DEFS.get(key);
        if (d == null) {
            // Unknown keys are rejected with NaN, and neither memory nor the file is changed.
            return Double.NaN;
        }
        // The stored value is the clamped one. For example, set("bal.blastR", 40) stores and
        // returns 32.
        double c = d.clamp(v);
        OVR.put(key, c);
        save();
        return c;
    }

    /** Убирает оверрайд — модуль вернётся к родному значению. */
    public static synchronized boolean reset(String key) {
        ensure();
        // The file is rewritten only when an override actually existed.
        boolean removed = OVR.remove(key) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    static {
        // ===== ПВО C-RAM =====
        register("cram.enabled", "ПВО C-RAM", "C-RAM включён (снаряды и крылатые ракеты как цели)", 0, 1, 1, Kind.BOOL, () -> 1.0);
        // Constant defaults like these ignore module config. The ranges 0..1 with step 1 make BOOL
        // entries simple 0/1 toggles.
        register("cram.ruSees", "ПВО C-RAM", "Базовая ru-РЛС видит снаряды", 0, 1, 1, Kind.BOOL, () -> 0.0);
        register("cram.pShell", "ПВО C-RAM", "Вероятность сбить снаряд (базовая)", 0, 1, 0.05, Kind.DOUBLE, () -> 0.35);
        register("cram.pCruise", "ПВО C-RAM", "Вероятность сбить крылатую ракету пушкой (базовая)", 0, 1, 0.05, Kind.DOUBLE, () -> 0.60);

        // ===== Баллистика =====
        register("bal.enabled", "Баллистика", "Баллистические ракеты включены", 0, 1, 1, Kind.BOOL, () -> BalConfig.rawEnabled() ? 1.0 : 0.0);
        // These method references are called only when a default is requested, so BalConfig is
        // read at that point, not at class initialization.
        register("bal.speed", "Баллистика", "Скорость, блоков/тик (меньше — дольше полёт)", 0.5, 12.0, 0.25, Kind.DOUBLE, BalConfig::rawSpeed);
        // Kind.INT rounds both overrides and the BalConfig default to a whole number of blocks.
        register("bal.maxRange", "Баллистика", "Предельная дальность, блоков", 100, 100000, 100, Kind.INT, BalConfig::rawMaxRange);
        register("bal.blastR", "Баллистика", "Радиус поражения, блоков (до 32)", 4, 32, 1, Kind.INT, BalConfig::rawBlastR);
        register("bal.damage", "Баллистика", "Урон взрыва в эпицентре", 10, 2000, 10, Kind.DOUBLE, BalConfig::rawBlastDamage);
        register("bal.cooldown", "Баллистика", "Остывание установки после пуска, тики", 100, 72000, 100, Kind.INT, BalConfig::rawCooldown);
        register("bal.intercept", "Баллистика", "Шанс перехвата одним пуском ЗРК (чем выше — тем труднее прорваться)", 0, 1, 0.05, Kind.DOUBLE, BalConfig::rawIntercept);

        // ===== Баллистика+ =====
        register("bal.minRange", "Баллистика+", "Минимальная дальность, блоков", 10, 100000, 10, Kind.INT, BalConfig::rawMinRange);
        register("bal.maxFlights", "Баллистика+", "Одновременно летящих ракет на сервере", 1, 100, 1, Kind.INT, BalConfig::rawMaxFlights);
        register("bal.spawnProt", "Баллистика+", "Защитный радиус точки спавна мира, блоков", 0, 2000, 8, Kind.INT, BalConfig::rawProtectedRadius);
        // The boolean from BalConfig is turned into 1.0 or 0.0 so it fits the numeric override
        // model that flag() reads.
        register("bal.blocks", "Баллистика+", "Взрыв разрушает блоки", 0, 1, 1, Kind.BOOL, () -> BalConfig.rawBlockDamage() ? 1.0 : 0.0);
        register("bal.power", "Баллистика+", "Сила разрушения блоков (TNT = 4)", 0, 30, 0.5, Kind.DOUBLE, BalConfig::rawBlastPower);
        register("bal.apex", "Баллистика+", "Высота апогея как доля дальности", 0.05, 1.0, 0.05, Kind.DOUBLE, BalConfig::rawApex);
        register("bal.minFlight", "Баллистика+", "Минимальное время полёта, тики", 20, 100000, 20, Kind.INT, BalConfig::rawMinFlightTicks);
        register("bal.reqPower", "Баллистика+", "Установке нужно питание (редстоун)", 0, 1, 1, Kind.BOOL, () -> BalConfig.rawReqPower() ? 1.0 : 0.0);
        register("bal.interceptOn", "Баллистика+", "Перехват ЗРК разрешён", 0, 1, 1, Kind.BOOL, () -> BalConfig.rawInterceptOn() ? 1.0 : 0.0);
        register("bal.maxEng", "Баллистика+", "Максимум пусков ЗРК по одной ракете", 1, 20, 1, Kind.INT, BalConfig::rawMaxEngagements);
        register("bal.alertRadius", "Баллистика+", "Оповещать игроков вокруг цели, блоков", 0, 5000, 50, Kind.INT, BalConfig::rawAlertRadius);
        register("bal.shelterPer", "Баллистика+", "Снижение урона за слой перекрытия (доля)", 0, 0.5, 0.01, Kind.DOUBLE, BalConfig::rawShelterPerLayer);
        register("bal.debris", "Баллистика+", "Обломков при перехвате", 0, 300, 5, Kind.INT, BalConfig::rawDebris);

        // ===== Снаряды =====
        register("proj.maxShells", "Снаряды", "Лимит снарядов пушек на сервере", 10, 5000, 10, Kind.INT, () -> ProjConfig.rawMaxShells());
        // The lambda wrapper defers the ProjConfig call until a default is needed.
        register("proj.maxActive", "Снаряды", "Лимит летящих ракет на сервере", 10, 3000, 10, Kind.INT, () -> ProjConfig.rawMaxActive());
        register("proj.blocks", "Снаряды", "Взрывы разрушают блоки", 0, 1, 1, Kind.BOOL, () -> ProjConfig.rawBlocksEnabled() ? 1.0 : 0.0);

        // ===== Снаряды+ =====
        register("proj.maxPerOwner", "Снаряды+", "Снарядов одного игрока одновременно", 1, 500, 5, Kind.INT, () -> ProjConfig.rawMaxPerOwner());
        register("proj.blastsTick", "Снаряды+", "Взрывов за тик (остальные в очереди)", 1, 64, 1, Kind.INT, () -> ProjConfig.rawMaxBlastsPerTick());
        register("proj.blockRadius", "Снаряды+", "Макс. радиус разрушения блоков одним взрывом", 1, 40, 1, Kind.DOUBLE, () -> ProjConfig.rawMaxBlockRadius());
        register("proj.blocksBlast", "Снаряды+", "Макс. блоков, разрушаемых за взрыв", 50, 20000, 50, Kind.INT, () -> ProjConfig.rawMaxBlocksPerBlast());
        register("proj.blockBudget", "Снаряды+", "Бюджет разрушения блоков за тик", 50, 5000, 50, Kind.INT, () -> ProjConfig.rawBlockBudget());
        register("proj.dropChance", "Снаряды+", "Шанс выпадения блока при разрушении", 0, 1, 0.05, Kind.DOUBLE, () -> ProjConfig.rawDropChance());
        register("proj.cover", "Снаряды+", "Доля урона за укрытием (меньше — укрытия надёжнее)", 0, 1, 0.05, Kind.DOUBLE, () -> ProjConfig.rawCoverExposure());
        register("proj.knock", "Снаряды+", "Множитель отбрасывания от взрывов", 0, 5, 0.1, Kind.DOUBLE, () -> ProjConfig.rawKnockMul());
        register("proj.turretSpeed", "Снаряды+", "Скорость снаряда турели, блоков/тик", 0.5, 12, 0.1, Kind.DOUBLE, () -> ProjConfig.rawTurretShellSpeed());
        register("proj.cannonSpeed", "Снаряды+", "Скорость снаряда пушки, блоков/тик", 0.5, 12, 0.1, Kind.DOUBLE, () -> ProjConfig.rawCannonShellSpeed());
        // The supplier converts radians to degrees, so the 0..10 range and 0.1 step are in
        // degrees. Readers of this override get degrees.
        register("proj.turretSpread", "Снаряды+", "Разброс турели, градусов", 0, 10, 0.1, Kind.DOUBLE, () -> Math.toDegrees(ProjConfig.rawTurretSpreadRad()));
        register("proj.cannonSpread", "Снаряды+", "Разброс пушки, градусов", 0, 10, 0.1, Kind.DOUBLE, () -> Math.toDegrees(ProjConfig.rawCannonSpreadRad()));
        register("proj.narSpread", "Снаряды+", "Разброс НАР, градусов", 0, 10, 0.1, Kind.DOUBLE, () -> Math.toDegrees(ProjConfig.rawNarSpreadRad()));

        // ===== Броня (общая) =====
        register("armor.explosion", "Броня (общая)", "Снижение урона от взрывов бронёй (доля на комплект)", 0, 1, 0.05, Kind.DOUBLE, ArmorConfig::rawExplosion);
        register("armor.projectile", "Броня (общая)", "Снижение урона от снарядов бронёй", 0, 1, 0.05, Kind.DOUBLE, ArmorConfig::rawProjectile);
        register("armor.fall", "Броня (общая)", "Снижение урона от падения бронёй", 0, 1, 0.05, Kind.DOUBLE, ArmorConfig::rawFall);
        register("armor.totalCap", "Броня (общая)", "Потолок суммарной защиты", 0.10, 0.95, 0.05, Kind.DOUBLE, ArmorConfig::rawTotalCap);

        // ===== Другое оружие =====
        register("cruise.cooldown", "Другое оружие", "Остывание шахты крылатых ракет, тики", 20, 72000, 20, Kind.INT, CruiseConfig::rawCooldown);

        // ===== Радар и ПВО =====
        register("radar.rangeMul", "Радар и ПВО", "Множитель дальности РЛС", 0.2, 2.0, 0.1, Kind.DOUBLE, () -> 1.0);
        register("radar.maxOps", "Радар и ПВО", "Операторов на одну РЛС", 1, 32, 1, Kind.INT, () -> 8.0);

        // ===== Артиллерия =====
        register("arty.enabled", "Артиллерия", "Артиллерия включена", 0, 1, 1, Kind.BOOL, () -> 1.0);
        // A maximum of 1.0 means an override can only shorten the range, never extend it.
        register("arty.rangeMul", "Артиллерия", "Множитель предела дальности (1250/1400/1700 — не выше)", 0.1, 1.0, 0.05, Kind.DOUBLE, () -> 1.0);
        register("arty.dmgMul", "Артиллерия", "Множитель урона снарядов", 0.1, 3.0, 0.1, Kind.DOUBLE, () -> 1.0);
        register("arty.reloadMul", "Артиллерия", "Множитель времени перезарядки", 0.25, 4.0, 0.25, Kind.DOUBLE, () -> 1.0);
        // Limited to 1..3 and rounded, so an override of 2.4 reads as 2.
        register("arty.maxGuns", "Артиллерия", "Гаубиц на страну", 1, 3, 1, Kind.INT, () -> 1.0);

        // ===== Другое оружие (крылатые ракеты, дроны) =====
        register("cruise.enabled", "Другое оружие", "Крылатые ракеты включены", 0, 1, 1, Kind.BOOL, () -> 1.0);
        // Defaults come from CruiseConfig at read time. Overrides outside 150..20000 are clamped.
        register("cruise.maxRange", "Другое оружие", "Дальность крылатой ракеты, блоков", 150, 20000, 50, Kind.INT, CruiseConfig::rawMaxRange);
        register("cruise.speed", "Другое оружие", "Скорость крылатой ракеты, блоков/тик", 0.5, 6, 0.1, Kind.DOUBLE, CruiseConfig::rawSpeed);
        register("cruise.maxSilos", "Другое оружие", "Шахт на страну", 1, 32, 1, Kind.INT, CruiseConfig::rawMaxSilos);
        register("drone.range", "Другое оружие", "Радиус полёта дрона, блоков", 50, 3000, 50, Kind.INT, CruiseConfig::rawDroneRange);
        register("drone.battery", "Другое оружие", "Заряд дрона, тики полёта", 200, 24000, 200, Kind.INT, CruiseConfig::rawDroneBattery);
        register("drone.enabled", "Другое оружие", "Дроны-разведчики включены", 0, 1, 1, Kind.BOOL, () -> 1.0);

        // ===== Tessellate =====
        // По одному флагу на каждую группу из {@link TessellateCompat#GROUPS}, по умолчанию включён.
        for (TessellateCompat.Group g : TessellateCompat.GROUPS) {
            // The key is "tess.mt." plus the group id. A repeated id registers only once because
            // of putIfAbsent.
            register("tess.mt." + g.id(), "Tessellate", g.title(), 0, 1, 1, Kind.BOOL, () -> 1.0);
        }

        // ===== Античит (автоблокировка по умолчанию выключена) =====
        register("ac.autoLock", "Античит", "Автоблокировка нарушителей", 0, 1, 1, Kind.BOOL, () -> 0.0);
        // Limited to 2..50, so an override of 1 still requires two violations.
        register("ac.autoN", "Античит", "Нарушений за 5 мин до блокировки", 2, 50, 1, Kind.INT, () -> 6.0);
        register("ac.lockMin", "Античит", "Длительность блокировки, мин", 1, 240, 1, Kind.INT, () -> 10.0);
        // Kind.DOUBLE keeps three decimals, so 1.2345 reads as 1.235, limited to 0.5..4.
        register("ac.rateMul", "Античит", "Множитель лимита пакетов", 0.5, 4, 0.25, Kind.DOUBLE, () -> 1.0);
        register("ac.notify", "Античит", "Уведомлять операторов о нарушениях", 0, 1, 1, Kind.BOOL, () -> 1.0);
    }
}
