/*
 * Holds the immutable per-type parameters read by the projectile base class each tick. The compact
 * constructor clamps them, and the with-methods build copies that go through the same clamping.
 */
package com.example.servearms.proj;

/**
 * Декларативные параметры снаряда. Компактный конструктор приводит
 * значения к допустимым границам.
 */
public record ProjProps(
        boolean interceptable,       // можно ли сбить снаряд
        float hp,                    // прочность для перехвата (если interceptable)
        int maxLife,                 // потолок полёта в тиках
        boolean explodeOnExpire,     // взорваться по истечении, иначе тихо исчезнуть
        float radius,                // радиус взрыва
        float blastDamage,           // урон взрыва
        float directDamage,          // урон от прямого попадания
        float power,                 // сила взрыва
        BlockMode blocks,            // воздействие на блоки
        float rcs                    // ЭПР для радара (1.0 = обычная)
) {
    /** Приведение границ: maxLife не меньше 1, hp и radius не отрицательны,
     *  неположительная ЭПР -> 1.0, blocks по умолчанию NONE. */
    public ProjProps {
        if (maxLife < 1) maxLife = 1;
        if (hp < 0) hp = 0;
        if (radius < 0) radius = 0;
        // Zero and negative values both become 1.0, so setup never writes a stealth tag for them.
        if (rcs <= 0) rcs = 1f;       // неположительная ЭПР -> обычная 1.0
        if (blocks == null) blocks = BlockMode.NONE;
        // Runs after the hp clamp, so a projectile that cannot be intercepted always ends with hp
        // 0. Example: (false, 20, 0, ...) gives hp 0 and maxLife 1.
        if (!interceptable) hp = 0;   // неперехватываемый снаряд прочности не имеет
    }

    /** Копия с другим {@link BlockMode}. */
    public ProjProps withBlocks(BlockMode newBlocks) {
        // Copies go through the compact constructor again, so a null newBlocks becomes NONE.
        return new ProjProps(interceptable, hp, maxLife, explodeOnExpire,
                radius, blastDamage, directDamage, power, newBlocks, rcs);
    }

    /** Копия с другими радиусом, уроном взрыва и силой. */
    public ProjProps withRadius(float newRadius, float newBlastDamage, float newPower) {
        // A negative newRadius is clamped to 0. Blast damage and power are copied without bounds.
        return new ProjProps(interceptable, hp, maxLife, explodeOnExpire,
                newRadius, newBlastDamage, directDamage, newPower, blocks, rcs);
    }
}
