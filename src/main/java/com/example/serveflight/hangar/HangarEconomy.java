/*
 * Connects the hangar to an optional economy through reflection. init() resolves the ArmsApi and
 * Econ methods once, and any handle it cannot find stays null. Every public method checks isFree
 * and the handles first and falls back to config values, local data or plain formatting. Prices go
 * through units(), which calls Econ.toBase, before any balance check, charge or formatting.
 * charge() prefers ArmsApi.charge over Econ.debit.
 */
package com.example.serveflight.hangar;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Ангар × экономика. Классы ArmsApi и Econ подключаются через рефлексию, если они есть;
 * при их отсутствии или ошибке используются безопасные дефолты.
 */
public final class HangarEconomy {
    private HangarEconomy() {}

    // --- один раз резолвим хэндлы; null = класса/метода нет ---
    private static boolean tried;
    private static java.lang.reflect.Method countryId, apiCharge, apiIndex;   // ArmsApi
    private static java.lang.reflect.Method toBase, balance, debit, fmtFor;   // Econ

    private static void init() {
        if (tried) return; tried = true;
        // ArmsApi, если есть.
        try {
            // Each class is looked up in its own try, so if one is missing the other can still be
            // resolved.
            Class<?> api = Class.forName("com.example.serveconomy.ArmsApi");
            countryId = find(api, "countryId", UUID.class);
            apiCharge = find(api, "charge", UUID.class, long.class, String.class);
            apiIndex  = find(api, "econIndex");
        } catch (Throwable ignored) {}
        // Econ: конверсия в единицы, баланс, списание, формат суммы.
        try {
            Class<?> econ = Class.forName("com.example.serveconomy.Econ");
            toBase  = find(econ, "toBase", double.class);
            balance = find(econ, "balance", UUID.class);
            debit   = find(econ, "debit", UUID.class, long.class);
            fmtFor  = find(econ, "fmtFor", UUID.class, long.class);
        } catch (Throwable ignored) {}
    }

    private static java.lang.reflect.Method find(Class<?> c, String name, Class<?>... args) {
        // getMethod finds only public methods; a missing method or signature gives null instead of
        // an exception.
        try { return c.getMethod(name, args); } catch (Throwable t) { return null; }
    }

    /** Доступно ли списание: есть ArmsApi.charge или Econ.debit, и есть Econ.toBase. */
    public static boolean available() {
        // Econ.toBase is required because every amount passes through units() before it is
        // charged.
        init(); return (apiCharge != null || debit != null) && toBase != null;
    }

    /** Страна игрока: ArmsApi.countryId, иначе tn_country из persistent data. */
    public static String countryOf(ServerPlayer p) {
        init();
        if (countryId != null) {
            try {
                Object r = countryId.invoke(null, p.getUUID());
                // A null or empty result falls through to the persistent-data value. Results are
                // lowercased with Locale.ROOT so comparisons do not depend on the server locale.
                if (r != null && !r.toString().isEmpty()) return r.toString().toLowerCase(java.util.Locale.ROOT);
            } catch (Throwable ignored) {}
        }
        String c = p.getPersistentData().getString("tn_country");
        return c == null ? "" : c.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Индекс экономики: ArmsApi.econIndex() → системное свойство tn_econ_index →
     * scoreboard tn_econ/index (÷100) → дефолт конфига. NaN/Inf → 1.0.
     * Результат зажат в пределы econIndexMin..econIndexMax.
     */
    public static double index(MinecraftServer server) {
        init();
        HangarConfig cfg = HangarConfig.get();
        double v = cfg.defaultEconIndex;
        boolean got = false;
        if (apiIndex != null) {
            try {
                Object r = apiIndex.invoke(null);
                // A non-numeric or non-positive result is ignored and the next source is tried.
                if (r instanceof Number n && n.doubleValue() > 0) { v = n.doubleValue(); got = true; }
            } catch (Throwable ignored) {}
        }
        if (!got) {
            try {
                String sp = System.getProperty("tn_econ_index");
                // A decimal comma is accepted, so "1,5" parses as 1.5. Zero or negative values are
                // skipped.
                if (sp != null && !sp.isBlank()) { double d = Double.parseDouble(sp.trim().replace(',', '.')); if (d > 0) { v = d; got = true; } }
            } catch (Throwable ignored) {}
        }
        if (!got && server != null) {
            try {
                Scoreboard sb = server.getScoreboard();
                Objective o = sb.getObjective("tn_econ");
                if (o != null) {
                    ReadOnlyScoreInfo s = sb.getPlayerScoreInfo(ScoreHolder.forNameOnly("index"), o);
                    // The score is an integer in hundredths: a score of 150 gives an index of 1.5.
                    if (s != null && s.value() > 0) v = s.value() / 100.0;
                }
            } catch (Throwable ignored) {}
        }
        if (Double.isNaN(v) || Double.isInfinite(v)) v = 1.0;
        return Math.max(cfg.econIndexMin, Math.min(cfg.econIndexMax, v));
    }

    /** Цена в единицах Econ.toBase; -1, если конверсия недоступна. */
    private static long units(double price) {
        init();
        if (toBase == null) return -1;
        // Any result that is not a Long counts as a failed conversion (-1).
        try { Object r = toBase.invoke(null, price); return r instanceof Long l ? l : -1; }
        catch (Throwable t) { return -1; }
    }

    /** Бесплатно: по тегу или (если операторы не платят) при op level 2. */
    public static boolean isFree(ServerPlayer p) {
        HangarConfig cfg = HangarConfig.get();
        // An empty freeTag turns off the tag check.
        if (!cfg.freeTag.isEmpty() && p.getTags().contains(cfg.freeTag)) return true;
        return !cfg.operatorsPay && p.hasPermissions(2);
    }

    /** Хватает ли баланса. Бесплатно → true; без экономики → freeWithoutEconomy. */
    public static boolean canAfford(ServerPlayer p, double price) {
        if (price <= 0 || isFree(p)) return true;
        init();
        long u = units(price);
        // If the price cannot be converted or no charge path exists, the config flag decides.
        if (u < 0 || !available()) return HangarConfig.get().freeWithoutEconomy;
        // With no balance method, affordability is assumed and charge() decides the outcome.
        if (balance == null) return true;
        // A non-Long balance or a failed call counts as unaffordable.
        try { Object r = balance.invoke(null, p.getUUID()); return r instanceof Long b && b >= u; }
        catch (Throwable t) { return false; }
    }

    /**
     * Списать цену. Возвращает успех (true также если бесплатно;
     * без экономики — freeWithoutEconomy).
     */
    public static boolean charge(ServerPlayer p, double price, String reason) {
        if (price <= 0 || isFree(p)) return true;
        init();
        long u = units(price);
        if (u < 0 || !available()) return HangarConfig.get().freeWithoutEconomy;
        // A price that rounds to 0 units succeeds without calling the economy.
        if (u <= 0) return true;
        try {
            if (apiCharge != null) {
                Object r = apiCharge.invoke(null, p.getUUID(), u, reason);
                // For ArmsApi.charge, any result that is not a Boolean counts as success, and only
                // an explicit false fails.
                return !(r instanceof Boolean b) || b;
            }
            // debit is non-null here because available() passed and apiCharge is null. Only an
            // explicit true counts as success.
            Object r = debit.invoke(null, p.getUUID(), u);
            return r instanceof Boolean b && b;
        } catch (Throwable t) { return false; }
    }

    /** Строка суммы для игрока: Econ.fmtFor, иначе число с двумя знаками. */
    public static String fmt(ServerPlayer p, double price) {
        init();
        long u = units(price);
        if (u >= 0 && fmtFor != null) {
            try { Object r = fmtFor.invoke(null, p.getUUID(), u); if (r != null) return r.toString(); }
            catch (Throwable ignored) {}
        }
        // Fallback format: a price of 400.0 shows as "400.00".
        return String.format(java.util.Locale.ROOT, "%.2f", price);
    }
}
