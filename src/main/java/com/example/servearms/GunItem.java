package com.example.servearms;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Defines a weapon item tied to one Roster.Gun, which cannot stack. Its state is read from the
 * stack's GunData component, and Stats.of combines that data with the gun to give values such as
 * magazine size. The durability bar serves as an ammo gauge, coloured by fill. The tooltip lists
 * origin, class, ammo, firing stats, wear and the attachments fitted.
 */
final class GunItem extends Item {
    final Roster.Gun gun;

    GunItem(Roster.Gun gun) {
        super(new Properties().stacksTo(1));
        this.gun = gun;
    }

    /**
     * A stack without the component reads as GunData.EMPTY: no ammo and no attachments.
     */
    static GunData data(ItemStack st) { return st.getOrDefault(Reg.GUN.get(), GunData.EMPTY); }

    /** Не ломаем блоки */
    @Override public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return false; }
    /** Анимация переэкипировки только при смене слота или предмета */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Because the stack's data is not compared, changes to its GunData, such as ammo counting
        // down, do not replay the animation.
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }

    /** Полоска прочности — индикатор боезапаса */
    @Override public boolean isBarVisible(ItemStack st) { return true; }
    @Override public int getBarWidth(ItemStack st) {
        Stats.Eff e = Stats.of(gun, data(st));
        // Capacity comes from Stats.of with the current attachments; the fill is capped at the
        // full 13-pixel bar, so 15 of 30 rounds gives round(6.5) = 7.
        return Math.round(13f * Math.min(1f, data(st).ammo() / (float) e.mag()));
    }
    @Override public int getBarColor(ItemStack st) {
        Stats.Eff e = Stats.of(gun, data(st));
        float f = data(st).ammo() / (float) e.mag();
        // Above half is green, above a fifth is amber, else red; 6 of 30 is exactly 0.2 and shows
        // red.
        return f > 0.5f ? 0x4CAF50 : f > 0.2f ? 0xFFC107 : 0xF44336;
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        GunData d = data(st);
        Stats.Eff e = Stats.of(gun, d);
        // An unknown country gives an empty name before the separator.
        tip.add(Component.literal(Roster.COUNTRY_NAMES.getOrDefault(gun.country(), "") + " · " + className(gun.arch().cls())).withStyle(ChatFormatting.GOLD));
        tip.add(Component.literal("Обвесы: клавиша G или Shift+ПКМ").withStyle(ChatFormatting.DARK_GRAY));
        tip.add(Component.literal("Патроны: " + d.ammo() + " / " + e.mag() + "  (" + ammoName(gun.arch().ammo()) + ")").withStyle(ChatFormatting.GRAY));
        // Launcher classes skip the damage and rate-of-fire line.
        if (!gun.arch().cls().launcher())
            tip.add(Component.literal(String.format("Урон %.1f · темп %d выстр/мин · %s", e.damage(), Math.round(e.rpm()),
                    gun.arch().auto() ? "автоматический" : "одиночный")).withStyle(ChatFormatting.GRAY));
        float w = Wear.of(gun, d);
        // Wear shows as a rounded percentage and is green below 0.5, yellow below 0.8 and red
        // above that.
        tip.add(Component.literal(String.format("Износ: %d%%", Math.round(w * 100))).withStyle(w < 0.5f ? ChatFormatting.GREEN : w < 0.8f ? ChatFormatting.YELLOW : ChatFormatting.RED));
        for (String slot : GunData.SLOTS) {
            // Ids not found in Roster.ATT_BY_ID, including unknown ones, are not listed.
            Roster.Att a = Roster.ATT_BY_ID.get(d.get(slot));
            if (a != null) tip.add(Component.literal("• " + a.name()).withStyle(ChatFormatting.AQUA));
        }
        tip.add(Component.literal("ЛКМ — выстрел · ПКМ — прицел · R — перезарядка · G — обвесы").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * This switch has no default, so adding a Cls constant will not compile until a name is added
     * here.
     */
    static String className(Roster.Cls c) { return switch (c) {
        case PISTOL -> "пистолет"; case SMG -> "пистолет-пулемёт"; case AR -> "автомат"; case DMR -> "марксманская винтовка";
        case LMG -> "пулемёт"; case SNIPER -> "снайперская винтовка"; case RPG -> "гранатомёт";
        case MANPADS -> "ПЗРК (зенитный комплекс)";
    }; }
    /**
     * Searches Roster.AMMO in order and falls back to the raw id when no entry matches.
     */
    static String ammoName(String id) { for (Roster.Ammo a : Roster.AMMO) if (a.id().equals(id)) return a.name(); return id; }
}
