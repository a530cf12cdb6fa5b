/*
 * Chestplate that holds one removable plate, with the plate's level and damage stored on the
 * carrier stack through Plates. In an inventory, right-clicking a carrier with a plate moves that
 * plate into it. Right-clicking with an empty cursor rebuilds a plate item from the stored level
 * and damage and hands it to the cursor. The tooltip shows the class's plate effectiveness and the
 * condition of the inserted plate.
 */
package com.example.servearmor;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Плитоносец: нагрудник класса, в который вставляется плита.
 * ПКМ плитой по носителю — вставляет её, ПКМ пустой рукой — достаёт
 * (возвращается предмет плиты с сохранённой прочностью).
 */
public class CarrierItem extends ArmorItem {
    /**
     * Carrier class: 3 and above reads as heavy, 2 as medium and anything lower as light.
     * Plates.carrierMul turns it into the effectiveness percentage shown.
     */
    final int cls;
    public int cls() { return cls; }

    CarrierItem(Holder<ArmorMaterial> mat, Properties props, int cls) {
        super(mat, Type.CHESTPLATE, props);
        this.cls = cls;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack carrier, ItemStack other, Slot slot,
                                             ClickAction action, Player player, SlotAccess access) {
        // Only right clicks on slots the player may modify are handled; returning false leaves
        // normal stacking behaviour in place.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) return false;
        // Insertion is refused while a plate is present, so a second plate never overwrites the
        // first; only one plate is taken from the stack.
        if (other.getItem() instanceof PlateItem pi && !Plates.has(carrier)) {
            Plates.set(carrier, pi.level, other.getDamageValue());
            other.shrink(1);
            player.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.8f, 1.2f);
            return true;
        }
        if (other.isEmpty() && Plates.has(carrier)) {
            int lv = Plates.level(carrier);
            // Level 4 and above comes back as PLATE_IV, level 3 as PLATE_III, and anything else as
            // PLATE_II.
            ItemStack plate = new ItemStack(lv >= 4 ? Reg.PLATE_IV.get()
                : lv == 3 ? Reg.PLATE_III.get() : Reg.PLATE_II.get());
            // Damage is capped at maxDur-1 so the returned plate is never created fully worn; for
            // example, maxDur 200 with stored damage 250 gives 199.
            plate.setDamageValue(Math.min(Plates.maxDur(lv) - 1, Plates.damage(carrier)));
            Plates.clear(carrier);
            // The rebuilt plate replaces the empty cursor stack.
            access.set(plate);
            player.playSound(SoundEvents.ARMOR_EQUIP_CHAIN.value(), 0.8f, 1.0f);
            return true;
        }
        return false;
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        String name = cls >= 3 ? "тяжёлый" : cls == 2 ? "средний" : "лёгкий";
        tip.add(Component.literal("§7Плитоносец: " + name + " · эффективность плиты "
            + Math.round(Plates.carrierMul(cls) * 100.0) + "%"));
        int lv = Plates.level(st);
        if (lv > 0) tip.add(Component.literal("§aПлита " + Plates.roman(lv) + " §7· состояние "
            + Math.round(Plates.condition(st) * 100) + "%"));
        else tip.add(Component.literal("§cПлита не вставлена"));
        tip.add(Component.literal("§8ПКМ плитой по плитоносцу — вставить, пустой рукой — достать"));
        super.appendHoverText(st, ctx, tip, flag);
    }
}
