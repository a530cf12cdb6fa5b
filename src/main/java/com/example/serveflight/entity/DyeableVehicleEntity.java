/*
 * A vehicle with a country skin (0 none, 1 EU, 2 USA, 3 RU, as in CountrySkin) and a dye colour
 * taken from its item (-1 undyed), both synced for rendering.
 */
package com.example.serveflight.entity;

public interface DyeableVehicleEntity {
    int getSkin();

    void setSkin(int skin);

    int getDyeColor();

    void setDyeColor(int color);
}
