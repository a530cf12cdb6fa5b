/*
 * Pure arithmetic for the added reduction. score weights each worn piece by slot share, tier scale
 * and country multiplier. vanillaRatio estimates the share of damage that vanilla armor leaves.
 * capExtra shrinks the added fraction so both together stay within the cap.
 */
package com.example.servearmor;

/**
 * Чистая математика добавочного снижения урона поверх ванильной редукции.
 * Ни одного вызова Minecraft/NeoForge → тестируется без бутстрапа игры.
 * Порядок слотов: 0=шлем, 1=грудь, 2=ноги, 3=ботинки.
 */
public final class ArmorMath {
    private ArmorMath() {}

    public enum Cat { EXPLOSION, PROJECTILE, FALL }

    /** Доли вклада слотов в «очки» редукции (шлем, грудь, ноги, ботинки). */
    static final double[] SHARE = {0.20, 0.40, 0.25, 0.15};
    /** Падение режет прежде всего обувь. */
    static final double[] SHARE_FALL = {0.10, 0.10, 0.30, 0.50};

    /** 1..5 ступень → 0.2..1.0; выше 5 — как 5; 0 и меньше → 0. */
    public static double tierScale(int tier) {
        // The min with 5 is taken before the division, so tier 3 gives 0.6 and tier 9 gives 1.0.
        return tier <= 0 ? 0.0 : Math.min(5, tier) / 5.0;
    }

    /**
     * Национальная специализация: ru сильнее против взрывов и слабее против пуль,
     * usa — наоборот, eu — сильнее против падения.
     */
    public static double countryMul(String country, Cat cat) {
        // A null country maps to the empty string, so the switch falls to the default 1.0 instead
        // of throwing.
        return switch (country == null ? "" : country) {
            case "usa" -> cat == Cat.EXPLOSION ? 0.95 : cat == Cat.PROJECTILE ? 1.10 : 1.0;
            case "ru"  -> cat == Cat.EXPLOSION ? 1.10 : cat == Cat.PROJECTILE ? 0.95 : 1.0;
            case "eu"  -> cat == Cat.FALL      ? 1.15 : 1.0;
            default    -> 1.0;   // прочие — без национального акцента
        };
    }

    /** Суммарные «очки» 0..~1 из комплектов по всем четырём слотам. */
    public static double score(int[] tiers, String[] countries, Cat cat) {
        // Both share tables sum to 1.0. A full tier-5 set of neutral country therefore scores 1.0,
        // and a usa set reaches 1.1 against projectiles.
        double[] shares = cat == Cat.FALL ? SHARE_FALL : SHARE;
        double s = 0;
        for (int i = 0; i < 4; i++)
            if (tiers[i] > 0) s += shares[i] * tierScale(tiers[i]) * countryMul(countries[i], cat);
        return s;
    }

    /**
     * Ванильная редукция (armor points + toughness): доля оставшегося урона 0..1 (1.0 = без снижения).
     * Эффективная броня по формуле ванили зависит от урона и toughness.
     */
    public static double vanillaRatio(double damage, double armor, double toughness) {
        if (damage <= 0) return 1.0;
        double divisor = 2.0 + toughness / 4.0;
        // Example: damage 10, armor 20 and toughness 8 give divisor 4, effective armor 17.5 and
        // ratio 0.3. Effective armor never drops below a fifth of the armor value.
        double effArmor = Math.max(armor * 0.2, Math.min(20.0, armor - damage / divisor));
        return 1.0 - Math.min(20.0, effArmor) / 25.0;
    }

    /**
     * Урезает добавку так, чтобы суммарное снижение (ванилла + extra) не превысило потолок.
     * {@code vanillaRatio} — доля урона, оставшаяся после ванильной брони; extra ограничена
     * так, чтобы {@code vanillaRatio * (1 - extra)} было не меньше {@code 1 - cap}.
     * Если ванилла уже режет не слабее потолка — добавка 0.
     */
    public static double capExtra(double extra, double vanillaRatio, double cap) {
        if (extra <= 0) return 0;
        if (vanillaRatio <= 1.0 - cap) return 0;   // ванилла уже режет не слабее потолка
        // This solves vanillaRatio * (1 - maxExtra) = 1 - cap. With ratio 0.3 and cap 0.75,
        // maxExtra is 1 - 0.25/0.3, about 0.167, which leaves exactly 0.25. The early return above
        // keeps the divisor positive whenever cap is below 1.
        double maxExtra = 1.0 - (1.0 - cap) / vanillaRatio;
        return Math.max(0, Math.min(extra, maxExtra));   // max со 0 подстраховывает от крошечного отрицательного
    }
}
