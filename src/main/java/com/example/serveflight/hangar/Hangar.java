/*
 * Keeps a server-side ledger of owned aircraft and ties each record to a live entity through owner
 * and sid keys written into the entity's persistent data. A record moves between STORED (a saved
 * entity snapshot), OUT (a live entity whose UUID is remembered) and WRECK (neither). Purchases,
 * free grants, spawning, storing, insurance restore, loss declaration and release each check a
 * record's state and then change it. Bases are looked up by dimension, faction and distance, and
 * prices are scaled by the economy index. The entity-leave hook and the periodic position refresh
 * keep OUT records in step with the world.
 */
package com.example.serveflight.hangar;

import com.example.serveflight.entity.DyeableVehicleEntity;
import com.example.serveflight.entity.InventoryVehicleEntity;
import com.example.serveflight.entity.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Сервис ангара: покупка, выдача, хранение, страхование и ремонт самолётов.
 *
 * <p>Запись о самолёте связана с сущностью через sid в её постоянных данных.
 */
public final class Hangar {
    /**
     * Holds only static members, so no instances are created.
     */
    private Hangar() {}

    /**
     * Persistent-data keys: the owner UUID, the sid that links the entity to its ledger record,
     * and the owner's country string.
     */
    public static final String K_OWNER = "sf_owner";
    public static final String K_SID = "sf_sid";
    public static final String K_COUNTRY = "tn_country";

    /**
     * Returns null for unowned entities, so callers can tell free aircraft from owned ones.
     */
    public static UUID ownerOf(Entity e) {
        CompoundTag pd = e.getPersistentData();
        return pd.hasUUID(K_OWNER) ? pd.getUUID(K_OWNER) : null;
    }

    public static boolean isOwned(Entity e) {
        return e.getPersistentData().hasUUID(K_OWNER);
    }

    /**
     * Checks run in a fixed order: unowned or client-side, then a missing user, then the owner,
     * then an operator bypass, then the owner's trust list.
     */
    public static boolean mayUse(Entity plane, Entity who) {
        UUID owner = ownerOf(plane);
        // The client side always answers true, so the real decision is made only on the server.
        if (owner == null || plane.level().isClientSide) return true;
        if (who == null) return false;
        if (who.getUUID().equals(owner)) return true;
        // Permission level 2 is the usual operator level; the bypass applies only when the config
        // enables it.
        if (HangarConfig.get().operatorsBypassOwner
                && who instanceof ServerPlayer sp && sp.hasPermissions(2)) return true;
        MinecraftServer s = plane.level().getServer();
        // Without a server the trust list cannot be read, so the answer is false.
        return s != null && HangarData.get(s).isTrusted(owner, who.getUUID());
    }

    public static boolean mayPlaceItem(Player p) {
        if (!HangarConfig.get().placeItemsOperatorsOnly) return true;
        // Non-server players (client-side calls) are never blocked; on the server, operators only
        // applies when the config flag is set.
        return !(p instanceof ServerPlayer sp) || sp.hasPermissions(2);
    }

    /** Кулаком чужой самолёт не ломают. */
    public static boolean blocksMelee(Entity plane, Entity attacker) {
        // All four conditions must hold. Example: an untrusted player 5 blocks from an owned plane
        // is blocked; the same player at 7 blocks is not, because the 6-block limit fails.
        return HangarConfig.get().protectFromMelee && isOwned(plane)
                && attacker instanceof Player && attacker.distanceTo(plane) <= 6.0f
                && !mayUse(plane, attacker);
    }

    // ===== Базы =====

    private static HangarData.Base spawnBase(MinecraftServer s) {
        // Builds a fallback base centred on the overworld's shared spawn, offset by 0.5 to the
        // block centre.
        ServerLevel ow = s.overworld();
        BlockPos sp = ow.getSharedSpawnPos();
        HangarData.Base b = new HangarData.Base();
        b.name = "spawn";
        b.dim = ow.dimension().location().toString();
        b.x = sp.getX() + 0.5;
        b.z = sp.getZ() + 0.5;
        // The heightmap is read only when the spawn chunk is loaded; otherwise the stored spawn Y
        // is used as is.
        b.y = ow.hasChunkAt(sp)
                ? ow.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp).getY()
                : sp.getY();
        b.radius = HangarConfig.get().defaultBaseRadius;
        return b;
    }

    /**
     * When bases are configured, the stored list itself is returned; otherwise a new one-element
     * list holding the spawn base is returned, so adding to it changes nothing.
     */
    public static List<HangarData.Base> allBases(MinecraftServer s) {
        HangarData d = HangarData.get(s);
        if (!d.bases.isEmpty()) return d.bases;
        List<HangarData.Base> l = new ArrayList<>();
        l.add(spawnBase(s));
        return l;
    }

    /** Ближайший ангар в радиусе. Если задана фракция — только её ангары (общие всегда годятся). */
    public static HangarData.Base baseNear(MinecraftServer s, ResourceKey<Level> dim, Vec3 pos, String country) {
        String dimId = dim.location().toString();
        HangarData.Base best = null;
        double bestD = Double.MAX_VALUE;
        for (HangarData.Base b : allBases(s)) {
            if (!b.dim.equals(dimId)) continue;
            // A base with an empty country is shared and accepts any faction; a null country skips
            // the filter altogether.
            if (country != null && !b.country.isEmpty() && !b.country.equalsIgnoreCase(country)) continue;
            double dx = pos.x - b.x, dz = pos.z - b.z;
            double dd = dx * dx + dz * dz;
            // Squares are compared to avoid a square root. Example: radius 50 and an offset of
            // (30, 40) gives dd = 2500, which is not above 2500, so it passes.
            if (dd > (double) b.radius * b.radius || Math.abs(pos.y - b.y) > 64) continue;
            if (dd < bestD) { bestD = dd; best = b; }
        }
        return best;
    }

    /** На базе — без проверки фракции. */
    public static boolean inBase(Entity e) {
        MinecraftServer s = e.level().getServer();
        return s != null && baseNear(s, e.level().dimension(), e.position(), null) != null;
    }

    /** Уровень по id из записи об ангаре. */
    private static ServerLevel levelOf(MinecraftServer s, String dim) {
        // Gives null for an unparsable id or a dimension the server does not have loaded.
        ResourceLocation id = ResourceLocation.tryParse(dim);
        return id == null ? null : s.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    // ===== Цены =====

    /** Базовая цена покупки из конфига. */
    public static double basePrice(String type) {
        // A type missing from the config costs 100; negative configured prices are clamped to 0.
        Double p = HangarConfig.get().prices.get(type);
        return p == null ? 100 : Math.max(0.0, p);
    }

    /** Цена покупки по текущему индексу цен. */
    public static double purchasePrice(MinecraftServer s, String type) {
        // Example: a base price of 200 with an index of 1.5 gives 300.
        return basePrice(type) * HangarEconomy.index(s);
    }

    public static double insurancePrice(MinecraftServer s, String type) {
        // Example: base 200, insuranceFraction 0.25 and index 2 gives 100.
        return basePrice(type) * HangarConfig.get().insuranceFraction * HangarEconomy.index(s);
    }

    /** Стоимость ремонта доли повреждений ({@code fraction} 0..1). */
    public static double repairPrice(MinecraftServer s, String type, double fraction) {
        // A negative fraction is clamped to 0, but values above 1 are not capped. Example: base
        // 200, fraction 0.25, repairFraction 0.5 and index 1 gives 25.
        return basePrice(type) * Math.max(0.0, fraction) * HangarConfig.get().repairFraction
                * HangarEconomy.index(s);
    }

    private static String typeId(Entity e) {
        // The registry key string, such as a namespaced id, is also the key used in the price
        // config.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    // ===== Ремонт =====

    /** Потолок HP для текущего места: ангар / поле / запрет. Чужие самолёты — без ограничений. */
    public static float repairCap(VehicleEntity v) {
        // Unowned planes and client-side calls get a full cap, and so do owned planes at any base.
        if (!isOwned(v) || v.level().isClientSide) return 1f;
        if (inBase(v)) return 1f;
        HangarConfig c = HangarConfig.get();
        // Away from a base, the cap is the configured field maximum clamped to 0..1, or 0 if field
        // repair is disabled.
        return c.fieldRepairAllowed ? (float) Math.max(0.0, Math.min(1.0, c.fieldRepairMaxHealth)) : 0f;
    }

    /**
     * Списание за ремонтный шаг: {@code step} — доля HP, восстанавливаемая за этот шаг.
     * Возвращает реально восстановленную долю; на базе при нехватке средств — 0.
     */
    public static float repairStep(VehicleEntity v, Player player, float step) {
        // Only owned planes repaired by a server player at a base are charged; in every other case
        // the full step passes through.
        if (!isOwned(v) || !(player instanceof ServerPlayer sp)) return step;
        if (!inBase(v)) return step; // в поле — потолком управляет repairCap, тут не трогаем
        MinecraftServer s = sp.server;
        // The step is priced as a damage fraction, so a 0.1 step costs a tenth of a full repair.
        double cost = repairPrice(s, typeId(v), step);
        // On success the full step is granted; partial charging never happens.
        if (HangarEconomy.charge(sp, cost, "Ремонт самолёта (ангар)")) return step;
        sp.displayClientMessage(Component.literal("§cНедостаточно средств на ремонт: нужно "
                + HangarEconomy.fmt(sp, cost)), true);
        return 0f;
    }

    // ===== Покупка / выдача =====

    /** Номер скина по стране владельца; неизвестная страна — 0. */
    private static int skinId(String country) {
        // Matching is case-insensitive; null and unlisted countries map to 0.
        if (country == null) return 0;
        return switch (country.toLowerCase(java.util.Locale.ROOT)) {
            case "ru" -> 3;
            case "eu" -> 1;
            case "usa" -> 2;
            default -> 0;
        };
    }

    /**
     * Writes the owner, the sid and the country into persistent data, then sets the skin and the
     * custom name. spawn calls it for both relocated and newly built entities.
     */
    private static void mark(Entity e, ServerPlayer owner, HangarData.Plane pl) {
        CompoundTag pd = e.getPersistentData();
        pd.putUUID(K_OWNER, owner.getUUID());
        pd.putUUID(K_SID, pl.sid);
        String country = HangarEconomy.countryOf(owner);
        // An empty country or "*" leaves any earlier country tag untouched instead of writing it.
        if (!country.isEmpty() && !country.equals("*")) pd.putString(K_COUNTRY, country);
        if (e instanceof DyeableVehicleEntity dv) {
            // With skinByCountry off, every dyeable plane gets skin 0.
            dv.setSkin(HangarConfig.get().skinByCountry ? skinId(country) : 0);
        }
        if (!pl.name.isEmpty()) e.setCustomName(Component.literal(pl.name));
    }

    /** Снимок свежей сущности самолёта заданного типа (в мир не добавляется). */
    private static CompoundTag fresh(MinecraftServer s, String type) {
        // Creates a throwaway entity in the overworld only to serialise its default state. Returns
        // null for an unparsable id, an unknown type, a non-vehicle type, or a failed save.
        ResourceLocation id = ResourceLocation.tryParse(type);
        if (id == null) return null;
        Optional<EntityType<?>> t = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (t.isEmpty()) return null;
        Entity e = t.get().create(s.overworld());
        if (!(e instanceof VehicleEntity)) return null;
        CompoundTag tag = new CompoundTag();
        return e.save(tag) ? tag : null;
    }

    /** Запомнить, где самолёт сейчас. */
    private static void note(HangarData.Plane pl, Entity e) {
        // Records the dimension id and coordinates so error messages and the refresh pass can
        // report a last known position.
        pl.dim = e.level().dimension().location().toString();
        pl.x = e.getX();
        pl.y = e.getY();
        pl.z = e.getZ();
    }

    /** Найти сущность по UUID в уже загруженных чанках. */
    public static Entity findEntity(MinecraftServer s, UUID id) {
        // Searches every level, but only entities already loaded; entities marked removed are
        // treated as absent.
        if (id == null) return null;
        for (ServerLevel l : s.getAllLevels()) {
            Entity e = l.getEntity(id);
            if (e != null && !e.isRemoved()) return e;
        }
        return null;
    }

    /** Сколько самолётов есть у игрока (все состояния). */
    public static int count(HangarData d, UUID owner) {
        // Counts records in every state, wrecks included, so wrecks also use up the per-player
        // limit.
        return d.of(owner).size();
    }

    /** Купить самолёт. Возвращает ошибку или null при успехе. */
    public static String buy(ServerPlayer p, String type) {
        MinecraftServer s = p.server;
        HangarConfig cfg = HangarConfig.get();
        // Only types that have a price entry can be bought.
        if (!cfg.prices.containsKey(type)) return "Этот тип нельзя купить: " + type;
        HangarData d = HangarData.get(s);
        if (count(d, p.getUUID()) >= cfg.maxPerPlayer) {
            return "Лимит самолётов: " + cfg.maxPerPlayer + ". Освободите место: /hangar release";
        }
        double price = purchasePrice(s, type);
        if (!HangarEconomy.canAfford(p, price)) {
            return "Недостаточно средств: нужно " + HangarEconomy.fmt(p, price);
        }
        // The snapshot is built before charging, so a failure to create it costs nothing.
        CompoundTag tag = fresh(s, type);
        if (tag == null) return "Не удалось создать самолёт типа " + type;
        // The charge result is checked as well, because the earlier affordability check alone does
        // not guarantee that charge succeeds.
        if (!HangarEconomy.charge(p, price, "Покупка самолёта " + type)) {
            return "Недостаточно средств: нужно " + HangarEconomy.fmt(p, price);
        }
        HangarData.Plane pl = new HangarData.Plane();
        pl.type = type;
        pl.data = tag;
        // New purchases start in the hangar; the player must spawn them at a base.
        pl.state = HangarData.State.STORED;
        d.of(p.getUUID()).add(pl);
        d.setDirty();
        return null;
    }

    /** Выдать самолёт игроку бесплатно. */
    public static String give(MinecraftServer s, ServerPlayer target, String type, boolean force) {
        HangarData d = HangarData.get(s);
        // force skips the per-player limit. No price is charged, and the type need not be listed
        // in the price config.
        if (!force && count(d, target.getUUID()) >= HangarConfig.get().maxPerPlayer) {
            return "У игрока достигнут лимит самолётов";
        }
        CompoundTag tag = fresh(s, type);
        if (tag == null) return "Нет такой техники ServerFlight: " + type;
        HangarData.Plane pl = new HangarData.Plane();
        pl.type = type;
        pl.data = tag;
        d.of(target.getUUID()).add(pl);
        d.setDirty();
        return null;
    }

    /** Выкатить самолёт из ангара владельцу. */
    public static String spawn(ServerPlayer p, HangarData.Plane pl) {
        MinecraftServer s = p.server;
        HangarData d = HangarData.get(s);
        String country = HangarEconomy.countryOf(p);
        // Operators may use any faction's base; other players are limited to their own faction's
        // bases and shared ones.
        HangarData.Base b = baseNear(s, p.level().dimension(), p.position(),
                p.hasPermissions(2) ? null : country);
        if (b == null) return "Вы не на базе. Подойдите к точке выдачи (/hangar bases).";
        ServerLevel level = levelOf(s, b.dim);
        if (level == null) return "Измерение базы недоступно";

        if (pl.state == HangarData.State.WRECK) {
            return "Самолёт уничтожен. Верните его за страховку: /hangar restore";
        }
        if (pl.state == HangarData.State.OUT) {
            // An OUT record is served by moving its existing entity rather than creating a copy.
            Entity ex = findEntity(s, pl.entity);
            if (ex == null) {
                return "Самолёт не найден в загруженных чанках (последняя позиция "
                        + (int) pl.x + " " + (int) pl.y + " " + (int) pl.z
                        + "). Подлетите ближе или объявите потерянным: /hangar lost";
            }
            if (ex.level() != level) return "Самолёт в другом измерении";
            if (!ex.getPassengers().isEmpty()) return "В самолёте есть экипаж";
            // place moves the entity while it tries spots, so the original pose is saved and
            // restored if no spot is free.
            double ox = ex.getX(), oy = ex.getY(), oz = ex.getZ();
            float oyaw = ex.getYRot(), opitch = ex.getXRot();
            if (!place(level, ex, b)) { ex.moveTo(ox, oy, oz, oyaw, opitch); return "У точки выдачи нет свободного места"; }
            ex.setDeltaMovement(Vec3.ZERO);
            mark(ex, p, pl);
            note(pl, ex);
            d.setDirty();
            return null;
        }

        // STORED: собираем новую сущность из сохранённого снимка
        if (pl.data == null) return "Запись повреждена, обратитесь к оператору";
        // The copy keeps the stored snapshot intact if creating or placing the entity fails.
        Optional<Entity> opt = EntityType.create(pl.data.copy(), level);
        if (opt.isEmpty()) return "Не удалось собрать самолёт из ангара";
        Entity e = opt.get();
        e.setUUID(UUID.randomUUID()); // свежий UUID в мире, sid в тегах — прежний
        // If placement fails, the record is still STORED with its data, so nothing has to be
        // rolled back.
        if (!place(level, e, b)) return "У точки выдачи нет свободного места";
        e.setDeltaMovement(Vec3.ZERO);
        mark(e, p, pl);
        // Сначала перевод записи в OUT, и лишь при неудачном addFreshEntity — откат.
        HangarData.State oldState = pl.state;
        // The snapshot is kept so it can be put back if the world rejects the entity.
        CompoundTag oldData = pl.data;
        pl.state = HangarData.State.OUT;
        pl.entity = e.getUUID();
        pl.data = null;
        note(pl, e);
        if (!level.addFreshEntity(e)) {
            pl.state = oldState; pl.entity = null; pl.data = oldData;
            return "Не удалось поставить самолёт в мир";
        }
        mark(e, p, pl); // повторно — после добавления в мир
        d.setDirty();
        return null;
    }

    /**
     * Tries the base centre at the base Y, then 8 points on a ring at 8 blocks and 8 points at 16
     * blocks, which is at most 17 spots. Example: r = 1, i = 2 gives an angle of π/2, so the spot
     * is (b.x, b.z + 8). Returns on the first spot without collisions.
     */
    private static boolean place(ServerLevel level, Entity e, HangarData.Base b) {
        // Сначала пытаемся встать в сам центр, потом кольца на 8 м наружу. Точки колец
        // проверяются только в загруженных чанках, иначе высота берётся вслепую.
        for (int r = 0; r <= 2; r++) {
            int n = r == 0 ? 1 : 8;
            for (int i = 0; i < n; i++) {
                double ang = Math.PI * i / 4;
                double cx = b.x + Math.cos(ang) * r * 8;
                double cz = b.z + Math.sin(ang) * r * 8;
                double cy = b.y;
                if (r > 0) {
                    BlockPos bp = BlockPos.containing(cx, b.y, cz);
                    // Ring points in unloaded chunks are skipped, because their height would not
                    // be reliable.
                    if (!level.hasChunkAt(bp)) continue;
                    cy = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp).getY();
                }
                e.moveTo(cx, cy, cz, b.yaw, 0f);
                // The check uses the bounding box at the position just set by moveTo, which is why
                // the move comes first.
                if (level.noCollision(e, e.getBoundingBox())) return true;
            }
        }
        return false;
    }

    /** Загнать самолёт в ангар (удалить из мира, забрать состояние). */
    public static String store(ServerPlayer p, HangarData.Plane pl) {
        MinecraftServer s = p.server;
        // Only OUT records can be stored; the other two states each have their own message.
        if (pl.state != HangarData.State.OUT) {
            return pl.state == HangarData.State.STORED ? "Самолёт уже в ангаре" : "Самолёт уничтожен";
        }
        Entity e = findEntity(s, pl.entity);
        if (e == null) {
            return "Самолёт не найден в загруженных чанках (последняя позиция "
                    + (int) pl.x + " " + (int) pl.y + " " + (int) pl.z + ")";
        }
        if (!e.getPassengers().isEmpty()) return "В самолёте есть экипаж";
        // The 64-block limit uses straight-line distance between the entity and the player.
        if (e.distanceTo(p) > 64) return "Самолёт слишком далеко от вас";
        if (HangarConfig.get().storeOnlyAtBase && !inBase(e)) return "Сдать самолёт можно только на базе";
        CompoundTag tag = new CompoundTag();
        // The entity is saved before anything changes; if saving fails, both the record and the
        // entity stay as they were.
        if (!e.save(tag)) return "Не удалось сохранить самолёт";
        note(pl, e);
        pl.data = tag;
        // The record becomes STORED before discard, so onLeave for this entity finds no OUT record
        // and does not mark it as a wreck.
        pl.state = HangarData.State.STORED;
        pl.entity = null;
        // Shut down before the entity is discarded.
        if (e instanceof InventoryVehicleEntity iv) iv.night().shutdown();
        e.discard();
        HangarData.get(s).setDirty();
        return null;
    }

    /** Восстановить уничтоженный самолёт за страховку. */
    public static String restore(ServerPlayer p, HangarData.Plane pl) {
        MinecraftServer s = p.server;
        // Only wrecks can be restored; a restored plane comes back as a fresh default snapshot,
        // not its old state.
        if (pl.state != HangarData.State.WRECK) return "Самолёт не уничтожен";
        double price = insurancePrice(s, pl.type);
        if (!HangarEconomy.canAfford(p, price)) {
            return "Страховка " + HangarEconomy.fmt(p, price) + " — недостаточно средств";
        }
        // As in buy, the snapshot is built before charging, so a creation failure costs nothing.
        CompoundTag tag = fresh(s, pl.type);
        if (tag == null) return "Не удалось создать самолёт";
        if (!HangarEconomy.charge(p, price, "Страховка самолёта " + pl.type)) {
            return "Страховка " + HangarEconomy.fmt(p, price) + " — недостаточно средств";
        }
        pl.data = tag;
        pl.state = HangarData.State.STORED;
        pl.entity = null;
        HangarData.get(s).setDirty();
        return null;
    }

    /** Объявить потерянный самолёт уничтоженным. */
    public static String lost(ServerPlayer p, HangarData.Plane pl) {
        // A plane counts as lost only if it cannot be found in loaded chunks; a loaded plane gets
        // its position back instead.
        if (pl.state != HangarData.State.OUT) return "Самолёт не в воздухе";
        Entity e = findEntity(p.server, pl.entity);
        if (e != null) return "Самолёт найден: " + typeId(e) + " на " + (int) e.getX()
                + " " + (int) e.getY() + " " + (int) e.getZ() + " — используйте /hangar spawn";
        // The record becomes a WRECK with no data, and only restore can bring it back.
        pl.state = HangarData.State.WRECK;
        pl.entity = null;
        pl.data = null;
        HangarData.get(p.server).setDirty();
        return null;
    }

    /** Навсегда удалить запись из ангара. */
    public static String release(ServerPlayer p, HangarData.Plane pl) {
        // OUT records cannot be released; stored and wrecked records can.
        if (pl.state == HangarData.State.OUT) return "Сначала сдайте самолёт в ангар или объявите потерянным";
        HangarData d = HangarData.get(p.server);
        d.of(p.getUUID()).remove(pl);
        d.setDirty();
        return null;
    }

    /** Отремонтировать ближайший свой самолёт на базе за деньги. Возвращает ошибку или null. */
    public static String repairNearest(ServerPlayer p) {
        MinecraftServer s = p.server;
        HangarData d = HangarData.get(s);
        VehicleEntity best = null;
        HangarData.Plane bestPl = null;
        // The starting best is 144, the square of 12 blocks, so only planes closer than 12 blocks
        // count.
        double bestD = 12 * 12;
        for (HangarData.Plane pl : d.of(p.getUUID())) {
            if (pl.state != HangarData.State.OUT) continue;
            Entity e = findEntity(s, pl.entity);
            // Records whose entity is not loaded, or is not a vehicle, are skipped.
            if (e instanceof VehicleEntity v) {
                double dd = v.distanceToSqr(p);
                if (dd < bestD) { bestD = dd; best = v; bestPl = pl; }
            }
        }
        if (best == null) return "Рядом (12 блоков) нет вашего самолёта";
        if (!inBase(best)) return "Платный ремонт доступен только на базе";
        // The player may sit in the plane, but any other crew blocks the repair.
        if (!best.getPassengers().isEmpty() && !best.hasPassenger(p)) return "В самолёте чужой экипаж";
        // Health is treated as a fraction where 1 is full. Example: health 0.6 leaves 0.4 missing,
        // which is priced at 0.4 of a full repair.
        float missing = 1f - best.getHealth();
        if (missing <= 0.001f) return "Самолёт цел";
        double price = repairPrice(s, bestPl.type, missing);
        // Short-circuiting means charge is tried only after canAfford passes; either failure gives
        // the same message.
        if (!HangarEconomy.canAfford(p, price)
                || !HangarEconomy.charge(p, price, "Ремонт самолёта " + bestPl.type)) {
            return "Ремонт стоит " + HangarEconomy.fmt(p, price) + " — недостаточно средств";
        }
        best.setHealth(1f);
        p.sendSystemMessage(Component.literal("§aСамолёт отремонтирован за " + HangarEconomy.fmt(p, price)
                + " §7(индекс цен " + String.format(java.util.Locale.ROOT, "%.2f", HangarEconomy.index(s)) + ")"));
        return null;
    }

    // ===== Гигиена: потеря учёта и устаревшие записи =====

    /**
     * Сущность самолёта покидает мир. Если причина удаления — уничтожение, запись OUT,
     * привязанная к этой сущности, переходит в WRECK, а владелец в сети получает сообщение.
     */
    public static void onLeave(Entity e) {
        // Only entities carrying a sid, and only on the server, are considered.
        CompoundTag pd = e.getPersistentData();
        if (!pd.hasUUID(K_SID) || e.level().isClientSide) return;
        var r = e.getRemovalReason();
        // Only removal reasons that destroy the entity count, so unloading a chunk or changing
        // dimension leaves the record OUT.
        if (r == null || !r.shouldDestroy()) return;
        MinecraftServer s = e.level().getServer();
        if (s == null) return;
        HangarData d = HangarData.get(s);
        HangarData.Plane pl = d.bySid(pd.getUUID(K_SID));
        // Records that are already stored or wrecked are left alone, which covers the discard done
        // by store.
        if (pl == null || pl.state != HangarData.State.OUT) return;
        if (!e.getUUID().equals(pl.entity)) return; // другая сущность с тем же sid — не наша
        // The last position is kept so the wreck's location stays known.
        note(pl, e);
        pl.state = HangarData.State.WRECK;
        pl.entity = null;
        pl.data = null;
        d.setDirty();
        UUID owner = ownerOf(e);
        // The message is sent only if the owner is online at that moment.
        ServerPlayer op = owner == null ? null : s.getPlayerList().getPlayer(owner);
        if (op != null) {
            op.sendSystemMessage(Component.literal("§cВаш самолёт уничтожен. Вернуть в ангар за страховку: "
                    + "§f/hangar restore §7(" + HangarEconomy.fmt(op, insurancePrice(s, pl.type)) + ")"));
        }
    }

    /** Соответствует ли сущность своей записи в ангаре. */
    public static boolean isValidEntity(Entity e, MinecraftServer s) {
        // Entities without a sid always pass. An entity with a sid but no matching record also
        // passes.
        CompoundTag pd = e.getPersistentData();
        if (!pd.hasUUID(K_SID)) return true; // не наш — не наше дело
        HangarData.Plane pl = HangarData.get(s).bySid(pd.getUUID(K_SID));
        // With a record, the entity is valid only if the record is OUT and names this exact entity
        // UUID; copies or leftovers from a STORED or WRECK record fail.
        return pl == null || pl.state == HangarData.State.OUT && e.getUUID().equals(pl.entity);
    }

    /**
     * Освежает сохранённые позиции OUT-самолётов по живым сущностям в загруженных чанках,
     * если самолёт сместился больше чем на 4 блока или сменил измерение.
     */
    public static void refreshPositions(MinecraftServer s) {
        // Loops over every owner's records; only OUT records with a loaded entity are checked.
        HangarData d = HangarData.get(s);
        boolean dirty = false;
        for (List<HangarData.Plane> l : d.planes.values()) {
            for (HangarData.Plane pl : l) {
                if (pl.state != HangarData.State.OUT) continue;
                Entity e = findEntity(s, pl.entity);
                if (e == null) continue;
                // Uses Manhattan distance. Example: a move of (3, 2, 0) sums to 5, which is above
                // 4, so the record is updated; a move of (2, 1, 1) sums to 4 and is ignored.
                if (Math.abs(e.getX() - pl.x) + Math.abs(e.getY() - pl.y) + Math.abs(e.getZ() - pl.z) > 4
                        || !e.level().dimension().location().toString().equals(pl.dim)) {
                    note(pl, e);
                    dirty = true;
                }
            }
        }
        // The data is marked dirty once, and only if at least one record changed.
        if (dirty) d.setDirty();
    }
}
