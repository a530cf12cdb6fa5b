/*
 * Builds a read-only summary of a TaCZ gun for display: Russian stat lines from the loaded gun,
 * bullet and ammo data, plus a list of attachments with a status line. The stats and built-in
 * attachments need only the gun id. The compatible-attachment scan also needs a real gun item
 * stack and asks the TaCZ gun API about every non-hidden attachment in the pack index. Any runtime
 * or linkage failure still yields a View, keeping whatever stats and attachments were gathered
 * before the failure.
 */
package com.example.servearms;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExtraDamage;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.GunReloadTime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class BenchGunDetails {
    private BenchGunDetails() {
    }

    /**
     * Stats are display lines in insertion order, attachments end up sorted, and attachmentStatus
     * is one line describing how far the compatibility check got.
     */
    record View(List<String> stats, List<Attachment> attachments, String attachmentStatus) {
    }

    /**
     * builtIn marks attachments the gun data declares as built in. Icon is a count-one attachment
     * stack built from the id.
     */
    record Attachment(String id, String name, String type, ItemStack icon, boolean builtIn) {
    }

    /**
     * A malformed gunId makes ResourceLocation.parse throw, which the outer catch turns into an
     * error View. An empty or non-gun stack still returns stats and built-ins.
     */
    static View inspect(String gunId, ItemStack gun) {
        List<String> stats = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        try {
            CommonGunIndex index = TimelessAPI.getCommonGunIndex(ResourceLocation.parse(gunId)).orElse(null);
            // With no gun index or gun data, a fixed placeholder View is returned that asks the
            // user to wait for pack sync.
            if (index == null || index.getGunData() == null) {
                return new View(List.of("Данные TaCZ ещё не загружены.", "Повторите после синхронизации паков (R)."),
                        List.of(), "Нет данных о совместимости.");
            }

            GunData data = index.getGunData();
            BulletData bullet = index.getBulletData();
            stats.add("Базовые данные оружия из загруженного пака TaCZ");
            if (bullet != null) {
                stats.add("Урон одного снаряда: " + number(bullet.getDamageAmount()) + " ХП");
                stats.add("Снарядов за выстрел: " + bullet.getBulletAmount());
                stats.add("Начальная скорость (TaCZ): " + number(bullet.getSpeed()));
                stats.add("Время жизни снаряда: " + number(bullet.getLifeSecond()) + " с");
                ExtraDamage extra = bullet.getExtraDamage();
                if (extra != null) {
                    stats.add("Множитель попадания в голову: ×" + number(extra.getHeadShotMultiplier()));
                    // Armor ignore is a fraction, so 0.25 is shown as "25%".
                    stats.add("Игнорирование брони: " + number(extra.getArmorIgnore() * 100.0F) + "%");
                    if (extra.getDamageAdjust() != null && !extra.getDamageAdjust().isEmpty()) {
                        stats.add("Урон по дистанции (точки из пака):");
                        for (ExtraDamage.DistanceDamagePair point : extra.getDamageAdjust()) {
                            stats.add("  " + number(point.getDistance()) + " блоков → "
                                    + number(point.getDamage()) + " ХП");
                        }
                    } else {
                        stats.add("Падение урона по дистанции: нет точек в данных пака");
                    }
                }
            } else {
                stats.add("Параметры снаряда: нет данных");
            }
            stats.add("Темп огня: " + data.getRoundsPerMinute() + " выстр./мин");
            if (data.getFireModeSet() != null) {
                for (FireMode mode : data.getFireModeSet()) {
                    stats.add("  " + modeName(mode.toString()) + ": "
                            + data.getRoundsPerMinute(mode) + " выстр./мин");
                }
            }
            stats.add("Магазин: " + data.getAmmoAmount() + " патронов");
            // String.valueOf yields the text "null" for a missing ammo id. It is replaced by
            // "translated name · id" only when an ammo index with a pojo is found.
            String ammo = String.valueOf(data.getAmmoId());
            if (data.getAmmoId() != null) {
                CommonAmmoIndex ammoIndex = TimelessAPI.getCommonAmmoIndex(data.getAmmoId()).orElse(null);
                if (ammoIndex != null && ammoIndex.getPojo() != null) {
                    ammo = Component.translatable(ammoIndex.getPojo().getName()).getString()
                            + " · " + data.getAmmoId();
                }
            }
            stats.add("Боеприпас: " + ammo);
            stats.add("Прицеливание: " + number(data.getAimTime()) + " с");
            if (data.getReloadData() != null && data.getReloadData().getFeed() != null) {
                GunReloadTime reload = data.getReloadData().getFeed();
                stats.add("Перезарядка с пустым магазином: " + number(reload.getEmptyTime()) + " с");
                stats.add("Тактическая перезарядка: " + number(reload.getTacticalTime()) + " с");
            }
            stats.add("Это базовые параметры: итоговый урон зависит от брони,");
            stats.add("дистанции, точки попадания, обвесов и серверных правил.");

            // Built-in ids are remembered so the pack scan below does not list the same attachment
            // twice.
            Set<String> builtInIds = new HashSet<>();
            if (data.getBuiltInAttachments() != null) {
                for (Map.Entry<AttachmentType, ResourceLocation> entry : data.getBuiltInAttachments().entrySet()) {
                    ResourceLocation id = entry.getValue();
                    if (id == null) continue;
                    builtInIds.add(id.toString());
                    CommonAttachmentIndex index2 = TimelessAPI.getCommonAttachmentIndex(id).orElse(null);
                    // Without an attachment index, the raw id is used as the display name.
                    String name = index2 == null ? id.toString()
                            : Component.translatable(index2.getPojo().getName()).getString();
                    attachments.add(new Attachment(id.toString(), name, entry.getKey().getSerializedName(),
                            AttachmentItemBuilder.create().setId(id).setCount(1).build(), true));
                }
            }

            IGun api = IGun.getIGunOrNull(gun);
            // The compatibility check needs an IGun-backed, non-empty stack. Otherwise the
            // built-ins gathered so far are returned with an explanatory status.
            if (api == null || gun.isEmpty()) {
                return new View(stats, attachments, "Нет предмета оружия для проверки совместимости.");
            }
            int skipped = 0;
            for (Map.Entry<ResourceLocation, CommonAttachmentIndex> entry : TimelessAPI.getAllCommonAttachmentIndex()) {
                CommonAttachmentIndex pack = entry.getValue();
                // Hidden attachments, entries without a pojo, and built-ins are left out of the
                // compatible list.
                if (pack == null || pack.getPojo() == null || pack.getPojo().isHidden()
                        || builtInIds.contains(entry.getKey().toString())) continue;
                // A per-entry catch means one broken attachment only raises the skipped count
                // instead of aborting the whole scan.
                try {
                    ItemStack addon = AttachmentItemBuilder.create().setId(entry.getKey()).setCount(1).build();
                    if (!addon.isEmpty() && api.allowAttachment(gun, addon)) {
                        attachments.add(new Attachment(entry.getKey().toString(),
                                Component.translatable(pack.getPojo().getName()).getString(),
                                pack.getType().getSerializedName(), addon, false));
                    }
                } catch (RuntimeException | LinkageError broken) {
                    skipped++;
                }
            }
            // Natural Boolean order puts false first, so reversing it lists built-ins before the
            // rest. Ties are then ordered by type string, then by display name.
            attachments.sort(Comparator.comparing(Attachment::builtIn).reversed()
                    .thenComparing(Attachment::type).thenComparing(Attachment::name));
            String status = skipped == 0
                    ? "Совместимость проверена TaCZ для этого оружия."
                    : "Совместимость проверена TaCZ; недоступных записей: " + skipped;
            return new View(stats, attachments, status);
        } catch (RuntimeException | LinkageError broken) {
            stats.add("Данные TaCZ недоступны: " + broken.getClass().getSimpleName());
            return new View(stats, attachments, "Совместимость пока не удалось проверить. Нажмите R.");
        }
    }

    /**
     * Formats with two decimals and a dot separator, then strips trailing zeros and a trailing
     * dot: 2.50 becomes "2.5", 10.00 becomes "10", and 0.00 becomes "0". NaN and infinities give a
     * placeholder text. Float arguments are widened, so the same rules apply to them.
     */
    static String number(double value) {
        if (!Double.isFinite(value)) return "нет данных";
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Maps the fire mode's toString case-insensitively to a Russian label. Unknown modes are
     * returned unchanged.
     */
    private static String modeName(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "semi", "single" -> "Одиночный";
            case "burst" -> "Очередь";
            case "auto" -> "Автоматический";
            default -> value;
        };
    }
}
