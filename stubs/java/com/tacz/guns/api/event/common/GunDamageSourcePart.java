/* Stand-in for TaCZ's GunDamageSourcePart (stubs/): the two damage sources of a gun hit. */
package com.tacz.guns.api.event.common;

public enum GunDamageSourcePart {
    ARMOR_PIERCING,
    NON_ARMOR_PIERCING
}
