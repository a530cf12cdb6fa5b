/* Stand-in for TaCZ's GunReloadData (stubs/): a gun's reload timings. */
package com.tacz.guns.resource.pojo.data.gun;

public final class GunReloadData {
    private final GunReloadTime feed;

    public GunReloadData(GunReloadTime feed) {
        this.feed = feed;
    }

    public GunReloadTime getFeed() {
        return feed;
    }
}
