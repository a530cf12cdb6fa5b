/*
 * Declares the mod's common settings as one NeoForge ModConfigSpec built in a static initializer,
 * and exposes each value through a static getter. The settings cover weapon damage, rocket
 * behaviour, the crafting restriction, the new-player course and server sound limits. Until the
 * config file is loaded, a value's get() throws IllegalStateException. Every getter catches that
 * and returns the same default declared in the spec, so code that runs early still sees consistent
 * settings.
 */
package com.example.servearms;

import net.neoforged.neoforge.common.ModConfigSpec;

final class ArmsConfig {
    private ArmsConfig() {}
    /**
     * Assigned last in the initializer, after every value has been defined on the builder, so that
     * all values belong to the built spec.
     */
    static final ModConfigSpec SPEC;
    static final ModConfigSpec.DoubleValue DAMAGE_MULT;
    static final ModConfigSpec.BooleanValue PLAYER_DAMAGE;
    static final ModConfigSpec.BooleanValue TRACERS;
    static final ModConfigSpec.BooleanValue ROCKET_BLOCK_DAMAGE;
    static final ModConfigSpec.DoubleValue ROCKET_POWER;
    static final ModConfigSpec.DoubleValue ROCKET_SPEED;
    static final ModConfigSpec.BooleanValue COUNTRY_CRAFT;
    static final ModConfigSpec.BooleanValue INTRO_ENABLED;
    static final ModConfigSpec.IntValue INTRO_SECONDS;
    static final ModConfigSpec.IntValue INTRO_VERSION;
    static final ModConfigSpec.DoubleValue SOUND_RANGE;
    static final ModConfigSpec.IntValue SOUND_BUDGET;
    static final ModConfigSpec.BooleanValue INTRO_SKIP_VETERANS;

    static {
        // Each define call both names a key in the file and returns the live handle stored in a
        // field, so the assignments must come before the final build.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        DAMAGE_MULT = b.comment("Множитель урона всего оружия")
                .defineInRange("damageMultiplier", 1.0, 0.1, 10.0);
        PLAYER_DAMAGE = b.comment("Можно ли ранить игроков (false — только мобов)")
                .define("playerDamage", true);
        TRACERS = b.comment("Рисовать трассеры пуль (без глушителя)")
                .define("tracers", true);
        ROCKET_BLOCK_DAMAGE = b.comment("Ломает ли взрыв РПГ блоки")
                .define("rocketBlockDamage", false);
        ROCKET_POWER = b.comment("Сила взрыва РПГ (TNT = 4)")
                .defineInRange("rocketPower", 3.0, 0.5, 12.0);
        ROCKET_SPEED = b.comment("Скорость гранаты РПГ, блоков/тик")
                .defineInRange("rocketSpeed", 1.6, 0.3, 4.0);
        COUNTRY_CRAFT = b.comment("Оружие на верстаке можно создавать только своей страны "
                + "(нужен ServerEconomy)").define("countryCraft", true);
        INTRO_ENABLED = b.comment("Вводный курс (3 этапа) для новых игроков: пока он не пройден "
                + "и не подтверждён, игрок не появляется в мире").define("introEnabled", true);
        INTRO_SECONDS = b.comment("Минимум секунд на каждом этапе вводного курса (проверяется сервером)")
                .defineInRange("introStageSeconds", 10, 0, 300);
        INTRO_VERSION = b.comment("Версия курса. Увеличьте (например, после смены правил) — "
                + "все игроки пройдут курс заново при следующем входе")
                .defineInRange("introVersion", 1, 1, 100000);
        INTRO_SKIP_VETERANS = b.comment("Игроки, бывавшие на сервере до появления курса "
                + "(получали книгу-справочник или наиграли больше минуты), курс не проходят")
                .define("introSkipVeterans", true);
        // Keys defined between push and pop go into a nested "sound" section, appearing in the
        // file as sound.soundRange and sound.soundBudgetPerTick; the pop must come before build.
        b.push("sound");
        SOUND_RANGE = b.comment("Множитель дальности слышимости громких серверных звуков "
                + "(выстрелы, пуски, взрывы, сирены). 1.0 — штатно; 0.5 — вдвое ближе. Звуки тише "
                + "штатных 16 блоков не сужаются (их регулируют ползунки громкости игры)")
                .defineInRange("soundRange", 1.0, 0.25, 4.0);
        SOUND_BUDGET = b.comment("Сколько одноимённых НЕважных звуков (выстрелы, очереди) сервер "
                + "отправляет за тик; сверх — не отправляются. Защищает пул звуковых каналов "
                + "клиента от переполнения (пуски, взрывы и сирены не режутся)")
                .defineInRange("soundBudgetPerTick", 12, 1, 200);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Each getter's fallback repeats the default of its matching define call, so a default must be
     * changed in both places or early callers will see a different value than a freshly generated
     * file holds.
     */
    static double dmg() { try { return DAMAGE_MULT.get(); } catch (IllegalStateException e) { return 1.0; } }
    static boolean players() { try { return PLAYER_DAMAGE.get(); } catch (IllegalStateException e) { return true; } }
    static boolean tracers() { try { return TRACERS.get(); } catch (IllegalStateException e) { return true; } }
    static boolean rocketBlocks() { try { return ROCKET_BLOCK_DAMAGE.get(); } catch (IllegalStateException e) { return false; } }
    /**
     * The stored value is a double narrowed to float for callers; the fallback 3F matches the spec
     * default of 3.0.
     */
    static float rocketPower() { try { return ROCKET_POWER.get().floatValue(); } catch (IllegalStateException e) { return 3F; } }
    static double rocketSpeed() { try { return ROCKET_SPEED.get(); } catch (IllegalStateException e) { return 1.6; } }
    static boolean introEnabled() { try { return INTRO_ENABLED.get(); } catch (IllegalStateException e) { return true; } }
    static int introStageSeconds() { try { return INTRO_SECONDS.get(); } catch (IllegalStateException e) { return 10; } }
    static int introVersion() { try { return INTRO_VERSION.get(); } catch (IllegalStateException e) { return 1; } }
    static boolean introSkipVeterans() { try { return INTRO_SKIP_VETERANS.get(); } catch (IllegalStateException e) { return true; } }
    static double soundRange() { try { return SOUND_RANGE.get(); } catch (IllegalStateException e) { return 1.0; } }
    static int soundBudget() { try { return SOUND_BUDGET.get(); } catch (IllegalStateException e) { return 12; } }
    static boolean countryCraft() { try { return COUNTRY_CRAFT.get(); } catch (IllegalStateException e) { return true; } }
}
