/*
 * Holds static data only: the ALL table lists every box that makes up the vest, plates, rig,
 * pouches, radio, belt, holster, utility bag, packs and face gear. Each entry fixes which anchor
 * the box hangs from, its corner offset and size in x, y and z, and where its texture patch starts
 * on the 128 by 128 grid.
 */
package com.example.servearmor.gear;

/**
 * Части моделей экипировки. anchor: индекс якоря (0 — грудь, 1 — голова).
 */
public final class GearParts {

    /**
     * Only static data lives here, so the class is never instantiated.
     */
    private GearParts() {}

    /**
     * u and v give the top-left texel of a part's patch; x, y, z are the box corner relative to
     * its anchor and dx, dy, dz its extents, while def is carried as given. The spacing in ALL
     * matches a patch footprint of 2*(dx+dz) by dz+dy texels: vest is 2*(8+4)=24 wide and 4+12=16
     * tall, so vest_a starts at u 25 and the back plates row at v 17. A new part needs a free
     * patch of that size inside SIZE. The anchor values used in ALL run from 0 to 3.
     */
    public record P(String name, int anchor, int u, int v,
                    float x, float y, float z, float dx, float dy, float dz, float def) {}

    /** Размер сетки текстуры 128x128. */
    public static final int SIZE = 128;

    /** name совпадает с моделью. u/v под разметку 128x128. */
    public static final P[] ALL = new P[] {
            // жилет
            new P("vest",          0,   0,   0,  -4.0f,   0.0f, -2.0f, 8f, 12f, 4f, 0.5f),
            new P("vest_a",        0,  25,   0,  -4.0f,   0.0f, -2.0f, 8f, 12f, 4f, 1.15f),
            // бронеплиты фронт/бак
            new P("plate_f_0",     0,  50,   0,  -2.5f,   1.5f, -3.0f, 5f, 6f, 1f, 0f),
            new P("plate_f_1",     0,  63,   0,  -2.5f,   1.5f, -3.0f, 5f, 6f, 1f, 0f),
            new P("plate_f_2",     0,  76,   0,  -2.5f,   1.5f, -3.0f, 5f, 6f, 1f, 0f),
            new P("plate_f_3",     0,  89,   0,  -2.5f,   1.5f, -3.0f, 5f, 6f, 1f, 0f),
            new P("plate_f_4",     0, 102,   0,  -2.5f,   1.5f, -3.0f, 5f, 6f, 1f, 0f),
            new P("plate_f_5",     0, 115,   0,  -2.5f,   1.5f, -3.0f, 5f, 6f, 1f, 0f),
            new P("plate_b_0",     0,   0,  17,  -2.5f,   1.5f,  2.0f, 5f, 6f, 1f, 0f),
            new P("plate_b_1",     0,  13,  17,  -2.5f,   1.5f,  2.0f, 5f, 6f, 1f, 0f),
            new P("plate_b_2",     0,  26,  17,  -2.5f,   1.5f,  2.0f, 5f, 6f, 1f, 0f),
            new P("plate_b_3",     0,  39,  17,  -2.5f,   1.5f,  2.0f, 5f, 6f, 1f, 0f),
            new P("plate_b_4",     0,  52,  17,  -2.5f,   1.5f,  2.0f, 5f, 6f, 1f, 0f),
            new P("plate_b_5",     0,  65,  17,  -2.5f,   1.5f,  2.0f, 5f, 6f, 1f, 0f),
            // разгрузка
            new P("rig_0",         0,  78,  17,  -4.0f,   2.0f, -2.0f, 8f, 6f, 4f, 0.8f),
            new P("rig_1",         0, 103,  17,  -4.0f,   2.0f, -2.0f, 8f, 6f, 4f, 0.8f),
            new P("rig_2",         0,   0,  28,  -4.0f,   2.0f, -2.0f, 8f, 6f, 4f, 0.8f),
            // подсумки фронт
            new P("pouch_0",       0,  25,  28,  -3.6f,   8.0f, -3.8f, 2f, 3f, 1f, 0f),
            new P("pouch_1",       0,  32,  28,  -1.8f,   8.0f, -3.8f, 2f, 3f, 1f, 0f),
            new P("pouch_2",       0,  39,  28,   0.0f,   8.0f, -3.8f, 2f, 3f, 1f, 0f),
            new P("pouch_3",       0,  46,  28,   1.8f,   8.0f, -3.8f, 2f, 3f, 1f, 0f),
            // медаптечка левый нагрудник
            new P("med",           0,  53,  28,  -4.1f,   2.0f, -3.2f, 2f, 4f, 1f, 0f),
            // подсумок правый нагрудник
            new P("rpouch",        0,  60,  28,   2.7f,   2.0f, -3.2f, 2f, 4f, 1f, 0f),
            // радио (рация) — правый нагрудник сверху
            new P("radio_box",     0,  67,  28,   2.7f,  -0.3f, -3.6f, 2f, 3f, 1f, 0f),
            new P("radio_ant",     0,  74,  28,   3.2f,  -3.0f, -3.4f, 1f, 3f, 1f, 0f),
            // пояс (тонкая полоса) и кобура (боковой слот)
            new P("belt",          0,  79,  28,  -4.0f,  10.5f, -2.0f, 8f, 2f, 4f, 0.55f),
            new P("holster",       2, 104,  28,  -3.0f,   0.8f, -1.0f, 1f, 5f, 2f, 0f),
            // поясная сумка
            new P("utility",       3, 111,  28,   2.0f,   0.8f, -1.2f, 1f, 3f, 3f, 0f),
            // рюкзак малый/большой
            new P("pack_s",        0,   0,  39,  -3.5f,   0.5f,  2.5f, 7f, 9f, 3f, 0f),
            new P("pack_l",        0,  21,  39,  -4.5f,   0.0f,  2.6f, 9f, 12f, 5f, 0f),
            // балаклава на голову (anchor 1=head)
            new P("bal",           1,  50,  39,  -4.0f,  -8.0f, -4.0f, 8f, 8f, 8f, 0.55f),
            // очки — лента
            new P("gog_strap",     1,  83,  39,  -4.0f,  -5.5f, -4.0f, 8f, 2f, 8f, 0.6f),
            // очки — линза
            new P("gog_lens",      1,   0,  57,  -3.6f,  -5.9f, -5.0f, 7f, 3f, 1f, 0f),
            // маска/противогаз (anchor 1=head) — корпус + фильтр
            new P("mask_shell",    1,  17,  57,  -4.0f,  -8.0f, -4.0f, 8f, 8f, 8f, 0.5f),
            new P("mask_filter",   1,  50,  57,  -1.5f,  -3.2f, -6.4f, 3f, 3f, 3f, 0f),
            // стекло маски
            new P("mask_lens",     1,  63,  57,  -3.5f,  -5.8f, -4.9f, 7f, 3f, 1f, 0f),
    };
}
