/* Stand-in for TaCZ's gun index entry (stubs/): the gun's translation key. */
package com.tacz.guns.resource.pojo;

public final class GunIndexPOJO {
    private final String name;

    public GunIndexPOJO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
