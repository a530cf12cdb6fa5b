/* Stand-in for TaCZ's CommonGunIndex (stubs/): one gun from the data file: type, sort order, names, gun and bullet data. */
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;

public final class CommonGunIndex {
    private final GunIndexPOJO pojo;
    private final String type;
    private final int sort;
    private final GunData gunData;
    private final BulletData bulletData;

    public CommonGunIndex(GunIndexPOJO pojo, String type, int sort, GunData gunData, BulletData bulletData) {
        this.pojo = pojo;
        this.type = type;
        this.sort = sort;
        this.gunData = gunData;
        this.bulletData = bulletData;
    }

    public GunIndexPOJO getPojo() {
        return pojo;
    }

    public String getType() {
        return type;
    }

    public int getSort() {
        return sort;
    }

    public GunData getGunData() {
        return gunData;
    }

    public BulletData getBulletData() {
        return bulletData;
    }
}
