/*
 * Declares the client-side settings for the mod in three sections: how a weapon sits when held at
 * the hip, hand and arm placement, and the mod's own sounds. A static initializer builds one
 * ModConfigSpec and keeps a handle to each value in a static field. Small accessor methods read
 * those handles. Each accessor first checks SPEC.isLoaded() and returns a built-in fallback until
 * the file values are available, so rendering and sound code can call them at any time.
 */
package com.example.servearms;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Клиентский конфиг: вид оружия от бедра, руки, эффекты и собственные звуки мода.
 */
final class ArmsClientConfig {
    /**
     * Assigned last in the static block, after every define. Every accessor below checks its
     * isLoaded() before calling get().
     */
    static final ModConfigSpec SPEC;

    static final ModConfigSpec.EnumValue<HandStyle> HANDS;

    /**
     * Offsets are limited to -1..1 blocks. Scale is limited to 0.5..1.6 with a default of 1.0.
     */
    static final ModConfigSpec.DoubleValue GUN_X, GUN_Y, GUN_Z, GUN_SCALE;

    static final ModConfigSpec.DoubleValue ARM_SCALE;
    static final ModConfigSpec.DoubleValue RX, RY, RZ;   // правая кисть
    static final ModConfigSpec.DoubleValue LX, LY, LZ;   // левая кисть
    // Направление предплечья к плечу, правая и левая рука.
    static final ModConfigSpec.DoubleValue RDX, RDY, RDZ;
    /**
     * Defaults differ only in Z: the right arm points +0.35 and the left -0.4, which mirrors the
     * arms sideways. X and Y are the same for both.
     */
    static final ModConfigSpec.DoubleValue LDX, LDY, LDZ;
    // Поворот рук вокруг своей оси, градусы.
    static final ModConfigSpec.DoubleValue ROLL_R, ROLL_L;
    static final ModConfigSpec.BooleanValue CASINGS;
    static final ModConfigSpec.BooleanValue WALL_LOWER;
    // Мягкая круглая маска по краям экрана при прицеливании через оптику; по умолчанию выключена.
    static final ModConfigSpec.BooleanValue SCOPE_MASK;

    // --- собственные клиентские звуки мода ---
    static final ModConfigSpec.DoubleValue SND_MASTER;     // общая громкость наших звуков, 0..1.5
    static final ModConfigSpec.BooleanValue PROJ_LOOPS;    // зацикленный звук двигателя летящих ракет и бомб
    static final ModConfigSpec.BooleanValue FLYBY;          // звук пролёта ракеты мимо игрока
    static final ModConfigSpec.DoubleValue SND_LOOP_RANGE;  // радиус слышимости полёта, множитель

    static {
        // Each push/pop pair puts the following keys in a section, so handStyle is stored as
        // view.handStyle. Leaving out a pop would nest the next section inside the previous one
        // and change every key path after it.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("view");
        HANDS = b
                .comment("Руки: ARMS — настоящие руки игрока, BLOCKS — блочные перчатки, "
                        + "NONE — без рук")
                .defineEnum("handStyle", HandStyle.ARMS);
        GUN_X = b.comment("Смещение оружия вправо (блоки), только от бедра")
                .defineInRange("gunX", 0.0, -1.0, 1.0);
        GUN_Y = b.comment("Смещение оружия вверх (блоки)")
                .defineInRange("gunY", 0.0, -1.0, 1.0);
        GUN_Z = b.comment("Смещение оружия вперёд (блоки, минус — вперёд)")
                .defineInRange("gunZ", 0.0, -1.0, 1.0);
        GUN_SCALE = b.comment("Множитель размера оружия от бедра")
                .defineInRange("gunScale", 1.0, 0.5, 1.6);
        CASINGS = b.comment("Вылетающие гильзы")
                .define("casings", true);
        WALL_LOWER = b.comment("Отводить оружие у стены")
                .define("wallLower", true);
        SCOPE_MASK = b.comment("Затемнять края экрана при прицеливании через оптику/ПЗРК "
                + "(мягкая круглая маска). По умолчанию ВЫКЛ: без эффекта «противогаза»")
                .define("scopeMask", false);
        b.pop();

        b.push("arms");
        ARM_SCALE = b.comment("Множитель толщины рук")
                .defineInRange("armScale", 0.6, 0.3, 1.6);
        RX = b.comment("Правая кисть: смещение по оси ствола, пикселей")
                .defineInRange("rightX", 0.0, -16.0, 16.0);
        RY = b.comment("Правая кисть: смещение вверх, пикселей")
                .defineInRange("rightY", 0.0, -16.0, 16.0);
        RZ = b.comment("Правая кисть: смещение вправо, пикселей")
                .defineInRange("rightZ", 0.0, -16.0, 16.0);
        LX = b.comment("Левая кисть: по оси ствола")
                .defineInRange("leftX", 0.0, -16.0, 16.0);
        LY = b.comment("Левая кисть: вверх")
                .defineInRange("leftY", 0.0, -16.0, 16.0);
        LZ = b.comment("Левая кисть: вправо")
                .defineInRange("leftZ", 0.0, -16.0, 16.0);
        RDX = b.comment("Направление правого предплечья к плечу (x — к себе по стволу назад)")
                .defineInRange("rightDirX", -0.8, -1.0, 1.0);
        // The builder attaches a comment only to the next define. Because of that, the rightDirX
        // description is the only one, and these five keys have no comment in the file.
        RDY = b.defineInRange("rightDirY", -0.5, -1.0, 1.0);
        RDZ = b.defineInRange("rightDirZ", 0.35, -1.0, 1.0);
        LDX = b.defineInRange("leftDirX", -0.8, -1.0, 1.0);
        LDY = b.defineInRange("leftDirY", -0.5, -1.0, 1.0);
        LDZ = b.defineInRange("leftDirZ", -0.4, -1.0, 1.0);
        ROLL_R = b.comment("Поворот правой руки вокруг своей оси, градусов")
                .defineInRange("rightRoll", 0.0, -180.0, 180.0);
        ROLL_L = b.defineInRange("leftRoll", 0.0, -180.0, 180.0);
        b.pop();

        b.push("sound");
        SND_MASTER = b.comment("Общая громкость собственных клиентских звуков мода (петли полёта ракет, пролёты). "
                        + "Звуки, присланные сервером (выстрелы, пуски, взрывы), регулируются ползунками громкости игры по категориям")
                .defineInRange("soundVolume", 1.0, 0.0, 1.5);
        PROJ_LOOPS = b.comment("Звук двигателя летящих ракет, бомб и баллистических ракет (петля, "
                        + "следует за ракетой и гаснет вместе с ней)")
                .define("projectileLoops", true);
        FLYBY = b.comment("Звук пролёта ракеты мимо вас")
                .define("flyby", true);
        SND_LOOP_RANGE = b.comment("Множитель расстояния, на котором включаются петли полёта ракет")
                .defineInRange("loopRange", 1.0, 0.5, 2.0);
        b.pop();

        // Built only after all three sections are popped, so every value defined above belongs to
        // this spec.
        SPEC = b.build();
    }

    private ArmsClientConfig() {
    }

    enum HandStyle { ARMS, BLOCKS, NONE }

    /**
     * Generic reader for double settings that have no dedicated accessor. The caller passes the
     * fallback. For example, d(GUN_SCALE, 1.0) returns 1.0 before loading, and the stored value,
     * limited to 0.5..1.6, after.
     */
    static double d(ModConfigSpec.DoubleValue v, double def) {
        return SPEC.isLoaded() ? v.get() : def;
    }

    static boolean casings() {
        // The || short-circuits, so CASINGS.get() is never reached before loading and the setting
        // reads as true. Loops, flyby and wallLower below follow the same pattern.
        return !SPEC.isLoaded() || CASINGS.get();
    }

    /** Общая громкость наших клиентских звуков (без конфига — полная). */
    static float soundVolume() {
        // The stored double is limited to 0..1.5 and converted to float for the sound code. Before
        // loading, volume is full (1f).
        return SPEC.isLoaded() ? SND_MASTER.get().floatValue() : 1f;
    }

    static boolean projectileLoops() {
        return !SPEC.isLoaded() || PROJ_LOOPS.get();
    }

    static boolean flyby() {
        return !SPEC.isLoaded() || FLYBY.get();
    }

    static double loopRange() {
        // The multiplier is limited to 0.5..2.0 and falls back to 1.0, which leaves the loop
        // distance unchanged.
        return SPEC.isLoaded() ? SND_LOOP_RANGE.get() : 1.0;
    }

    // Без загруженного конфига маска выключена, как и по умолчанию.
    static boolean scopeMask() {
        // Uses && instead of ||, so it is false until loaded. This is the opposite fallback to the
        // other boolean accessors.
        return SPEC.isLoaded() && SCOPE_MASK.get();
    }

    static boolean wallLower() {
        return !SPEC.isLoaded() || WALL_LOWER.get();
    }

    static HandStyle hands() {
        // The fallback ARMS matches the default given to defineEnum.
        return SPEC.isLoaded() ? HANDS.get() : HandStyle.ARMS;
    }
}
