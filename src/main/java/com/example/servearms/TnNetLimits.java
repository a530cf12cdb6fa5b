/*
 * Registers client-to-server limits with TnGuardedRegistrar for every ServeArms packet id, plus
 * the serveair, serveradar, servearmor and serveflight ids, each with a per-second rate and a byte
 * size ceiling. init() is synchronized and guarded by a flag, so concurrent or repeated calls
 * register the table only once.
 */
package com.example.servearms;

import com.dralevio.tnnet.proto.TnGuardedRegistrar;

/** Server C2S rate/size ceilings for ServeArms (see TnGuardedRegistrar). */
public final class TnNetLimits {
    private TnNetLimits() {}

    /**
     * Forwards the id, rate and size to TnGuardedRegistrar.limit unchanged; any meaning of zero or
     * negative values is up to limit.
     */
    private static void c2s(String id, int perSec, int maxBytes) {
        TnGuardedRegistrar.limit(id, perSec, maxBytes);
    }

    /**
     * Set before the first registration and never cleared, so a second init() returns at once even
     * if an earlier one threw partway.
     */
    private static boolean done;
    public static synchronized void init() {
        if (done) return;
        done = true;
        c2s("servearms:fire", 25, 16);
        c2s("servearms:reload", 5, 16);
        c2s("servearms:aim", 10, 16);
        c2s("servearms:mode", 5, 16);
        c2s("servearms:open_attach", 5, 16);
        c2s("servearms:attach", 10, 256);
        c2s("servearms:craft", 10, 256);
        c2s("servearms:intro_ack", 10, 16);
        c2s("servearms:intro_confirm", 10, 16);
        c2s("servearms:bal_act", 10, 64);
        c2s("servearms:bal_produce", 5, 64);
        c2s("servearms:bal_close", 5, 16);
        c2s("servearms:arty_act", 20, 128);
        c2s("servearms:silo_act", 10, 64);
        c2s("servearms:drone_ctl", 25, 64);
        c2s("servearms:drone_act", 10, 16);
        c2s("servearms:radio_set", 10, 16);
        c2s("servearms:radio_cmd", 5, 16);
        c2s("servearms:radio_ptt", 20, 16);
        c2s("servearms:radio_supply", 5, 16);
        c2s("servearms:radio_slot_click", 10, 16);
        // The largest size ceiling in the table, far above the 16 to 256 bytes given to the other
        // ids.
        c2s("servearms:adm_act", 10, 1400);
        c2s("serveair:input", 25, 32);
        c2s("serveair:action", 10, 16);
        c2s("serveair:maneuver", 5, 16);
        c2s("serveair:cruise_route", 5, 128);
        c2s("serveair:craft", 10, 256);
        c2s("serveair:scout_input", 25, 64);
        c2s("serveradar:designate", 6, 64);
        c2s("serveradar:op_act", 8, 32);
        c2s("serveradar:turret_act", 10, 64);
        c2s("serveradar:turret_input", 25, 16);
        c2s("serveradar:craft", 10, 256);
        c2s("servearmor:craft", 10, 256);
        c2s("servearmor:gear_click", 20, 16);
        c2s("servearmor:gear_quick", 20, 16);
        c2s("servearmor:open_pack", 5, 16);
        c2s("servearmor:med_act", 10, 32);
        // serveflight
        c2s("serveflight:collision", 10, 16);
        c2s("serveflight:command", 20, 64);
        c2s("serveflight:engine_power", 25, 16);
        c2s("serveflight:pilot_input", 25, 32);
        c2s("serveflight:fire", 25, 64);
        c2s("serveflight:change_seat", 5, 16);
        c2s("serveflight:inventory", 10, 16);
        // These five serveflight ids all get rate 1 and size -1, the only negative size in the
        // table.
        c2s("serveflight:aircraft_data", 1, -1);
        c2s("serveflight:vehicle_upgrades", 1, -1);
        c2s("serveflight:fire_response", 1, -1);
        c2s("serveflight:inventory_update", 1, -1);
        c2s("serveflight:open_gui", 1, -1);

    }
}
