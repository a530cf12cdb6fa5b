/* Stand-in for TaCZ's AttachmentType (stubs/): the slot an attachment goes into, with its data-file name. */
package com.tacz.guns.api.item.attachment;

import java.util.Locale;

public enum AttachmentType {
    NONE,
    SCOPE,
    MUZZLE,
    STOCK,
    GRIP,
    LASER,
    EXTENDED_MAG;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static AttachmentType byName(String name) {
        for (AttachmentType t : values()) {
            if (t.getSerializedName().equals(name)) {
                return t;
            }
        }
        return NONE;
    }
}
