/*
 * Enumerates the howitzer shell types. Each carries an id, a ru label, blast radius, blast damage,
 * direct damage, explosive power and a BlockMode. ITEMS lists the types that have item slots and
 * leaves out BOMBLET. The of method turns an ITEMS index into a type, and contIdx turns it into
 * the type's ordinal.
 */
package com.example.servearty;

import com.example.servearms.proj.BlockMode;

/** Типы снарядов гаубицы. */
public enum ShellType {
    HE ("he",   "Фугасно-осколочный (ОФ)", 7.0f, 30f, 0f,  4.5f, BlockMode.TNT),
    AP ("ap",   "Бронебойный (БР)",        3.0f, 14f, 60f,  1.5f, BlockMode.WEAK),
    /**
     * CLUSTER's blast figures are all zero; its tooltip shows a separate cluster line instead of
     * these numbers.
     */
    CLUSTER("cluster", "Кассетный",        0f,    0f,  0f,  0f, BlockMode.NONE),
    INCENDIARY("incendiary","Зажигательный",5.0f, 12f,  0f,  2f, BlockMode.WEAK),
    BOMBLET("bomblet","Суббоеприпас",      3.2f, 14f,   0f,  1.8f, BlockMode.WEAK),
    SMOKE("smoke","Дымовой",                0f,    0f,   0f, 0f, BlockMode.NONE),
    ILLUM("illum","Осветительный",          0f,    0f,   0f, 0f, BlockMode.NONE);

    public final String id;
    public final String ru;
    public final float  radius;
    public final float  blastDamage;
    public final float  direct;     // прямой урон
    public final float  power;      // взрывная сила
    public final BlockMode blocks;

    ShellType(String id, String ru, float radius, float blastDamage, float direct,
              float power, BlockMode blocks) {
        this.id = id;
        this.ru = ru;
        this.radius = radius;
        this.blastDamage = blastDamage;
        this.direct = direct;
        this.power = power;
        this.blocks = blocks;
    }

    /**
     * Order matters because of and contIdx translate positions in this array. BOMBLET is absent,
     * so contIdx shifts indices 4 and up by one: contIdx(4) gives 5, the ordinal of SMOKE.
     * Reordering the constants breaks that mapping.
     */
    public static final ShellType[] ITEMS = { HE, AP, CLUSTER, INCENDIARY, SMOKE, ILLUM };

    /** Тип по индексу в ITEMS; вне диапазона — HE. */
    public static ShellType of(int idx) {
        // Out-of-range indices, negatives included, fall back to HE instead of throwing.
        if (idx < 0 || idx >= ITEMS.length) return HE;
        return ITEMS[idx];
    }

    /** Индекс в ITEMS → порядковый номер типа (BOMBLET пропускается). */
    public static int contIdx(int itemIdx) { return itemIdx < 4 ? itemIdx : itemIdx + 1; }
}
