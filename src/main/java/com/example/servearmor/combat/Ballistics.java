/*
 * Works out what a projectile hit on a player does. An ammo item id is mapped to a profile: the
 * parsed config table is tried first, then a guess from the item name, then a default. The hit
 * height picks a body zone, and the armor covering that zone is found, with a plate in a carrier
 * taking precedence over a chestplate. Penetration is rolled from the ammo class against the armor
 * class and condition, and the result is a damage multiplier while the zone's armor is worn down.
 * Admin settings are read through wrappers that fall back to defaults when the call throws, and a
 * per-player tick stamp lets callers skip a hit already handled.
 */
package com.example.servearmor.combat;

import com.example.servearmor.ArmorConfig;
import com.example.servearmor.CarrierItem;
import com.example.servearmor.Plates;
import com.example.servearmor.SetArmor;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Проникновение пуль: класс бронепробития (AP/FMJ/HP) из ТАБЛИЦЫ патронов,
 * зоны попадания (голова/грудь/живот/руки/ноги), шанс пробития «класс пробития vs класс брони»,
 * сброс дамага и бронепластина ИСТОЩАЕТСЯ от ударов (ломается при исчерпании).
 */
public final class Ballistics {
    private Ballistics() {}

    /** Зоны. bit — битовая маска зоны. */
    public enum Zone {
        HEAD("голова"), CHEST("грудь"), STOMACH("живот"), ARMS("руки"), LEGS("ноги");
        public final String ru;
        Zone(String ru){this.ru=ru;}
        /**
         * Masks come from ordinal, so HEAD=1, CHEST=2, STOMACH=4, ARMS=8, LEGS=16, and reordering
         * the constants changes every mask.
         */
        public int bit(){return 1<<ordinal();}
    }
    public enum AmmoType { FMJ, AP, HP }
    /** Профиль снаряда: класс бронепробития 1..6 + мультипликатор урона/износа. */
    public record Profile(AmmoType type, int pen, double dmg, double armorWear, String src) {}
    /** Итог попадания. */
    public record Result(Zone zone, boolean armored, boolean penetrated, double dmgMul, int armorClass, Profile profile) {}

    static boolean on(){ return flag("ballistics.enabled", true); }
    /**
     * Catching Throwable also covers linkage errors, so the default is returned when the admin
     * settings class cannot be loaded.
     */
    static boolean flag(String id, boolean def){
        try { return com.example.serveadmin.AdminSettings.flag(id, def); } catch (Throwable t) { return def; } }
    static double ovr(String id, double def){
        try { return com.example.serveadmin.AdminSettings.ovr(id, def); } catch (Throwable t) { return def; } }

    /** Регистрация тумблеров Баллистики. */
    public static void registerAdmin(){
        // A single try wraps every registration, so the first failure silently skips all the
        // registrations after it.
        try {
            com.example.serveadmin.AdminSettings.register("ballistics.enabled",
                "Баллистика брони","Пробитие: класс брони против класса патрона",
                0.0, 1.0, 1.0, com.example.serveadmin.AdminSettings.Kind.BOOL, () -> 1.0);
            com.example.serveadmin.AdminSettings.register("ballistics.penScale",
                "Баллистика брони","Множитель шанса пробития",
                0.2, 2.5, 0.1, com.example.serveadmin.AdminSettings.Kind.DOUBLE, () -> 1.0);
            com.example.serveadmin.AdminSettings.register("ballistics.bluntScale",
                "Баллистика брони","Множитель тупого урона при непробитии",
                0.2, 3.0, 0.1, com.example.serveadmin.AdminSettings.Kind.DOUBLE, () -> 1.0);
            com.example.serveadmin.AdminSettings.register("ballistics.wearScale",
                "Баллистика брони","Множитель износа брони от попаданий",
                0.2, 4.0, 0.1, com.example.serveadmin.AdminSettings.Kind.DOUBLE, () -> 1.0);
            com.example.serveadmin.AdminSettings.register("ballistics.limbMul",
                "Баллистика брони","Множитель урона по рукам и ногам",
                0.3, 1.5, 0.05, com.example.serveadmin.AdminSettings.Kind.DOUBLE, () -> 0.8);
            com.example.serveadmin.AdminSettings.register("ballistics.defaultPen",
                "Баллистика брони","Класс пробития неизвестных патронов (1–6)",
                1.0, 6.0, 1.0, com.example.serveadmin.AdminSettings.Kind.INT, () -> 3.0);
            com.example.serveadmin.AdminSettings.register("ballistics.arrowPen",
                "Баллистика брони","Класс пробития стрел и прочих снарядов (1–6)",
                1.0, 6.0, 1.0, com.example.serveadmin.AdminSettings.Kind.INT, () -> 1.0);
        } catch (Throwable ignored){}
    }

    // ---------- ТАБЛИЦА ПАТРОНОВ (из конфига: id=тип:класс[:урон]) ----------

    private static final java.util.Map<String,Profile> TABLE = new java.util.HashMap<>();
    /**
     * Holds the list object the table was last built from, and is compared by identity, not by
     * contents.
     */
    private static volatile java.util.List<? extends String> tableSrc;

    /**
     * Rebuilds only when ArmorConfig hands back a different list object. An entry like
     * "mod:a=ap:4:1.1" gives id "mod:a", AP, class 4, damage 1.1 and the AP wear of 0.8. A line
     * without '=' or with a bad type or number throws, and that line is skipped.
     */
    private static void loadTable(){
        java.util.List<? extends String> src = ArmorConfig.ammoTable();
        if (src == tableSrc) return;
        java.util.Map<String,Profile> m = new java.util.HashMap<>();
        for (String s : src){
            try {
                int eq=s.indexOf('=');
                String id=s.substring(0,eq).trim().toLowerCase(Locale.ROOT);
                String[] p=s.substring(eq+1).trim().split(":");
                AmmoType t=AmmoType.valueOf(p[0].trim().toUpperCase(Locale.ROOT));
                // The class is clamped to 1..6, so "fmj:9" stores 6.
                int pen=Math.max(1,Math.min(6,Integer.parseInt(p[1].trim())));
                double dmg=p.length>2?Double.parseDouble(p[2].trim()):defaultDmg(t);
                m.put(id, new Profile(t,pen,dmg,defaultWear(t),"таблица"));
            } catch (RuntimeException ignored){}
        }
        // The new map is built outside the lock and swapped in under it, so profileOf never reads
        // a half-filled table.
        synchronized (TABLE){ TABLE.clear(); TABLE.putAll(m); tableSrc=src; }
    }

    static double defaultDmg(AmmoType t){ return t==AmmoType.AP?0.9:t==AmmoType.HP?1.2:1.0; }
    static double defaultWear(AmmoType t){ return t==AmmoType.AP?0.8:t==AmmoType.HP?1.3:1.0; }

    /** Профиль по item-id патрона: таблица (полное/короткое имя) → эвристика → умолчание. */
    public static Profile profileOf(ResourceLocation ammoId){
        // A null id gets FMJ with the admin default class and neutral damage and wear.
        if (ammoId == null) return new Profile(AmmoType.FMJ, (int) ovr("ballistics.defaultPen",3), 1, 1, "по умолчанию");
        // If loading fails, the previous table contents stay in use.
        try { loadTable(); } catch (Throwable ignored){}
        String full = ammoId.toString().toLowerCase(Locale.ROOT);
        synchronized (TABLE){
            Profile p = TABLE.get(full);
            // The full namespace:path is tried before the bare path, so table ids may be written
            // either way.
            if (p == null) p = TABLE.get(ammoId.getPath().toLowerCase(Locale.ROOT));
            if (p != null) return p;
        }
        // Ids missing from the table fall through to the name heuristic.
        return guess(ammoId.getPath().toLowerCase(Locale.ROOT));
    }

    /** Эвристика класса по имени патрона. */
    static Profile guess(String s){
        AmmoType t = AmmoType.FMJ;
        // AP is tested before HP, so a name matching both is treated as AP; any name ending in
        // "ap" also counts as AP.
        if (s.contains("_ap") || s.endsWith("ap") || s.contains("armor") || s.contains("piercing")) t = AmmoType.AP;
        else if (s.contains("hp")||s.contains("expan")||s.contains("hollow")||s.contains("buck")
            ||s.contains("12g")||s.contains("12ga")||s.contains("shotgun")) t = AmmoType.HP;
        int pen;
        // Calibers are checked from the highest class down and the first substring match wins. For
        // example, "ammo_556_ap" is AP through "_ap", gets class 4 from "556", and then +1 gives
        // 5.
        if (has(s,"50bmg","127x99","127x108","338","408","93x62","300wm","50_bmg","50cal","12.7")) pen=6;
        else if (!s.contains("300blk") && has(s,"308","762x51","762x54","30_06","3006","76254","300","68x51","7.62x51","7.62x54")) pen=5;
        else if (has(s,"556","545","762x39","5.56","5.45","7.62x39","68","9x39","300blk")) pen=4;
        else if (has(s,"57x28","46x30","5.7","4.6")) pen=3;
        else if (has(s,"9mm","9x19","9x18","45acp","45_acp","357","40sw","380","10mm","762x25","44","22lr","pistol")) pen=2;
        else if (t==AmmoType.HP) pen=1;
        else pen=(int) ovr("ballistics.defaultPen",3);
        // For example, "12g_buck" is HP, matches no caliber, takes the HP branch at 1, and stays 1
        // after this clamp.
        if (t==AmmoType.HP) pen=Math.max(1,Math.min(pen,2)); // экспансивный теряет пробитие
        if (t==AmmoType.AP) pen=Math.min(6,pen+1);           // бронебой +1 класс
        return new Profile(t, pen, defaultDmg(t), defaultWear(t), "по названию");
    }

    private static boolean has(String s, String... keys){
        for (String k : keys) if (s.contains(k)) return true;
        return false;
    }

    /** Общий профиль для снарядов без таблицы: пуля мода или стрела. */
    public static Profile genericProfile(boolean gun){
        // The admin value is rounded and then clamped to 1..6.
        int pen=(int) Math.round(gun?ovr("ballistics.defaultPen",3):ovr("ballistics.arrowPen",1));
        return new Profile(AmmoType.FMJ, Math.max(1,Math.min(6,pen)), 1, 1, gun?"пуля мода":"снаряд");
    }

    // ---------- ЗОНА ПОПАДАНИЯ ----------

    public static Zone zoneOf(Player victim, double hitY, boolean headshot, RandomSource r){
        if (headshot) return Zone.HEAD;
        // The height floor of 0.5 keeps the division away from zero. With height 1.8, feet at 64
        // and a hit at 65.2, rel is 0.667, which lands in the chest band with a 15% chance of arms
        // instead. Anything below 0.42 is legs, and anything at 0.80 or above is head.
        double h = Math.max(0.5, victim.getBbHeight());
        double rel = (hitY - victim.getY()) / h; // 0 = ступни, 1 = макушка
        if (rel >= 0.80) return Zone.HEAD;
        if (rel >= 0.56) return r.nextFloat() < 0.15f ? Zone.ARMS : Zone.CHEST; // 15% — руку
        if (rel >= 0.42) return r.nextFloat() < 0.10f ? Zone.ARMS : Zone.STOMACH; // пояс
        return Zone.LEGS;
    }

    // ---------- БРОНЯ ----------

    private record Armor(int cls, float cond){} // cls 1..6, cond = целостность 0..1

    /** Класс брони для шанса пробития: костюм набора = tier, нагрудник 1-4. */
    static int classOf(ItemStack st){
        // A set suit uses its tier clamped to 1..6; a non-armor item returns 0, which callers
        // treat as unarmored.
        if (st.getItem() instanceof SetArmor sa) return Math.max(1, Math.min(6, sa.tier()));
        if (st.getItem() instanceof ArmorItem ai){
            int d = ai.getDefense(); float t = ai.getToughness();
            // For example, defense 8 with toughness 2 gives 1+1+1+0 = 3.
            return 1 + (d>=2?1:0) + (t>=2f?1:0) + (t>=3f?1:0); // 1..4
        }
        return 0;
    }

    private static float cond(ItemStack st){
        if (!st.isDamageableItem()) return 1f;
        // Condition is the fraction of durability left, so 30 damage out of 100 gives 0.7. The
        // floor of 1 avoids dividing by zero.
        return Math.max(0f, 1f - st.getDamageValue() / (float) Math.max(1, st.getMaxDamage()));
    }

    /** Разгрузка: из слота CHEST, иначе из слота VEST. */
    static ItemStack carrierOf(Player p){
        // A carrier in the chest slot wins over one in the vest slot unless only the vest one holds a
        // plate (as in PlateEvents); EMPTY means neither holds one.
        ItemStack ch = p.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack v = Gear.get(p, GearSlot.VEST);
        if (ch.getItem() instanceof CarrierItem
                && (Plates.has(ch) || !(v.getItem() instanceof CarrierItem) || !Plates.has(v))) return ch;
        return v.getItem() instanceof CarrierItem ? v : ItemStack.EMPTY;
    }

    /** Износ брони зоны от попадания (ломает при исчерпании). base = сырой урон. */
    private static void wearZone(ServerPlayer p, Zone z, double base, double armorMul, boolean pen){
        // For example, base 10 with armorMul 1.0 that penetrated gives 10*0.85*1.2 = 10.2 with
        // both scales at 1. A plate then takes 11, while a helmet, chestplate or leggings takes
        // ceil(5.1) = 6. Every hit wears at least 1.
        double wear = base * armorMul * (pen ? 0.85 : 1.0) * 1.2
            * ovr("ballistics.wearScale", 1.0) * ovr("armor.plateWear", 1.0);
        switch (z){
            case HEAD -> {
                ItemStack s = p.getItemBySlot(EquipmentSlot.HEAD);
                if (classOf(s) > 0) s.hurtAndBreak(Math.max(1, (int) Math.ceil(wear*0.5)), p, EquipmentSlot.HEAD);
            }
            case CHEST, STOMACH -> {
                ItemStack c = carrierOf(p); // бронеплита сначала
                // An installed plate takes all the wear, and the early return leaves the
                // chestplate untouched.
                if (!c.isEmpty() && Plates.has(c)){
                    int lv = Plates.level(c);
                    int dmg = Plates.damage(c) + Math.max(1, (int) Math.ceil(wear));
                    // Reaching the maximum durability for the plate's level removes the plate;
                    // otherwise the summed damage is stored back with the same level.
                    if (dmg >= Plates.maxDur(lv)){
                        Plates.clear(c);
                        p.level().playSound(null, p.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 0.8f, 1.3f);
                        p.displayClientMessage(net.minecraft.network.chat.Component.literal("§cПлита разрушена"), true);
                    } else {
                        Plates.set(c, lv, dmg);
                        p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.35f, 1.8f);
                    }
                    Gear.touch(p);
                    return;
                }
                // The chestplate is worn only when no plate is installed.
                ItemStack ch = p.getItemBySlot(EquipmentSlot.CHEST);
                if (classOf(ch) > 0) ch.hurtAndBreak(Math.max(1, (int) Math.ceil(wear*0.5)), p, EquipmentSlot.CHEST);
            }
            case LEGS -> {
                ItemStack s = p.getItemBySlot(EquipmentSlot.LEGS);
                if (classOf(s) > 0) s.hurtAndBreak(Math.max(1, (int) Math.ceil(wear*0.5)), p, EquipmentSlot.LEGS);
            }
            // Arms have no armor slot, so they take no wear.
            default -> {} // руки без брони
        }
    }

    /** Активная защита зоны (плита приоритетнее нагрудника). null — гол. */
    private static Armor armorAt(Player p, Zone z){
        switch (z){
            case HEAD -> {
                ItemStack s = p.getItemBySlot(EquipmentSlot.HEAD);
                int k = classOf(s); return k>0 ? new Armor(k, cond(s)) : null;
            }
            case CHEST, STOMACH -> {
                ItemStack c = carrierOf(p);
                // The plate's level and condition stand in for armor, the same precedence wearZone
                // uses.
                if (!c.isEmpty() && Plates.has(c)) return new Armor(Plates.level(c), Plates.condition(c));
                ItemStack ch = p.getItemBySlot(EquipmentSlot.CHEST);
                int k = classOf(ch);
                // A carrier in the chest slot without a plate counts as no armor, even if classOf
                // would rate it.
                return (k>0 && !(ch.getItem() instanceof CarrierItem)) ? new Armor(k, cond(ch)) : null;
            }
            case LEGS -> {
                ItemStack s = p.getItemBySlot(EquipmentSlot.LEGS);
                int k = classOf(s); return k>0 ? new Armor(k, cond(s)) : null;
            }
            default -> { return null; }
        }
    }

    /** Шанс пробития: pen (класс пробития) vs cls (класс брони) + падение износом + тумблер. */
    public static double chance(int pen, int armorCls, float cond){
        // For example, class 4 against armor 3 at condition 0.5 gives d=1, base 0.65 and 0.65*1.45
        // = 0.9425. Class 2 against armor 5 gives 0 unless condition is under 0.15.
        int d = pen - armorCls;
        double base = d<=-3 ? 0.0 : d==-2 ? 0.02 : d==-1 ? 0.10 : d==0 ? 0.35 : d==1 ? 0.65 : d==2 ? 0.85 : 0.95;
        double c = base * (1.0 + (1.0 - cond) * 0.9); // изношенная броня пробивается легче
        // This is set before the admin scale, so the 0.03 is scaled too.
        if (base == 0.0 && cond < 0.15) c = 0.03;     // в дребезги разбитая броня даёт шанс «повезло»
        // The cap of 0.98 means penetration is never certain, even at the highest scale.
        return Math.max(0.0, Math.min(0.98, c * ovr("ballistics.penScale", 1.0)));
    }

    /** Итог попадания. Мутирует прочность брони зоны (ломает при исчерпании). */
    public static Result resolve(ServerPlayer p, Zone zone, Profile prof, double baseDamage, RandomSource r){
        // Урон по рукам и ногам ослаблен отдельным множителем
        double limb = (zone==Zone.ARMS||zone==Zone.LEGS) ? ovr("ballistics.limbMul",0.8) : 1.0;
        // With no armor, the profile damage applies straight, times the limb factor.
        Armor a = armorAt(p, zone);
        if (a == null){
            return new Result(zone, false, false, prof.dmg()*limb, 0, prof);
        }
        // The roll uses the condition from before this hit, because the wear is applied only
        // afterwards.
        boolean pen = r.nextDouble() < chance(prof.pen(), a.cls(), a.cond());
        double mul;
        if (pen){
            // Each armor class cuts 0.07, with a floor of 0.45: class 1 gives 0.78, class 5 gives
            // 0.50, and class 6 would give 0.43 but is raised to 0.45.
            mul = prof.dmg() * Math.max(0.45, 0.85 - 0.07*a.cls()) * limb;
        } else {
            // The blunt share for a stopped round depends on ammo type; on chest or stomach it is
            // scaled by 2 minus the carrier multiplier. For example, FMJ with a carrier multiplier
            // of 1.0 and profile damage 1.0 gives 0.18. The total is capped at 0.6, and profile
            // damage counts as at least 0.6.
            double blunt = (prof.type()==AmmoType.AP ? 0.24 : prof.type()==AmmoType.HP ? 0.12 : 0.18)
                * ovr("ballistics.bluntScale",1.0);
            if (zone==Zone.CHEST||zone==Zone.STOMACH){ // класс разгрузки влияет на тупой урон
                ItemStack c = carrierOf(p);
                if (c.getItem() instanceof CarrierItem ci) blunt *= (2.0 - Plates.carrierMul(ci.cls()));
            }
            mul = Math.min(0.6, blunt) * limb * Math.max(0.6, prof.dmg());
        }
        // Wear uses the raw base damage and the profile wear factor, not the multiplier worked out
        // above.
        wearZone(p, zone, baseDamage, prof.armorWear(), pen);
        return new Result(zone, true, pen, mul, a.cls(), prof);
    }

    // ---------- ОТМЕТКИ ОБРАБОТАННЫХ ПОПАДАНИЙ ----------

    private static final java.util.Map<java.util.UUID, long[]> HANDLED = new java.util.HashMap<>();

    /** Отмечает игрока как обработанного в текущем тике. */
    public static synchronized void mark(Player p){
        // Stores the current game time for this player, replacing any earlier stamp.
        HANDLED.put(p.getUUID(), new long[]{ p.level().getGameTime() });
    }
    public static synchronized boolean handled(Player p){
        long[] t = HANDLED.get(p.getUUID());
        // A stamp counts as handled in its own tick and in the tick after it.
        return t != null && p.level().getGameTime() - t[0] <= 1L;
    }
    /**
     * Only this method removes entries, so the map keeps one entry per player until forget is
     * called.
     */
    public static synchronized void forget(java.util.UUID id){ HANDLED.remove(id); }
}
