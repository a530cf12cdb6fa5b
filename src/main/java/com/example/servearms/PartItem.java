/*
 * Item for a single weapon attachment, holding one Roster.Att and showing it in the hover tooltip.
 * appendHoverText first adds a gold slot line through slotName, then one line per stat modifier.
 * For each modifier, modText turns the key and multiplier into a label and good picks green or
 * red.
 */
package com.example.servearms;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** An attachable weapon part. Its tooltip lists the slot and stat modifiers. */
final class PartItem extends Item {
    /**
     * Source of both the slot key and the mods map read on every tooltip render.
     */
    final Roster.Att att;

    PartItem(Roster.Att a) {
        // Each stack holds only one part.
        super(new Properties().stacksTo(1));
        this.att = a;
    }

    /**
     * Maps the known slot keys to display labels; any other key is shown exactly as given.
     */
    static String slotName(String s) {
        return switch (s) {
            case "optic" -> "Прицел";
            case "muzzle" -> "Дульное устройство";
            case "mag" -> "Магазин";
            case "grip" -> "Рукоять";
            case "stock" -> "Приклад";
            case "laser" -> "Целеуказатель";
            default -> s;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("Слот: " + slotName(att.slot())).withStyle(ChatFormatting.GOLD));
        for (var e : att.mods().entrySet()) {
            String txt = modText(e.getKey(), e.getValue());
            // Keys that modText has no label for return null and are left out of the tooltip.
            if (txt != null) {
                boolean good = good(e.getKey(), e.getValue());
                tip.add(Component.literal(txt).withStyle(good ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
        }
    }

    /**
     * damage and mag count as favourable at or above 1, and the other four at or below 1, so
     * exactly 1 is green in both groups. Any other key, such as zoom or suppressed, is always
     * green.
     */
    private static boolean good(String k, double v) {
        return switch (k) {
            case "damage", "mag" -> v >= 1;
            case "recoil", "spread", "reload", "ads" -> v <= 1;
            default -> true;
        };
    }

    private static String modText(String k, double v) {
        // v is a multiplier; show the signed percent change.
        int pct = (int) Math.round((v - 1.0) * 100);
        String sign = pct >= 0 ? "+" : "";
        return switch (k) {
            case "damage" -> "Урон " + sign + pct + "%";
            case "recoil" -> "Отдача " + sign + pct + "%";
            case "spread" -> "Разброс " + sign + pct + "%";
            case "ads" -> "Разброс при прицеливании " + sign + pct + "%";
            case "reload" -> "Время перезарядки " + sign + pct + "%";
            case "mag" -> "Ёмкость магазина " + sign + pct + "%";
            // zoom shows the raw multiplier with one decimal instead of a percent, so 4.0 reads
            // ×4.0. String.format uses the default locale, so the decimal separator may be a
            // comma.
            case "zoom" -> String.format("Увеличение ×%.1f", v);
            // The value is ignored here, so any suppressed entry shows the same line.
            case "suppressed" -> "Тихие выстрелы, нет трассера";
            default -> null;
        };
    }
}
