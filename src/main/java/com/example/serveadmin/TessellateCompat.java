/*
 * Marks selected entity and block-entity types of the serve* mods for main-thread ticking in the
 * mod loaded under id tessellate, and exposes that mod's own config values as admin-panel
 * settings, all through reflection so nothing links against it at compile time. init queues apply
 * onto common setup; apply walks the built-in registries once per enabled group and stores a
 * summary string that appendStatus later prints. The settings side reads each config value object
 * named by an Item, formats it into pipe-separated S-lines, and writes changes back through that
 * object's set and save methods. Every reflective path catches failures and falls back to a
 * skipped line, NaN or false.
 */
package com.example.serveadmin;

import com.example.servearms.ArmsMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Мост к <b>Tessellate</b> — многопоточный мод, включающий
 * параллельное тиканье сущностей/чанков.
 *
 * <p>Мы помечаем нужные группы наших сущностей и блок-сущностей через публичный API
 * ({@code TessellateApi.registerMainThreadEntity} / {@code registerMainThreadBlockEntity}),
 * чтобы Tessellate держал их в основном потоке.
 *
 * <p>Всё через рефлексию (без compile-зависимости). Четыре группы,
 * каждая отдельным тумблером. Здесь же — настройки самого Tessellate и читаемый отчёт.
 */
public final class TessellateCompat {

    /**
     * Fully qualified names resolved with Class.forName: the registration API, the config holder
     * whose static fields are config value objects, and the class whose public static fields
     * appendStatus reads as live values.
     */
    private static final String API  = "org.texboobcat.tessellate.api.TessellateApi";
    private static final String CFG  = "org.texboobcat.tessellate.neoforge.TessellateNeoForgeConfig";
    private static final String LIVE = "org.texboobcat.tessellate.Config";

    private TessellateCompat() {}

    /** Группа: id = ключ тумблера, title = подпись в GUI/отчёте, ents/bes = что
     *  регистрируем в основной поток (null → эта группа такие типы не трогает). */
    public record Group(String id, String title, Pattern ents, Pattern bes) {}

    /** Четыре группы; каждая включается своим тумблером {@code tess.mt.<id>}. */
    public static final List<Group> GROUPS = List.of(
        new Group("radar", "Главный поток: РЛС, пункты ПВО, турели",
            Pattern.compile("serveradar:aa_turret"),
            Pattern.compile("serveradar:(radar_screen|radar_station|aa_post)")),
        new Group("proj", "Главный поток: снаряды, ракеты, бомбы",
            Pattern.compile("(servearms|serveradar|serveair|serveflight):(rocket|missile|flare|atgm|arm|bomb|artillery_shell|cruise_missile|ballistic_missile|bullet|tiny_tnt)"),
            null),
        new Group("air", "Главный поток: самолёты, техника, дроны",
            Pattern.compile("(serveair:(aircraft|scout)|servearms:recon_drone|serveflight:(gyrodyne|biplane|airship|cargo_airship|warship|quadrocopter|bamboo_hopper))"),
            null),
        new Group("launch", "Главный поток: пусковые, гаубицы, лазер, спутник",
            null,
            Pattern.compile("servearms:(artillery_howitzer|cruise_silo|early_warning_sat|laser_abm|ballistic_launcher)"))
    );

    /**
     * Applied in addition to each group pattern, so a type registers only when its id is in one of
     * these five namespaces and also fully matches the group; e.g. serveair:aircraft passes both
     * and lands in the air group.
     */
    private static final Pattern OURS = Pattern.compile("^(servearms|serveair|serveradar|serveflight|servearmor):.*");

    /** Итог применения для отчёта. */
    private static volatile String applied = "ещё не применялось";
    /**
     * Count successful reflective registrations, summed over all enabled groups and shown in
     * applied.
     */
    private static int regEnt = 0, regBe = 0;

    /**
     * Checked first by the entry points, because every reflective class lookup below assumes the
     * mod is present.
     */
    public static boolean loaded() {
        return ModList.get().isLoaded("tessellate");
    }

    public static String version() {
        // Falls back to ? when no container with that id exists.
        return ModList.get().getModContainerById("tessellate")
            .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
    }

    /** Регистрация — на FMLCommonSetupEvent, через enqueueWork. */
    public static void init(IEventBus modBus) {
        // enqueueWork defers apply to the common-setup work queue, which runs after registration,
        // so the registry walk sees every entity and block-entity type.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(TessellateCompat::apply));
    }

    /** Reflection: для каждой включённой группы регистрируем её типы в main-thread. */
    private static void apply() {
        // Leaves the counters at zero and stores a readable reason for the report.
        if (!loaded()) { applied = "Tessellate не установлен"; return; }
        try {
            Class<?> api = Class.forName(API);
            // Both methods are looked up before the loop, so a missing API method sends the whole
            // pass to the catch and no group is registered.
            Method me = api.getMethod("registerMainThreadEntity", EntityType.class);
            Method mb = api.getMethod("registerMainThreadBlockEntity", BlockEntityType.class);
            StringBuilder on = new StringBuilder();
            for (Group g : GROUPS) {
                // Тумблер группы (admin_settings → tess.mt.<id>); по умолчанию включён.
                if (!AdminSettings.flag("tess.mt." + g.id(), true)) continue;
                // Collects the ids of enabled groups for the summary; trim removes the trailing
                // space at the end.
                on.append(g.id()).append(' ');
                // A null pattern means the group has no entity types; the registry is walked once
                // per group that has a pattern, and matches() requires the whole id to fit.
                if (g.ents() != null) for (var en : BuiltInRegistries.ENTITY_TYPE.entrySet()) {
                    String id = en.getKey().location().toString();
                    // Static API method, so the receiver is null; each matching type is passed as
                    // its registry value.
                    if (OURS.matcher(id).matches() && g.ents().matcher(id).matches()) { me.invoke(null, en.getValue()); regEnt++; }
                }
                if (g.bes() != null) for (var en : BuiltInRegistries.BLOCK_ENTITY_TYPE.entrySet()) {
                    String id = en.getKey().location().toString();
                    if (OURS.matcher(id).matches() && g.bes().matcher(id).matches()) { mb.invoke(null, en.getValue()); regBe++; }
                }
            }
            // With all four toggles on, the list part reads [radar proj air launch], followed by
            // the two counters.
            applied = "группы [" + on.toString().trim() + "]: сущностей " + regEnt + ", блок-сущностей " + regBe;
            ArmsMod.LOGGER.info("[TRI-NATION] Tessellate {} найден, в главный поток: {}", version(), applied);
        } catch (Throwable t) {
            applied = "ошибка: " + t.getClass().getSimpleName();
            ArmsMod.LOGGER.warn("[TRI-NATION] не удалось зарегистрировать типы в Tessellate: {}", t.toString());
        }
    }

    // ── настройки самого Tessellate (через рефлексию на его конфиге) ─────
    // min/max для ползунков заданы вручную.
    public record Item(String key, String field, char kind, double min, double max, double step, String title) {}

    /**
     * Each entry ties a settings key to a static field name of the config holder; kind b, i or d
     * selects how set converts the slider value, and booleans use range 0..1 with step 1.
     */
    public static final List<Item> ITEMS = List.of(
        new Item("regions.enabled",              "REGIONS_ENABLED",                'b', 0, 1, 1, "Регионы включены"),
        new Item("regions.parallelTicking",      "PARALLEL_TICKING",               'b', 0, 1, 1, "Параллельный тик регионов"),
        new Item("regions.workerThreads",        "WORKER_THREADS",                 'i', 0, 32, 1, "Рабочих потоков (0 = ядра − 2)"),
        new Item("regions.adaptiveThrottling",   "ADAPTIVE_THROTTLING",            'b', 0, 1, 1, "Замедлять перегруженный регион"),
        new Item("regions.targetTickMillis",     "TARGET_TICK_MILLIS",             'd', 5, 50, 1, "Целевое время тика, мс"),
        new Item("regions.scopedEntityTicking",  "SCOPED_ENTITY_TICKING",          'b', 0, 1, 1, "Тик сущностей по регионам"),
        new Item("regions.scopedBlockEntityTicking", "SCOPED_BLOCK_ENTITY_TICKING",'b', 0, 1, 1, "Тик блок-сущностей по регионам"),
        new Item("regions.scopedScheduledTicks", "SCOPED_SCHEDULED_TICKS",         'b', 0, 1, 1, "Отложенные тики по регионам"),
        new Item("regions.scopedBlockEvents",    "SCOPED_BLOCK_EVENTS",            'b', 0, 1, 1, "События блоков по регионам"),
        new Item("regions.shardEntityStorage",   "SHARD_ENTITY_STORAGE",           'b', 0, 1, 1, "Шардирование хранилища сущностей"),
        new Item("regions.directWorkerChunkReads","DIRECT_WORKER_CHUNK_READS",     'b', 0, 1, 1, "Прямое чтение загруженных чанков"),
        new Item("regions.parallelNaturalSpawning","PARALLEL_NATURAL_SPAWNING",    'b', 0, 1, 1, "Параллельный естественный спавн"),
        new Item("regions.asyncRegionLoops",     "ASYNC_REGION_LOOPS",             'b', 0, 1, 1, "Регионы живут дольше одного тика"),
        new Item("compatibility.serializeEntityTicks","SERIALIZE_ENTITY_TICKS",    'b', 0, 1, 1, "Не перекрывать тики сущностей"),
        new Item("regions.assertShardOwnership", "ASSERT_SHARD_OWNERSHIP",         'b', 0, 1, 1, "Проверять владение шардом (отладка)"),
        new Item("guard.strict",                 "STRICT_GUARD",                   'b', 0, 1, 1, "Строгая защита владения"),
        new Item("guard.logRegionChanges",       "LOG_REGION_CHANGES",             'b', 0, 1, 1, "Лог создания/слияния регионов (шумно)")
    );

    /**
     * Full setting ids are ID_PREFIX plus Item.key, e.g. tess.cfg.regions.enabled; ID_REPORT is
     * the one extra setting handled outside ITEMS.
     */
    public static final String ID_PREFIX = "tess.cfg.";
    public static final String ID_REPORT = "tess.report";

    private static Object cv(String field) throws ReflectiveOperationException {
        // Looks the field up by name on every call and reads it with a null receiver;
        // setAccessible allows non-public fields.
        Field f = Class.forName(CFG).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object get(Object cv) throws ReflectiveOperationException {
        // Calls the no-argument get on whatever runtime class the value object has.
        return cv.getClass().getMethod("get").invoke(cv);
    }

    private static Object dflt(Object cv, Object fallback) {
        // Returns the caller's fallback when getDefault is missing or throws, so callers pass the
        // current value and the line then shows no override.
        try { return cv.getClass().getMethod("getDefault").invoke(cv); }
        catch (ReflectiveOperationException | RuntimeException e) { return fallback; }
    }

    /**
     * Booleans map to 1 or 0 and anything else must be a Number, otherwise a ClassCastException
     * reaches the caller's catch; e.g. true gives 1.0, integer 8 gives 8.0.
     */
    private static double num(Object o) { return o instanceof Boolean b ? (b ? 1 : 0) : ((Number) o).doubleValue(); }

    /** Item по полному id ({@code tess.cfg.regions.enabled}); null — не наш. */
    public static Item item(String id) {
        // Linear scan over ITEMS; ids without the prefix, or with an unknown key, return null,
        // which set and reset treat as a refusal.
        if (!id.startsWith(ID_PREFIX)) return null;
        for (Item i : ITEMS) if (id.equals(ID_PREFIX + i.key())) return i;
        return null;
    }

    /** Все настройки Tessellate — в `S|id|cat|name|min|max|step|value|default|type|override`. */
    static void appendSettings(StringBuilder b) {
        // Nothing is emitted when the mod is absent, so the tab gets no setting lines.
        if (!loaded()) return;
        for (Item i : ITEMS) {
            // Each item is read on its own; a missing field or a non-numeric value drops just that
            // line.
            try {
                Object c = cv(i.field());
                double v = num(get(c));
                double d = num(dflt(c, get(c)));
                line(b, ID_PREFIX + i.key(), i, i.title(), v, d);
            } catch (Throwable ignored) {}
        }
        try { // endpoint отчётов — как переключатель: пустой адрес = выкл
            Object c = cv("REPORT_ENDPOINT");
            String cur = String.valueOf(get(c));
            String def = String.valueOf(dflt(c, cur));
            // The endpoint is a string shown as a switch: a blank current or default value becomes
            // 0, any non-blank address 1.
            double v = cur.isBlank() ? 0 : 1, d = def.isBlank() ? 0 : 1;
            // A throwaway Item only supplies range 0..1, step 1 and kind b; line never reads its
            // key or field.
            line(b, ID_REPORT, new Item(ID_REPORT, "", 'b', 0, 1, 1, ""),
                "Отправлять отчёты совместимости во внешний сервис (выкл = пустой адрес)", v, d);
        } catch (Throwable ignored) {}
    }

    private static void line(StringBuilder b, String id, Item i, String title, double v, double d) {
        // Writes S|id|Tessellate|title|min|max|step|value|default|kind|override, where override is
        // 1 whenever value and default differ; e.g. workerThreads at 0 with default 0 ends in
        // |0.0|32.0|1.0|0.0|0.0|i|0.
        b.append("S|").append(id).append("|Tessellate|").append(title).append('|')
         .append(i.min()).append('|').append(i.max()).append('|').append(i.step()).append('|')
         .append(v).append('|').append(d).append('|').append(i.kind()).append('|').append(v != d ? 1 : 0).append('\n');
    }

    /** Секция-сводка в описании вкладки (T-строки): статус загрузки, applied и живые
     *  значения самого Tessellate. */
    static void appendStatus(StringBuilder b) {
        if (!loaded()) {
            b.append("T|Tessellate на сервере не найден. Настройки группы «Главный поток» подействуют, "
                + "когда он будет установлен.\n");
            return;
        }
        // applied reflects only what apply recorded at setup, not the current toggle values.
        b.append("T|Tessellate ").append(version()).append(" · наши типы: ").append(applied).append('\n');
        try {
            // Reads public static fields of the live class directly; a missing field or a type
            // mismatch replaces the whole line with the fallback message.
            Class<?> c = Class.forName(LIVE);
            b.append("T|Сейчас в Tessellate: регионы ").append(onOff(c.getField("regionsEnabled").getBoolean(null)))
             .append(", параллельно ").append(onOff(c.getField("parallelTicking").getBoolean(null)))
             .append(", потоков ").append(c.getField("workerThreads").getInt(null)).append('\n');
        } catch (Throwable t) {
            b.append("T|Живые значения Tessellate прочитать не удалось.\n");
        }
        b.append("T|Группы «Главный поток» — после рестарта сервера. Конфиг Tessellate пишется в "
            + "config/tessellate-common.toml; подхват без рестарта не проверен.\n");
    }

    private static String onOff(boolean v) { return v ? "вкл" : "выкл"; }

    /** Записать настройку (значение → save()). @return факт (nan = отказ). */
    static double set(String id, double v) {
        try {
            // Values at or above 0.5 restore the config default address, or an address built into
            // the code when that default is blank; lower values store an empty string. Returns 1
            // or 0 for the requested state.
            if (ID_REPORT.equals(id)) {
                Object c = cv("REPORT_ENDPOINT");
                Object def = dflt(c, "");
                String want = v >= 0.5 ? (String.valueOf(def).isBlank()
                    ? "https://tessellate-reports.example/functions/v1/tessellate-report" : String.valueOf(def)) : "";
                put(c, want); return v >= 0.5 ? 1 : 0;
            }
            Item i = item(id);
            if (i == null) return Double.NaN;
            // Clamps into the item's range before converting: for workerThreads 40.7 becomes 32,
            // for targetTickMillis 3 becomes 5.
            double x = Math.max(i.min(), Math.min(i.max(), v));
            Object c = cv(i.field());
            // Boolean for b (0.5 and above is true), rounded int for i, and for d two decimals,
            // e.g. 12.346 → Math.round(1234.6) = 1235 → 12.35.
            Object val = i.kind() == 'b' ? (x >= 0.5) : i.kind() == 'i' ? (Object) (int) Math.round(x) : (Object) (Math.round(x * 100) / 100.0);
            put(c, val);
            // Returns the value actually stored, as num sees it, so the caller can show a clamped
            // or rounded result.
            return num(val);
        } catch (Throwable t) {
            ArmsMod.LOGGER.warn("[TRI-NATION] Tessellate: не удалось записать {}: {}", id, t.toString());
            // NaN signals failure to the caller; unknown ids also return NaN, but without logging.
            return Double.NaN;
        }
    }

    private static void put(Object c, Object val) throws ReflectiveOperationException {
        // set is looked up with an Object parameter, and save follows every single set.
        c.getClass().getMethod("set", Object.class).invoke(c, val);
        c.getClass().getMethod("save").invoke(c);
    }

    /** Сброс к дефолту. */
    static boolean reset(String id) {
        try {
            // The endpoint resets to its getDefault value, or to an empty string when that cannot
            // be read.
            if (ID_REPORT.equals(id)) { Object c = cv("REPORT_ENDPOINT"); put(c, dflt(c, "")); return true; }
            Item i = item(id);
            if (i == null) return false;
            Object c = cv(i.field());
            // When getDefault is unavailable the current value is written back, and that still
            // counts as a successful reset.
            put(c, dflt(c, get(c)));
            return true;
        } catch (Throwable t) { return false; }
    }

    /** «Сбросить все» по вкладке Tessellate → число сброшенных. */
    static int resetAll() {
        int n = 0;
        // Counts only resets that returned true, so when every item and the endpoint reset cleanly
        // the result is 17 + 1 = 18.
        if (!loaded()) return 0;
        for (Item i : ITEMS) if (reset(ID_PREFIX + i.key())) n++;
        if (reset(ID_REPORT)) n++;
        return n;
    }

    public static List<String> groupIds() {
        // Builds a new mutable list in GROUPS order; each id is the suffix of a tess.mt.<id>
        // toggle key.
        List<String> l = new ArrayList<>();
        for (Group g : GROUPS) l.add(g.id());
        return l;
    }
}
