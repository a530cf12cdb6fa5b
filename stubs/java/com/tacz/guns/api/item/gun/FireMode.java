/* Stand-in for TaCZ's FireMode (stubs/): a gun's fire modes. */
package com.tacz.guns.api.item.gun;

public enum FireMode {
    AUTO,
    SEMI,
    BURST,
    UNKNOWN
}
