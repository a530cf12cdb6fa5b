/*
 * Turns a projectile snapshot into a single versioned, pipe-separated string and back, with
 * validation on the way in. It also holds the pure ordered decision on whether a reloaded
 * projectile resumes. PhysProjectile writes the string into NBT on save, and on the first tick
 * after a load it decodes the string and passes its counters and limits to decide.
 */
package com.example.servearms.proj;

import java.util.Locale;

/**
 * Сохранение снаряда через выгрузку чанков: строковый кодек снимка и
 * чистое решение {@link #decide}, продолжать ли полёт после загрузки.
 * Minecraft-типов здесь нет.
 */
public final class ProjPersist {

    /** Версия формата снимка. */
    public static final String VERSION = "P1";

    private ProjPersist() {}

    /** Исход решения о продолжении. */
    public enum Verdict {
        /** Полёт продолжается. */
        RESUME,
        /** Сохранение снарядов выключено ({@link ProjConfig#persist()}). */
        DISABLED,
        /** Снаряд с тем же постоянным id уже жив. */
        DUPLICATE,
        /** Снимок сохранён позже текущего игрового времени. */
        FUTURE,
        /** Снимок старше допустимого возраста ({@link ProjConfig#persistMaxAge}). */
        EXPIRED,
        /** Превышен лимит снарядов или продолженных снарядов. */
        OVER_LIMIT;

        /**
         * Only RESUME continues the flight. Every other verdict means removal without a blast.
         */
        public boolean resume() { return this == RESUME; }
    }

    /** Снимок состояния снаряда. */
    public static final class Snap {
        public int life;
        // код {@link FlightPhase}
        public int phase;
        // игровое время сохранения
        public long savedTick;
        /**
         * Counters that subclasses fill through saveExtra and read back through loadExtra.
         */
        public int noGuide;
        public boolean hadGuide;
        // UUID носителя; "" = без носителя
        public String craft = "";
        // "" = без захвата
        public String lock = "";
        // есть ли цель в tx/ty/tz
        public boolean hasTarget;
        public double tx;
        public double ty;
        public double tz;

        @Override
        public boolean equals(Object o) {
            // Compares every field. Doubles are compared with ==, so NaN never equals itself, but
            // decode rejects NaN anyway.
            return o instanceof Snap s && life == s.life && phase == s.phase
                    && savedTick == s.savedTick && noGuide == s.noGuide
                    && hadGuide == s.hadGuide && craft.equals(s.craft)
                    && lock.equals(s.lock) && hasTarget == s.hasTarget
                    && tx == s.tx && ty == s.ty && tz == s.tz;
        }

        @Override
        public int hashCode() { return Long.hashCode(savedTick) * 31 + life; }
    }

    /** Кодек: версия и 11 полей через {@code |}. */
    public static String encode(Snap s) {
        // Always produces 12 parts: the version followed by 11 fields.
        return String.join("|", VERSION,
                Integer.toString(s.life), Integer.toString(s.phase), Long.toString(s.savedTick),
                Integer.toString(s.noGuide), s.hadGuide ? "1" : "0", clean(s.craft),
                clean(s.lock), s.hasTarget ? "1" : "0",
                Double.toString(s.tx), Double.toString(s.ty), Double.toString(s.tz));
    }

    // разделитель в строковых полях заменяется
    private static String clean(String s) { return s == null ? "" : s.replace('|', '_'); }

    /** Разбор снимка; null - строки нет, другая версия или данные
     *  повреждены. */
    public static Snap decode(String raw) {
        if (raw == null) return null;
        // The limit of -1 keeps empty fields, including trailing ones, so the length check stays
        // exact.
        String[] a = raw.split("\\|", -1);
        // A different field count or version tag rejects the whole snapshot.
        if (a.length != 12 || !VERSION.equals(a[0])) return null;
        try {
            Snap s = new Snap();
            s.life = Integer.parseInt(a[1]);
            s.phase = Integer.parseInt(a[2]);
            s.savedTick = Long.parseLong(a[3]);
            s.noGuide = Integer.parseInt(a[4]);
            s.hadGuide = bool(a[5]);
            s.craft = a[6];
            s.lock = a[7];
            s.hasTarget = bool(a[8]);
            s.tx = Double.parseDouble(a[9]);
            s.ty = Double.parseDouble(a[10]);
            s.tz = Double.parseDouble(a[11]);
            // отрицательные счётчики и NaN/бесконечности - повреждённый снимок
            if (s.life < 0 || s.noGuide < 0 || s.phase < 0 || s.savedTick < 0
                    || !finite(s.tx) || !finite(s.ty) || !finite(s.tz)) return null;
            return s;
        } catch (NumberFormatException bit) {
            return null;
        }
    }

    private static boolean bool(String x) {
        if (x.equals("1")) return true;
        if (x.equals("0")) return false;
        // Throws instead of defaulting, so a value other than 0 or 1 ends in the same catch and
        // returns null.
        throw new NumberFormatException("bool");
    }

    private static boolean finite(double d) { return !Double.isNaN(d) && !Double.isInfinite(d); }

    /** Решение о продолжении полёта после загрузки. Проверки по порядку:
     *  выключено, дубль, снимок из будущего, устарел, лимиты. */
    public static Verdict decide(boolean enabled, boolean duplicate, long savedTick, long nowTick,
                                 int maxAge, boolean admitted, int resumed, int resumedMax) {
        if (!enabled) return Verdict.DISABLED;
        if (duplicate) return Verdict.DUPLICATE;
        if (savedTick > nowTick) return Verdict.FUTURE;
        // Negative maxAge is treated as 0. Example: saved at 1000, now 1300, maxAge 200 gives an
        // age of 300, which exceeds 200, so the verdict is EXPIRED.
        if (nowTick - savedTick > Math.max(0, maxAge)) return Verdict.EXPIRED;
        // A resumedMax of 0 or less makes any count reach the cap, so no projectile resumes.
        if (!admitted || resumed >= Math.max(0, resumedMax)) return Verdict.OVER_LIMIT;
        return Verdict.RESUME;
    }

    /** Имя исхода для лога. */
    public static String label(Verdict v) { return v.name().toLowerCase(Locale.ROOT); }
}
