/*
 * Receives admin-panel actions from a client, checks them, and routes each by its op code to
 * settings, presets, player, country, war or ballistic-test handlers. It then sends back a
 * line-based snapshot of the full state. register wires two payloads: AdmAct goes from client to
 * server and is processed by handle on the server thread, while AdmState comes back and is passed
 * to AdminClient.onState. Every action that passes the gate and permission checks and does not
 * throw ends in send, so the client always redraws from a fresh snapshot. Most player-facing
 * effects go through run, which executes a server command as the admin and records it in the
 * change log.
 */
package com.example.serveadmin;

import com.example.serveadmin.client.AdminClient;
import com.example.servearms.ArmsMod;
import com.example.servearms.Countries;
import com.example.servearms.ServerActionGate;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.regex.Pattern;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Сеть админ-панели: обработка действий администратора ({@link #handle}) и сборка строкового
 * снимка состояния, который сервер отправляет клиенту после каждого действия.
 *
 * <p>Строки снимка:
 * <ul>
 *   <li>{@code S|id|группа|заголовок|min|max|шаг|текущее|по умолч.|тип|переопр.} — настройка
 *       (тип d/i/b);</li>
 *   <li>{@code C|время|админ|текст} — журнал изменений;</li>
 *   <li>{@code V|время|ник|система|причина|счётчик} — журнал нарушений (пока снимок не длиннее
 *       120000 знаков);</li>
 *   <li>{@code L|…|…|…} — активные блокировки;</li>
 *   <li>{@code M|сообщение} — итог последнего действия.</li>
 * </ul>
 * Остальные строки добавляют EconBridge, TessellateCompat и AdminBridge.
 */
public final class AdminNet {
    private AdminNet() {}

    /** Действие администратора: код операции и его аргументы. */
    public record AdmAct(String op, String args) implements CustomPacketPayload {
        /**
         * Resolves through typeOf to the id servearms:adm_act, and that id string also keys the
         * codec channel below.
         */
        public static final CustomPacketPayload.Type<AdmAct> TYPE = typeOf("adm_act");
        /**
         * The whole payload is framed with a 1 << 20 (1048576) limit, and op and args are each
         * capped at 4096 on both write and read; the AdmAct("", "") instance is handed to the
         * channel alongside the codec.
         */
        public static final StreamCodec<ByteBuf, AdmAct> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of(
                        (w, a) -> {
                            w.str(a.op, 4096);
                            w.str(a.args, 4096);
                        },
                        r -> new AdmAct(r.str(4096), r.str(4096))),
                new AdmAct("", "")).stream();
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Ответ сервера со всем снимком состояния. */
    public record AdmState(String data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AdmState> TYPE = typeOf("adm_state");
        /**
         * Same channel framing as AdmAct, but the single data string is written and read with a
         * cap of 1 << 18, above the snapshot's 120000-character guard.
         */
        public static final StreamCodec<ByteBuf, AdmState> CODEC = TnCodecs.channel(TYPE.id().toString(), 1 << 20,
                TnCodec.of((w, a) -> w.str(a.data, 1 << 18), r -> new AdmState(r.str(1 << 18))),
                new AdmState("")).stream();
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Every payload type shares the servearms namespace, so "adm_state" becomes
     * servearms:adm_state.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("servearms", path));
    }

    /**
     * Both handlers wrap their work in enqueueWork so that handle and AdminClient.onState run on
     * the main game thread rather than the network thread.
     */
    public static void register(PayloadRegistrar reg) {
        reg.playToServer(AdmAct.TYPE, AdmAct.CODEC,
                (act, ctx) -> ctx.enqueueWork(() -> {
                    // An action whose context has no ServerPlayer is dropped without any reply.
                    if (ctx.player() instanceof ServerPlayer sp) handle(sp, act);
                }));
        reg.playToClient(AdmState.TYPE, AdmState.CODEC,
                (st, ctx) -> ctx.enqueueWork(() -> AdminClient.onState(st.data)));
    }

    /** Чистим служебные разделители строкового снимка из внешнего текста. */
    private static String clean(String s) {
        // Keeps free text from splitting a snapshot line or field; for example "a|b\nc" becomes
        // "a/b c", and null becomes "".
        return s == null ? "" : s.replace('|', '/').replace('\n', ' ');
    }

    /** ASCII-ник Minecraft: буквы/цифры/_, не длиннее 16 знаков. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /** ASCII-id предмета ({@code mod:id}) — без '{' и прочих вставок в команду. */
    private static final Pattern ITEM = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /** Короткий ASCII-код страны. */
    private static final Pattern CID = Pattern.compile("[a-z]{2,8}");

    static void handle(ServerPlayer admin, AdmAct act) {
        // Действие выполняется, только если ServerActionGate пропускает игрока.
        if (!ServerActionGate.allowed(admin)) return;
        // Checks run in a fixed order: the action gate first, then operator level 2 (a failure
        // here is also flagged to AntiCheat), then AntiCheat.gate.
        if (!admin.hasPermissions(2)) {
            AntiCheat.flag(admin, "admin", "пакет админ-панели без прав оператора");
            return;
        }
        // open skips AntiCheat.gate; every other op, including unknown ones, must pass it before
        // anything runs.
        if (!"open".equals(act.op) && !AntiCheat.gate(admin, "admin", 0)) return;
        // note becomes the snapshot's M line; it stays empty when an action has nothing to report.
        String note = "";
        String who = admin.getGameProfile().getName();
        try {
            switch (act.op) {
                case "open" -> { /* перерисовка по send() в конце */ }
                case "set" -> {
                    // args = "id=значение"
                    int eq = act.args.indexOf('=');
                    // eq <= 0 rejects both a missing '=' (-1) and an empty id ("=5" gives 0).
                    if (eq <= 0) { note = "Некорректный запрос."; break; }
                    String id = act.args.substring(0, eq);
                    // Everything after the first '=' is the value, so "a.b=1.5" sets a.b to 1.5; a
                    // non-numeric value throws NumberFormatException, which the catch below turns
                    // into a note.
                    double v = Double.parseDouble(act.args.substring(eq + 1).trim());
                    // Routing is by id: ids EconBridge owns go there first, then ids starting with
                    // tess.cfg. or equal to tess.report, and all others go to AdminSettings. A NaN
                    // result means the id is unknown, and the value logged is the returned one
                    // rather than the requested one.
                    double eff = EconBridge.owns(id) ? EconBridge.set(id, v)
                            : id.startsWith("tess.cfg.") || id.equals("tess.report")
                            ? TessellateCompat.set(id, v) : AdminSettings.set(id, v);
                    if (Double.isNaN(eff)) { note = "Неизвестная настройка."; break; }
                    ArmsMod.LOGGER.info("[Админ-панель] {} изменил {} = {}", admin.getGameProfile().getName(), id, eff);
                    AdminBalance.log(who, id + " = " + eff);
                }
                case "reset" -> {
                    // Uses the same routing as set; a failed reset leaves note empty, so the
                    // snapshot carries no M line.
                    boolean ok = EconBridge.owns(act.args) ? EconBridge.reset(act.args)
                            : act.args.startsWith("tess.cfg.") || act.args.equals("tess.report")
                            ? TessellateCompat.reset(act.args) : AdminSettings.reset(act.args);
                    if (ok) {
                        ArmsMod.LOGGER.info("[Админ-панель] {} сбросил {}", admin.getGameProfile().getName(), act.args);
                        AdminBalance.log(who, "сброс " + act.args);
                    }
                }
                case "preset" -> {
                    String id = AdminBalance.idOf(act.args);
                    // A null id short-circuits to -1, so an unknown name and a negative apply
                    // result share one note; otherwise n is the number of settings changed.
                    int n = id == null ? -1 : AdminBalance.apply(id);
                    if (n < 0) note = "Неизвестный пресет."; else {
                        note = "Пресет «" + AdminBalance.title(id) + "»: изменено настроек " + n;
                        ArmsMod.LOGGER.info("[Админ-панель] {} применил пресет {}: {}", who, id, n);
                        AdminBalance.log(who, "пресет «" + AdminBalance.title(id) + "» (" + n + ")");
                    }
                }
                case "resetg" -> {
                    // Сброс группы: настройки панели, экономика и, для группы «Tessellate»,
                    // весь конфиг Tessellate.
                    int n = AdminBalance.resetGroup(act.args)
                            + ("Tessellate".equals(act.args) ? TessellateCompat.resetAll() : 0)
                            + EconBridge.resetByGroup(act.args);
                    // n adds up counts from the panel settings, the tess.cfg. configuration (only
                    // for that one group name) and the economy; the note is sent even when n is 0,
                    // but log entries are written only when something was reset.
                    note = "Группа «" + act.args + "»: сброшено " + n;
                    if (n > 0) {
                        ArmsMod.LOGGER.info("[Админ-панель] {} сбросил группу {}", who, act.args);
                        AdminBalance.log(who, "сброс группы «" + act.args + "» (" + n + ")");
                    }
                }
                // These three handlers build their own note, often the "executed" text returned by
                // run.
                case "pl" -> note = playerAction(admin, act.args);
                case "k" -> note = countryAction(admin, act.args);
                case "w" -> note = warAction(admin, act.args);
                case "balpreset" -> {
                    String id = AdminBalance.balIdOf(act.args);
                    // Mirrors preset, but uses the ballistics preset lookup and apply methods.
                    int n = id == null ? -1 : AdminBalance.applyBal(id);
                    if (n < 0) note = "Неизвестный пресет."; else {
                        note = "Баллистика «" + AdminBalance.balTitle(id)
                                + "»: изменено настроек " + n;
                        AdminBalance.log(who, "баллистика «" + AdminBalance.balTitle(id)
                                + "» (" + n + ")");
                        ArmsMod.LOGGER.info("[Админ-панель] {} применил баллистику {}", who, id);
                    }
                }
                case "baltest" -> note = balTest(admin, act.args);
                case "clear" -> {
                    // Nothing goes into the change log or the note; the emptied V section of the
                    // snapshot is the only feedback.
                    AntiCheat.clearLog();
                    ArmsMod.LOGGER.info("[Админ-панель] {} очистил журнал нарушений",
                            admin.getGameProfile().getName());
                }
                case "unlock" -> {
                    // The result of unlock only decides whether the server log line is written; no
                    // note is set either way.
                    if (AntiCheat.unlock(act.args))
                        ArmsMod.LOGGER.info("[Админ-панель] {} снял блокировку {}",
                                admin.getGameProfile().getName(), act.args);
                }
                default -> note = "Неизвестная команда.";
            }
        } catch (NumberFormatException ex) {
            // num throws the same exception for out-of-range values, so a range failure also ends
            // up with this note.
            note = "Некорректное число.";
        }
        send(admin, note);
    }

    /** Выполняет команду от имени админа, пишет её в журнал и возвращает итог для снимка. */
    private static String run(ServerPlayer admin, String command) {
        // The command runs with the admin's own command source, so it uses the admin's permission
        // level and position; the returned note only says the command was issued, not that it
        // succeeded.
        admin.getServer().getCommands()
                .performPrefixedCommand(admin.createCommandSourceStack(), command);
        ArmsMod.LOGGER.info("[Админ-панель] {} выполнил: /{}", admin.getGameProfile().getName(), command);
        AdminBalance.log(admin.getGameProfile().getName(), "/" + command);
        return "Выполнено: /" + command;
    }

    /** Разбор числового поля action-строки; вне рамок [lo..hi] — NumberFormatException. */
    private static double num(String s, double lo, double hi) {
        double v = Double.parseDouble(s.trim());
        // NaN and infinities are rejected first because NaN fails both comparisons and would pass
        // the range test; for example num(" 5 ", 1, 64) gives 5.0, and num("65", 1, 64) throws.
        if (!Double.isFinite(v) || v < lo || v > hi) throw new NumberFormatException();
        return v;
    }

    /** Игроки: телепорт к игроку и к себе, кик, выдача денег и предметов, лечение, замедление. */
    private static String playerAction(ServerPlayer admin, String args) {
        // args is "action|nick|…"; the -1 limit keeps trailing empty fields, so "give|Bob|" yields
        // three parts and the empty amount fails in num instead of as a missing field.
        String[] a = args.split("\\|", -1);
        // The nick must match NAME before the lookup, and command text is built from the online
        // player's profile name, not the raw argument.
        if (a.length < 2 || !NAME.matcher(a[1]).matches()) return "Некорректный ник.";
        ServerPlayer target = admin.getServer().getPlayerList().getPlayerByName(a[1]);
        if (target == null) return "Игрок не в сети.";
        return switch (a[0]) {
            case "tp" -> run(admin, "tp " + admin.getGameProfile().getName()
                    + " " + target.getGameProfile().getName());
            // This is a reference comparison, true when the nick resolves to the admin's own
            // player object.
            case "bring" -> target == admin ? "Это вы."
                    : run(admin, "tp " + target.getGameProfile().getName()
                    + " " + admin.getGameProfile().getName());
            case "kick" -> target == admin ? "Нельзя выгнать себя."
                    : run(admin, "kick " + target.getGameProfile().getName()
                    + " Администрация сервера");
            case "give" -> {
                if (a.length < 3) yield "Укажите сумму.";
                // The amount must be 0.01..1e9 and is appended as a double, so "250" becomes "eco
                // give Bob 250.0".
                double s = num(a[2], 0.01, 1e9);
                yield run(admin, "eco give " + target.getGameProfile().getName() + " " + s);
            }
            case "item" -> {
                if (a.length < 4 || !ITEM.matcher(a[2]).matches()) yield "Некорректный предмет.";
                // The item id must match ITEM and the count must be 1..64; a fractional count such
                // as 3.7 passes num and is cut down to 3.
                int n = (int) num(a[3], 1, 64);
                yield run(admin, "give " + target.getGameProfile().getName() + " " + a[2] + " " + n);
            }
            // Instant health for 1 second at amplifier 10, with particles hidden.
            case "heal" -> run(admin, "effect give " + target.getGameProfile().getName()
                    + " minecraft:instant_health 1 10 true");
            // Slowness for 30 seconds at amplifier 6, with particles hidden.
            case "freeze" -> run(admin, "effect give " + target.getGameProfile().getName()
                    + " minecraft:slowness 30 6 true");
            default -> "Неизвестное действие.";
        };
    }

    /** Страны: казна, стартовый грант, стартовый дом, инвестиции, спавн организации. */
    private static String countryAction(ServerPlayer admin, String args) {
        String[] a = args.split("\\|", -1);
        if (a.length < 1) return "Некорректный запрос.";
        // spawn is handled before the country check because it takes no country code.
        if ("spawn".equals(a[0])) return run(admin, "spawnorg");
        if (a.length < 2 || !CID.matcher(a[1]).matches()) return "Некорректная страна.";
        return switch (a[0]) {
            case "tr" -> {
                if (a.length < 3) yield "Укажите сумму.";
                // The treasury delta can be negative, down to -1e9, and it is logged before
                // AdminBridge applies it, so the change log records the request whatever
                // AdminBridge returns.
                double s = num(a[2], -1e9, 1e9);
                AdminBalance.log(admin.getGameProfile().getName(), "казна " + a[1] + " " + s);
                yield AdminBridge.treasury(a[1], s, admin.getGameProfile().getName());
            }
            case "grant" -> run(admin, "eco startgrant " + a[1]);
            case "house" -> run(admin, "eco starterhouse " + a[1]);
            case "houseF" -> run(admin, "eco starterhouse " + a[1] + " force");
            // invest sends no country, yet a valid code is still required to reach this case.
            case "invest" -> run(admin, "eco invest");
            default -> "Неизвестное действие.";
        };
    }

    /** Война: состояние войны между странами, отмена рейда, старт/конец/награда сезона. */
    private static String warAction(ServerPlayer admin, String args) {
        String[] a = args.split("\\|", -1);
        // An empty args still gives a[0] == "", which falls through to default.
        return switch (a[0]) {
            case "war" -> {
                // Needs two country codes and a flag field; only the exact string "1" turns war
                // on, and any other flag turns it off.
                if (a.length < 4 || !CID.matcher(a[1]).matches() || !CID.matcher(a[2]).matches())
                    yield "Некорректные страны.";
                String r = AdminBridge.setWar(admin.getServer(), a[1], a[2], "1".equals(a[3]));
                AdminBalance.log(admin.getGameProfile().getName(), r);
                yield r;
            }
            case "rcancel" -> {
                // A missing or empty country cancels without an argument; a country that is
                // present must match CID.
                if (a.length >= 2 && !a[1].isEmpty()) {
                    if (!CID.matcher(a[1]).matches()) yield "Некорректная страна.";
                    yield run(admin, "raid cancel " + a[1]);
                }
                yield run(admin, "raid cancel");
            }
            // When the field is absent the length defaults to 30; it must be 1..365 and is cut
            // down to int, while an empty field throws in num.
            case "sstart" -> run(admin, "warseason start " + (int) num(a.length > 1 ? a[1] : "30", 1, 365));
            case "send" -> run(admin, "warseason end");
            // The reward defaults to 0 and is cast to long, so "1500.9" becomes 1500.
            case "sreward" -> run(admin, "warseason reward "
                    + (long) num(a.length > 1 ? a[1] : "0", 0, 1e9));
            default -> "Неизвестное действие.";
        };
    }

    /**
     * Тестовый пуск баллистики: цель идёт в args как «x|z». Пуск идёт с ближайшей установки
     * в пределах 48 блоков по горизонтали и 24 по вертикали от игрока.
     */
    private static String balTest(ServerPlayer admin, String args) {
        String[] a = args.split("\\|", -1);
        if (a.length < 2) return "Нет координат цели.";
        // Each target axis is bounded to ±30,000,000 before any world access.
        double tx = num(a[0], -30_000_000, 30_000_000);
        double tz = num(a[1], -30_000_000, 30_000_000);
        net.minecraft.server.level.ServerLevel level = admin.serverLevel();
        net.minecraft.core.BlockPos launcher = null;
        // best starts above any squared distance possible inside the search box.
        double best = 1e18;
        net.minecraft.core.BlockPos ap = admin.blockPosition();
        // Scans the 97 × 49 × 97 box around the player (461,041 positions), skipping unloaded
        // chunks, and keeps the nearest launcher; immutable() is needed because betweenClosed
        // reuses one mutable position across iterations.
        for (net.minecraft.core.BlockPos q : net.minecraft.core.BlockPos.betweenClosed(
                ap.offset(-48, -24, -48), ap.offset(48, 24, 48))) {
            if (level.hasChunkAt(q) && level.getBlockState(q).is(com.example.servearms.ballistic.BalReg.LAUNCHER.get())) {
                double d = q.distSqr(ap);
                if (d < best) { best = d; launcher = q.immutable(); }
            }
        }
        if (launcher == null)
            return "Рядом нет баллистической установки: встаньте не дальше 48 блоков от неё.";
        // The admin's country tag becomes the launch tag, falling back to "admin" when it is null
        // or empty.
        String tag = Countries.of(admin);
        // The +0.5 on each axis aims at the centre of the target block.
        com.example.servearms.ballistic.BalFlights.Launched r =
                com.example.servearms.ballistic.BalFlights.start(level, launcher, admin.getUUID(),
                admin.getGameProfile().getName(), (tag == null || tag.isEmpty()) ? "admin" : tag,
                tx + 0.5, tz + 0.5);
        // The change log always records the attempt, marking a refusal; the refusal reason goes
        // only to the server log and the returned note.
        AdminBalance.log(admin.getGameProfile().getName(), "тестовый пуск → "
                + (int) tx + " " + (int) tz + (r.error() == null ? "" : " (отказ)"));
        ArmsMod.LOGGER.info("[Админ-панель] {} тестовый пуск баллистики на {} {}: {}",
                admin.getGameProfile().getName(), (int) tx, (int) tz,
                r.error() == null ? "OK" : r.error());
        return r.error() == null ? "Пуск выполнен с установки " + launcher.getX()
                + " " + launcher.getY() + " " + launcher.getZ()
                : "Пуск отклонён (" + r.error() + ")";
    }

    /**
     * Шлёт админу снимок состояния панели; непустой note добавляется строкой «M|…».
     */
    static void send(ServerPlayer admin, String note) {
        // Sections are written in a fixed order: panel settings, economy and other settings with
        // status, AdminBridge data, change log, violations, locks, and finally the note.
        StringBuilder out = new StringBuilder();
        // Group and title pass through clean, but the id and the numeric fields are appended as
        // they are.
        for (AdminSettings.Def d : AdminSettings.defs()) {
            out.append("S|").append(d.id).append('|').append(clean(d.group)).append('|').append(clean(d.title)).append('|')
                    .append(d.min).append('|').append(d.max).append('|').append(d.step).append('|')
                    .append(AdminSettings.value(d.id)).append('|').append(d.def()).append('|')
                    .append(d.kind == AdminSettings.Kind.BOOL ? 'b'
                            : d.kind == AdminSettings.Kind.INT ? 'i' : 'd').append('|')
                    .append(AdminSettings.overridden(d.id) ? 1 : 0).append('\n');
        }
        EconBridge.appendSettings(out);
        TessellateCompat.appendSettings(out);
        TessellateCompat.appendStatus(out);
        out.append(AdminBridge.snapshot(admin.getServer()));
        // Журнал изменений, сделанных администраторами.
        for (AdminBalance.Change c : AdminBalance.changes())
            out.append("C|").append(c.time()).append('|').append(clean(c.name()))
                    .append('|').append(clean(c.text())).append('\n');
        for (AntiCheat.Entry e : AntiCheat.log()) {
            // The size check runs before each V line, so the last line written may take the
            // snapshot past 120000, and any entries after that are dropped without a marker.
            if (out.length() > 120_000) break; // ограничиваем размер снимка
            out.append("V|").append(e.time()).append('|').append(clean(e.name())).append('|')
                    .append(e.system()).append('|').append(clean(e.reason())).append('|')
                    .append(e.count()).append('\n');
        }
        // Each lock is a three-element array whose fields are written in order after "L|".
        for (String[] l : AntiCheat.locks())
            out.append("L|").append(l[0]).append('|').append(l[1]).append('|').append(l[2]).append('\n');
        // clean keeps a note that contains pipes or line breaks on its single M line.
        if (!note.isEmpty()) out.append("M|").append(clean(note)).append('\n');
        // The snapshot goes only to the admin who sent the action.
        PacketDistributor.sendToPlayer(admin, new AdmState(out.toString()));
    }
}
