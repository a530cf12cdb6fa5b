/*
 * Resolves which country holds a point by first asking serveconomy's ArmsApi.countryAt through
 * reflection and, only when that gives nothing usable, falling back to TerritoryMath over the
 * configured zones. The reflective lookup is attempted once and cached in static fields, so later
 * calls go straight to invoke or return null. An economy answer is always reported as a single
 * owner, so it never yields a contested result.
 */
package com.example.servearms.ballistic;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Country-at-(x,z) resolution. A country reported by serveconomy
 * ({@code ArmsApi.countryAt}) wins; otherwise the configured zones decide.
 * Exactly one owner ⇒ owned; several ⇒ contested; none ⇒ neutral.
 *
 * <p>serveconomy is reached only by reflection, so this class compiles and
 * runs whether or not it is present — an absent sibling simply yields no
 * country and the config list decides. The probe below tries several
 * parameter shapes of {@code ArmsApi.countryAt}.
 */
final class Territories {

    private Territories() {}

    /** Resolve (level, x, z) → the owning country + status. */
    static TerritoryMath.Result resolve(ServerLevel level, double x, double z) {
        String fromEcon = viaEconomy(level, x, z);
        // A null, empty or "*" answer is treated as no answer, so the configured zones decide
        // instead.
        if (fromEcon != null && !fromEcon.isEmpty() && !fromEcon.equals("*")) {
            return new TerritoryMath.Result(TerritoryMath.Status.OWNED, List.of(fromEcon));
        }
        return TerritoryMath.resolve(BalConfig.territories(), x, z);
    }

    // ---- reflective bridge to serveconomy ---------------------------------
    // Resolved once. `kind`: 1=(String,int,int), 2=(int,int), 3=(String,double,double).
    private static Method countryMethod;
    private static int kind;
    /**
     * Set before the probe runs, so a failed probe is never retried; countryMethod stays null and
     * every later call falls back to the zones.
     */
    private static boolean tried;

    private static String viaEconomy(ServerLevel level, double x, double z) {
        if (!tried) {
            tried = true;
            try {
                Class<?> api = Class.forName("com.example.serveconomy.ArmsApi");
                try {
                    countryMethod = api.getMethod("countryAt", String.class, int.class, int.class);
                    kind = 1;
                } catch (NoSuchMethodException e1) {
                    try {
                        countryMethod = api.getMethod("countryAt", int.class, int.class);
                        kind = 2;
                    } catch (NoSuchMethodException e2) {
                        // If this third shape is also missing, its NoSuchMethodException reaches
                        // the outer catch and countryMethod stays null.
                        countryMethod = api.getMethod("countryAt", String.class, double.class, double.class);
                        kind = 3;
                    }
                }
            } catch (Throwable t) {
                countryMethod = null; // serveconomy absent or no matching method — config-only
            }
        }
        if (countryMethod == null) return null;
        try {
            // The dimension id string is passed only to the shapes that take a String first, kinds
            // 1 and 3.
            String dim = level.dimension().location().toString();
            Object out = switch (kind) {
                // Coordinates are floored, not truncated, so x = -0.5 becomes block -1 rather than
                // 0.
                case 1 -> countryMethod.invoke(null, dim, (int) Math.floor(x), (int) Math.floor(z));
                case 2 -> countryMethod.invoke(null, (int) Math.floor(x), (int) Math.floor(z));
                default -> countryMethod.invoke(null, dim, x, z);
            };
            // An Optional result is unwrapped; any other non-null value is returned in its
            // toString form.
            if (out instanceof Optional<?> opt) out = opt.orElse(null);
            return out == null ? null : out.toString();
        } catch (Throwable t) {
            return null; // any reflective failure falls back to the configured zones
        }
    }
}
