/*
 * Block item for the howitzer whose tooltip shows the gun state kept in the stack's custom data:
 * the three upgrade levels and, when present, the loaded shell and charge.
 */
package com.example.servearty;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

/** Предмет гаубицы; в подсказке — улучшения и заряженный снаряд. */
public class ArtyHowitzerItem extends BlockItem {

    public ArtyHowitzerItem(Block block, Item.Properties props) { super(block, props); }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, tip, flag);
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // The tag is null when the stack has no custom data, which leaves every level at 0 and
        // skips the shell line.
        CompoundTag tag = cd == null ? null : cd.copyTag();
        int[] u = tag != null && tag.contains("ArtyUpg") ? tag.getIntArray("ArtyUpg") : new int[0];
        tip.add(Component.literal("Улучшения:").withStyle(ChatFormatting.GRAY));
        for (int t = 0; t < ArtyConfig.TRACK.length; t++) {
            // Missing array entries show as level 0 and stored values are clamped to 0..4, so a
            // short or absent ArtyUpg array still lists every track.
            int lvl = t < u.length ? Mth.clamp(u[t], 0, 4) : 0;
            tip.add(Component.literal("  " + ArtyConfig.TRACK[t] + ": " + lvl + "/4")
                    .withStyle(lvl > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        // Текущий снаряд/заряд.
        if (tag != null && tag.contains("ArtyShell")) {
            String s = ShellType.of(tag.getInt("ArtyShell")).ru;
            // The charge index is clamped to 0..2 to stay inside CHARGE_NAME. ArtyPend chooses the
            // wording that says loading will start over.
            String c = ArtyConfig.CHARGE_NAME[Mth.clamp(tag.getInt("ArtyCharge"), 0, 2)];
            tip.add(Component.literal((tag.getBoolean("ArtyPend")
                    ? "В стволе (заряжание начнётся заново): " : "Заряжено: ") + s + " / " + c)
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
