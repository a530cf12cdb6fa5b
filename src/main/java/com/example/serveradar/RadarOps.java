/*
 * Serves radar station operators on the server. bound collects every station, across all levels,
 * that lists the player as an operator. bindAndOpen adds the player after an access check, and
 * handle applies screen actions by station index. Both end in send, which builds the full OpState
 * packet for one station; sendEmpty sends a blank state with a reason code. A client's station
 * index only has meaning against the sorted list from bound, so every action runs bound again
 * before resolving it.
 */
package com.example.serveradar;

import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.example.servearty.ArtyShellEntity;
import com.example.serveradar.link.RadarTrack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Серверная логика операторов РЛС: привязка к станции, действия с операторского экрана
 * и отправка его состояния. Проверка access() не даёт управлять станцией без доступа.
 */
final class RadarOps {
    private RadarOps() {}

    /** Все станции мира, где игрок — оператор. Порядок по BlockPos для стабильной нумерации. */
    static List<RadarStationBE> bound(ServerPlayer sp) {
        // Scans every loaded server level, so one player can operate stations in several
        // dimensions at once.
        List<RadarStationBE> out = new ArrayList<>();
        for (ServerLevel lvl : sp.server.getAllLevels())
            for (RadarStationBE s : RadarStationBE.all(lvl))
                if (s.isOperator(sp.getUUID())) out.add(s);
        // Sorting by packed block position keeps the indexes stable between calls while the set of
        // stations is unchanged, so a client's index keeps pointing at the same station.
        out.sort(Comparator.comparingLong(s -> s.getBlockPos().asLong()));
        return out;
    }

    static boolean access(ServerPlayer sp, RadarStationBE s) {
        // Access is decided by the station from the player's UUID and the country from
        // Countries.of. Every action checks it again, because ownership or citizenship can change
        // after binding.
        return s.friendlyTo(sp.getUUID(), Countries.of(sp));
    }

    /** Привязка оператора к станции и открытие операторского экрана. */
    static void bindAndOpen(ServerPlayer sp, RadarStationBE st) {
        if (!access(sp, st)) {
            sp.displayClientMessage(Component.literal(
                    "§cЧужая станция: оператором может стать только владелец или гражданин той же страны."), true);
            return;
        }
        // addOperator returns false when the station refuses the player; the message treats that
        // as the station being full.
        if (!st.addOperator(sp.getUUID())) {
            sp.displayClientMessage(Component.literal("§cУ станции уже максимум операторов ("
                    + AdminSettings.ovrI("radar.maxOps", RadarStationBE.MAX_OPERATORS) + ")."), true);
            return;
        }
        List<RadarStationBE> all = bound(sp);
        // indexOf gives -1 if the station is not in the list, and max turns that into 0, the first
        // station.
        int sel = Math.max(0, all.indexOf(st));
        sp.displayClientMessage(Component.literal("§aВы оператор этой РЛС. Экран оператора: клавиша "
                + "«Операторский экран РЛС» или ПКМ по станции."), true);
        send(sp, all, sel);
    }

    /** Действия с экрана: 1 = Стоп (убрать себя), 2 = вкл/выкл станцию, 3 = следующая станция. */
    static void handle(ServerPlayer sp, int sel, int act) {
        // The AntiCheat gate runs before any lookup, so a rejected request changes nothing and
        // gets no reply.
        if (!AntiCheat.gate(sp, "radar", act)) return;
        List<RadarStationBE> all = bound(sp);
        // Reason 1 tells the client the player operates no stations.
        if (all.isEmpty()) { sendEmpty(sp, 1); return; }
        // floorMod wraps any client index into range, including negative ones: with 3 stations,
        // sel -1 gives 2 and sel 5 gives 2.
        int idx = Math.floorMod(sel, all.size());
        RadarStationBE st = all.get(idx);
        // Доступа к станции больше нет — снимаем оператора, управлять не даём
        if (!access(sp, st)) { st.removeOperator(sp.getUUID()); sendEmpty(sp, 2); return; }

        if (act == 1) {
            st.removeOperator(sp.getUUID());
            sp.displayClientMessage(Component.literal("§eВы больше не оператор этой РЛС."), true);
            // The list must be rebuilt after removal, because the old list and its indexes still
            // contain the station just left.
            all = bound(sp);
            if (all.isEmpty()) { sendEmpty(sp, 1); return; }
            idx = 0; // после удаления показываем первую оставшуюся
        } else if (act == 2) {
            if (canToggle(sp, st)) {
                st.setOnline(!st.online());
            } else {
                // Включать и выключать станцию может её владелец или админ
                sp.displayClientMessage(Component.literal(
                        "§cВключать и выключать станцию может её владелец."), true);
            }
        } else if (act == 3) {
            // Wraps past the end: with 3 stations, index 2 becomes 0.
            idx = (idx + 1) % all.size(); // следующая станция оператора
        }
        send(sp, all, idx);
    }

    /** Можно ли включать/выключать станцию: станция без владельца, её владелец либо админ. */
    private static boolean canToggle(ServerPlayer sp, RadarStationBE st) {
        // owner() is checked for null first, so an unowned station lets any operator toggle it and
        // equals is never called on null.
        return st.owner() == null || st.owner().equals(sp.getUUID()) || sp.hasPermissions(2);
    }

    private static void sendEmpty(ServerPlayer sp, int reason) {
        // Reason codes as used here: 1 means no bound stations, 2 means no access or no server
        // level. All other fields are zeroed or empty.
        PacketDistributor.sendToPlayer(sp, new Net.OpState(reason, 0, 0,
                BlockPos.ZERO, 0, false, false, "", 0, 0, 0, 0,
                List.of(), List.of()));
    }

    /** Читаемые координаты квадрата через Coords, найденный по рефлексии;
     * если класса нет или вызов не удался — «скрыт». */
    private static String gridSquare(double x, double z) {
        try {
            // The class is looked up by name on every call. Any failure, including a missing
            // class, missing method or exception inside show, gives the hidden text.
            Object p = Class.forName("com.example.serveconomyvisual.Coords")
                    .getMethod("show", double.class, double.class).invoke(null, x, z);
            return "кв. " + p;
        } catch (Throwable t) { return "кв. скрыт"; }
    }

    private static void send(ServerPlayer sp, List<RadarStationBE> all, int idx) {
        RadarStationBE st = all.get(idx);
        // A station whose level is not a ServerLevel is reported with reason 2, the same as lost
        // access.
        if (!(st.getLevel() instanceof ServerLevel l)) { sendEmpty(sp, 2); return; } // уровень недоступен
        List<Net.OpRow> rows = new ArrayList<>();
        // An offline station sends no contact rows, so no shell lines are added below either.
        if (st.online()) {
            for (Contact c : st.contacts(l)) {
                RadarTrack.Phase ph = st.trackPhase(c.id()); // фаза сопровождения цели по id
                // The track phase is sent as its ordinal, and -1 means the station has no track
                // for that id.
                rows.add(new Net.OpRow(c.id(), c.dx(), c.dy(), c.dz(), c.vx(), c.vz(),
                        c.cls(), c.flags(), (byte) (ph == null ? -1 : ph.ordinal())));
            }
        }
        // Доклад по привязанным к станции турелям (не более 12)
        List<String> tur = new ArrayList<>();
        BlockPos stationPos = st.getBlockPos();
        // Searches a box 300 blocks around the station block and keeps only turrets whose linked
        // position equals this station's position.
        for (TurretEntity tr : l.getEntities(EntityTypeTest.forClass(TurretEntity.class),
                new AABB(stationPos).inflate(300), t -> stationPos.equals(t.linked))) {
            if (tur.size() >= 12) break;
            // Hit points and distance are truncated to int. Distance is the square root of the
            // squared block distance, so 300.9 blocks shows as 300.
            tur.add(tr.unit().id() + " · прочность " + (int) tr.hp() + "/" + (int) tr.unit().kind().hp
                    + " · " + (int) Math.sqrt(tr.blockPosition().distSqr(stationPos)) + " м");
        }
        // Строки о пусках станции
        List<String> launches = st.launchLines(l.getGameTime());
        // Снаряды: когда упадут, куда и откуда выпущены (не более 40 строк)
        for (Net.OpRow r : rows) {
            // Only rows flagged 0x10, which scan sets for artillery shells, whose entity still
            // exists as an ArtyShellEntity get an impact line.
            if ((r.flags() & 0x10) == 0 || !(l.getEntity(r.id())
                    instanceof ArtyShellEntity sh)) continue;
            double[] ip = sh.predictImpact(l);
            if (ip == null) continue;
            Vec3 lp = sh.launchPoint();
            // ip[0] and ip[2] are the impact x and z. ip[3] is divided by 20 and rounded up, so 45
            // gives 3.
            launches.add("§6Снаряд #" + r.id() + ": падение через " + (int) Math.ceil(ip[3] / 20.0) + " с, "
                    + gridSquare(ip[0], ip[2])
                    + "; пуск из " + gridSquare(lp.x, lp.z));
            // The check comes after adding, and the station's own launch lines count too, so if
            // there are already 40 or more, exactly one shell line is added.
            if (launches.size() >= 40) break;
        }
        // Turret lines are appended after the cap, so the list can exceed 40 by up to 12.
        launches.addAll(tur);
        PacketDistributor.sendToPlayer(sp, new Net.OpState(0, idx, all.size(),
                st.getBlockPos(), st.model, st.online(), canToggle(sp, st),
                st.ownerCountry(), (int) st.radius(),
                st.missiles(), st.ammo(), st.operatorCount(), rows, launches));
    }
}
