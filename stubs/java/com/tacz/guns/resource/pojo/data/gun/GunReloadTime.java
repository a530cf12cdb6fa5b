/* Stand-in for TaCZ's GunReloadTime (stubs/): empty and tactical reload times in seconds. */
package com.tacz.guns.resource.pojo.data.gun;

public final class GunReloadTime {
    private final float emptyTime;
    private final float tacticalTime;

    public GunReloadTime(float emptyTime, float tacticalTime) {
        this.emptyTime = emptyTime;
        this.tacticalTime = tacticalTime;
    }

    public float getEmptyTime() {
        return emptyTime;
    }

    public float getTacticalTime() {
        return tacticalTime;
    }
}
