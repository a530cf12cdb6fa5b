/*
 * Computes a gun's effective stats. Base values come from Roster.Gun, spread is scaled by Wear.of,
 * every attachment fitted in GunData.SLOTS multiplies the matching stats, and Profile.of(g).rpm()
 * sets the fire rate.
 */
package com.example.servearms;

import java.util.Map;

/** итоговые характеристики пушки с учётом износа и обвеса */
final class Stats {
    private Stats() {
    }

    record Eff(float damage, int interval, float rpm, int mag, int reload, float spread,
               float ads, float recoil, float range, float zoom, boolean suppressed) {
    }

    static Eff of(Roster.Gun g, GunData d) {
        double dmg = g.damage(), spread = g.spread(), recoil = g.recoil(), mag = g.mag(), reload = g.reload();
        double wear = Wear.of(g, d);
        // Spread grows with the square of wear: wear 0.5 gives 1 + 0.8·0.25 = 1.2× spread.
        spread *= 1.0 + 0.8 * wear * wear; // изношенный ствол ведёт
        double ads = 1.0, zoom = 1.0;
        boolean sup = false;
        for (String s : GunData.SLOTS) {
            Roster.Att a = Roster.ATT_BY_ID.get(d.get(s));
            if (a == null) {
                continue;
            }
            for (Map.Entry<String, Double> m : a.mods().entrySet()) {
                double v = m.getValue();
                switch (m.getKey()) {
                    case "damage" -> dmg *= v;
                    case "spread" -> spread *= v;
                    case "recoil" -> recoil *= v;
                    case "mag" -> mag *= v;
                    case "reload" -> reload *= v;
                    case "ads" -> ads *= v;
                    // Zoom keeps the largest value from any attachment instead of multiplying, and
                    // mod keys not listed here are ignored.
                    case "zoom" -> zoom = Math.max(zoom, v);
                    case "suppressed" -> sup = true;
                    default -> {
                    }
                }
            }
        }
        // Interval is 1200 divided by rpm, rounded and at least 1, so rpm 600 gives 2. After
        // rounding, magazine is floored at 1 and reload at 10.
        return new Eff((float) dmg, Math.max(1, Math.round(1200f / Profile.of(g).rpm())),
                Profile.of(g).rpm(), Math.max(1, (int) Math.round(mag)), Math.max(10, (int) Math.round(reload)),
                (float) spread, (float) ads, (float) recoil, g.range(), (float) zoom, sup);
    }
}
