/*
 * Declaration order sets each slot's index in GearSync packets and GearView arrays.
 */
package com.example.servearmor.gear;

/** Слоты экипировки. */
public enum GearSlot {
    VEST,      // жилет
    RIG,       // разгрузка
    BELT,      // пояс
    BACKPACK,  // рюкзак
    FACE,      // балаклава / очки / маска
    RADIO      // рация
}
