/*
 * Builds one shared seat table from a bundled defaults resource plus an optional user file in the
 * config directory, and writes a template user file on first run. get() loads the table once under
 * double-checked locking, and every accessor goes through it, so the first call of any accessor
 * does the disk work. air() and turret() check enabled() and return AIR_DEFAULT or null when the
 * table is switched off. load() always refreshes the defaults reference copy, then reads or
 * creates the user file, and passes both strings to SeatTable.parse.
 */
package com.example.servearms.seat;

import com.example.servearms.ArmsMod;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Таблица мест и глаз — в редактируемом конфиге {@code config/servemil-seats.json}
 * (читается при запуске).
 *
 * <p>Если файла нет, он создаётся из шаблона с пустыми разделами {@code air} и {@code turret}.
 * Значения по умолчанию из ресурса сохраняются рядом как
 * {@code servemil-seats.defaults.json} — справочный образец всех ключей.
 *
 * <p>Таблица загружается лениво, при первом обращении к {@link #get()}.
 */
public final class SeatConfig {
    private SeatConfig() {
    }

    /**
     * Written only inside the synchronized block and never cleared, so file edits take effect only
     * after a restart.
     */
    private static volatile SeatTable table;

    /** Конфиг-таблица (лениво, с дисковым файлом и авто-создание шаблона). */
    public static SeatTable get() {
        // The volatile field is read once into a local for the fast path. It is checked again
        // under the lock so two threads arriving together do not both load.
        SeatTable t = table;
        if (t == null) {
            synchronized (SeatConfig.class) {
                t = table;
                if (t == null) {
                    table = t = load();
                }
            }
        }
        return t;
    }

    /** Включено ли переопределение таблицей. */
    public static boolean enabled() {
        return get().enabled;
    }

    /** Раскладка самолёта по id (или {@link SeatTable#AIR_DEFAULT}, если таблица выключена). */
    public static SeatTable.Air air(String craftId) {
        return enabled() ? get().air(craftId) : SeatTable.AIR_DEFAULT;
    }

    /** Позиция орудия по id или null, если таблица выключена. */
    public static SeatTable.Turret turret(String unitId) {
        return enabled() ? get().turret(unitId) : null;
    }

    private static SeatTable load() {
        String defaults;
        try (InputStream in = SeatConfig.class.getResourceAsStream("/data/servearms/seat_defaults.json")) {
            // A missing resource or a read failure yields "{}", so parse always receives a JSON
            // object string.
            defaults = in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            defaults = "{}";
        }
        // Stays null when the file is freshly created from the template or when any file step
        // throws, so a just-written template is not parsed until the next start.
        String user = null;
        try {
            Path dir = FMLPaths.CONFIGDIR.get();
            Path f = dir.resolve("servemil-seats.json");
            // Справочный образец всех ключей — не активный файл.
            try { Files.writeString(dir.resolve("servemil-seats.defaults.json"), defaults, StandardCharsets.UTF_8); } catch (Exception ignored) { }
            if (!Files.exists(f)) {
                Files.writeString(f, TEMPLATE, StandardCharsets.UTF_8);
            } else {
                user = Files.readString(f, StandardCharsets.UTF_8);
                // Файл, дословно совпадающий со старым шаблоном (с enabled: false), заменяется
                // актуальным шаблоном. Правленный пользователем файл не трогается.
                String legacy = TEMPLATE.replace("\"enabled\": true", "\"enabled\": false");
                // CRLF is folded to LF so a copy saved with Windows line endings still matches the
                // LF-only template.
                if (user.replace("\r\n", "\n").equals(legacy)) {
                    Files.writeString(f, TEMPLATE, StandardCharsets.UTF_8);
                    user = TEMPLATE;
                }
            }
        } catch (Exception ex) {
            // Ошибки ввода-вывода записываются в лог: таблица строится из того, что удалось прочитать.
            ArmsMod.LOGGER.warn("config/servemil-seats.json не прочитан, переопределения могут быть пропущены", ex);
        }
        // Parsing still runs after I/O errors, using whatever strings were obtained.
        SeatTable t = SeatTable.parse(defaults, user);
        if (t.error != null) {
            ArmsMod.LOGGER.warn("config/servemil-seats.json не разобран, используются значения по умолчанию: {}", t.error);
        }
        return t;
    }

    /** Шаблон файла переопределений. */
    private static final String TEMPLATE = "{\n"
            + "  \"_help\": \"Только изменения. Образец и все ключи: servemil-seats.defaults.json. "
            + "air.<id>.eye — глаза над точкой сиденья (блоки); air.<id>.seats[i].d — [вперёд, вверх, вправо] в блоках; "
            + "turret.<id>.eye — [x, y, z] глаз оператора в пикселях модели (frame hull — от корпуса, turret — от оси башни), "
            + "turret.<id>.d — добавка в блоках, turret.<id>.cut — радиус выреза у камеры (блоки). "
            + "Файл читается при запуске; у клиента и сервера он должен совпадать.\",\n"
            + "  \"enabled\": true,\n"
            + "  \"air\": {},\n"
            + "  \"turret\": {}\n"
            + "}\n";
}
