/* Stand-in for TaCZ's ammo index entry (stubs/): the ammo's translation key. */
package com.tacz.guns.resource.pojo;

public final class AmmoIndexPOJO {
    private final String name;

    public AmmoIndexPOJO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
