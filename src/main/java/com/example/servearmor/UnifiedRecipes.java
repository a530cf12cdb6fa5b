/*
 * Registers one bench recipe for each of the 60 set pieces, passing the full item id, a
 * country-and-level label, the country code and the Sets.cost map.
 */
package com.example.servearmor;

import com.example.servearms.BenchRecipes;

/** Регистрация таблиц крафта всех 60 предметов наборов. */
public final class UnifiedRecipes {

    public static void register() {
        for (String c : Sets.COUNTRIES) {
            for (int t = 1; t <= 5; t++) {
                for (int s = 0; s < 4; s++) {
                    BenchRecipes.register(17, "servearmor:" + Sets.id(c, t, s), 1,
                            Sets.CNAME.get(c) + " · уровень " + t, c, Sets.cost(t, s));
                }
            }
        }
    }
}
