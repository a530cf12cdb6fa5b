/* Stand-in for TaCZ's CommonAmmoIndex (stubs/): one ammo type from the data file. */
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.AmmoIndexPOJO;

public final class CommonAmmoIndex {
    private final AmmoIndexPOJO pojo;
    private final int sort;

    public CommonAmmoIndex(AmmoIndexPOJO pojo, int sort) {
        this.pojo = pojo;
        this.sort = sort;
    }

    public AmmoIndexPOJO getPojo() {
        return pojo;
    }

    public int getSort() {
        return sort;
    }
}
