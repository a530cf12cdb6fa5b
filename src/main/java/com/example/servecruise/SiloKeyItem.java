/*
 * Implements a single-stack key item that remembers up to MAX_LINKS silos as
 * dimension-plus-position links in its custom data. Using it on a silo the player has rights to
 * toggles that silo's link. Using it in the air opens the first linked silo through
 * SiloBE.openLink. links and store read and write the same "Silos" list, so every change reads,
 * modifies and rewrites the whole list.
 */
package com.example.servecruise;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SiloKeyItem extends Item {

    public SiloKeyItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.RARE));
    }

    public static final int MAX_LINKS = 4;

    /** Привязанные шахты: мировая позиция + измерение. */
    public record Link(String dim, BlockPos pos) {}

    public static List<Link> links(ItemStack st) {
        List<Link> out = new ArrayList<>();
        // An absent component yields an empty tag, so a fresh key has no links.
        CompoundTag t = st.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        for (Tag x : t.getList("Silos", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) x;
            out.add(new Link(c.getString("Dim"), BlockPos.of(c.getLong("P"))));
        }
        return out;
    }

    static void store(ItemStack st, List<Link> l) {
        ListTag lt = new ListTag();
        for (Link k : l) {
            CompoundTag c = new CompoundTag();
            c.putString("Dim", k.dim());
            c.putLong("P", k.pos().asLong());
            lt.add(c);
        }
        // Overwrites the whole "Silos" entry and leaves other custom data keys in place.
        CustomData.update(DataComponents.CUSTOM_DATA, st, tag -> tag.put("Silos", lt));
    }

    /** ПКМ по своей шахте — привязать/отвязать от ключа (до 4 шахт). */
    @Override
    public InteractionResult useOn(UseOnContext c) {
        Level level = c.getLevel();
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (c.getPlayer() instanceof ServerPlayer sp
            && level.getBlockEntity(c.getClickedPos()) instanceof SiloBE be) {
            // When rights returns false, the use fails and the link list is left untouched.
            if (!be.rights(sp)) {
                sp.displayClientMessage(Component.literal("Это не шахта вашей страны."), true);
                return InteractionResult.FAIL;
            }
            ItemStack st = c.getItemInHand();
            List<Link> l = links(st);
            String dim = level.dimension().location().toString();
            Link me = new Link(dim, c.getClickedPos().immutable());
            // Link is a record, so remove matches on equal dimension and position, and a second
            // click on the same silo unlinks it. The message shows the count after the change;
            // removing one of 3 links shows 2/4.
            if (l.remove(me)) {
                sp.displayClientMessage(Component.literal("Шахта отвязана от ключа (" + l.size() + "/" + MAX_LINKS + ")."), true);
            } else {
                // Only new links hit the cap: with four links a fifth silo is refused, while
                // unlinking still works.
                if (l.size() >= MAX_LINKS) {
                    sp.displayClientMessage(Component.literal("К ключу привязано максимум " + MAX_LINKS + " шахты."), true);
                    return InteractionResult.FAIL;
                }
                l.add(me);
                sp.displayClientMessage(Component.literal("Шахта привязана к ключу (" + l.size() + "/" + MAX_LINKS + ")."), true);
            }
            store(st, l);
            return InteractionResult.CONSUME;
        }
        // Clicks on blocks that aren't silos pass, leaving the default handling.
        return InteractionResult.PASS;
    }

    /** ПКМ в воздух — открыть пульт первой привязанной шахты. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
        ItemStack st = p.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(st);
        if (p instanceof ServerPlayer sp) {
            List<Link> l = links(st);
            if (l.isEmpty()) {
                sp.displayClientMessage(Component.literal("Ключ ни к чему не привязан: ПКМ по своей шахте."), true);
                return InteractionResultHolder.fail(st);
            }
            // Only the first link opens; new links are appended, so this is the earliest link
            // still held.
            SiloBE.openLink(sp, l.get(0));
        }
        return InteractionResultHolder.consume(st);
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        // The count is read from the stack each time the tooltip is built.
        out.add(Component.literal("Привязано шахт: " + links(st).size() + "/" + MAX_LINKS)
            .withStyle(ChatFormatting.GRAY));
        out.add(Component.literal("ПКМ по шахте — привязать, в воздух — пульт")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
