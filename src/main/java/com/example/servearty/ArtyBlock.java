/*
 * Howitzer block that limits each country to a few placed guns and carries gun state between the
 * block and its item. Placement is checked twice: getStateForPlacement refuses an empty key or a
 * full set of slots, and setPlacedBy checks again, records the position in ArtyData under the
 * chosen slot and copies the item's custom data into the ArtyBE. getDrops writes block-entity data
 * back into the dropped item, and onRemove clears the ArtyData records at that position. The
 * server-side ticker and right-click both hand off to ArtyBE.
 */
package com.example.servearty;

import com.example.serveadmin.AdminSettings;
import com.example.servearms.CoordsRule;
import com.example.servearms.Countries;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Артиллерийская установка (гаубица). */
public class ArtyBlock extends Block implements EntityBlock {

    /**
     * The shape is a full-width slab four sixteenths high, returned for every state, so the
     * outline is lower than a full cube.
     */
    private static final VoxelShape PAD = Block.box(0, 0, 0, 16, 4, 16);

    public ArtyBlock(BlockBehaviour.Properties props) { super(props); }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return PAD; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState st) { return new ArtyBE(pos, st); }

    @Override @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> t) {
        // The ticker exists only on the server and only for the howitzer block-entity type, which
        // makes the cast to ArtyBE valid. On the client it returns null, so nothing ticks there.
        return !l.isClientSide && t == ArtyReg.HOWITZER_BE.get() ? (tl, p, ts, be) -> ((ArtyBE) be).tick(tl) : null;
    }

    /** Ключ учёта: страна игрока; при стране "*" — отдельный ключ на каждого игрока (по UUID). */
    static String key(ServerPlayer sp) {
        // A country of "*" gives each player a private key of "*" plus their UUID, so such players
        // never share slots. Any other country string, including an empty one, is returned
        // unchanged.
        String c = Countries.of(sp);
        return c.equals("*") ? "*" + sp.getUUID() : c;
    }

    /** Слот для очередной установки: первый — ключ страны, следующие — "ключ#N" (всего {@code arty.maxGuns},
     *  от 1 до 3). Слот свободен, если записи нет, она на позиции {@code exclude} или установка там уже не стоит.
     *  null — все слоты заняты. */
    private static String slotFor(ServerLevel lvl, String ключ, BlockPos exclude) {
        // The admin value is clamped to 1..3: an override of 0 gives one slot and 5 gives three.
        // The slot names match the three that ArtyDesignate walks.
        final int max = Math.max(1, Math.min(3, AdminSettings.ovrI("arty.maxGuns", 1)));
        ArtyData d = ArtyData.get(lvl.getServer());
        for (int i = 0; i < max; i++) {
            String k = i == 0 ? ключ : ключ + "#" + (i + 1);
            ArtyData.Site s = d.site(k);
            // A slot is handed out if it has no record, if its record is the excluded position, or
            // if the recorded block is gone. A stale record is not removed here; setPlacedBy's put
            // overwrites it.
            if (s == null || exclude != null && s.pos().equals(exclude) || !stillStands(lvl, s)) return k;
        }
        return null;
    }

    /** Стоит ли ещё установка из записи. Если измерения нет или чанк не загружен — считаем, что стоит. */
    private static boolean stillStands(ServerLevel lvl, ArtyData.Site s) {
        ServerLevel target = lvl.getServer().getLevel(
                ResourceKey.create(
                        Registries.DIMENSION,
                        ResourceLocation.parse(s.dim())));
        // An unknown dimension or an unloaded chunk counts as standing, so a gun in unloaded
        // terrain keeps its slot.
        if (target == null || !target.hasChunkAt(s.pos())) return true;
        return target.getBlockState(s.pos()).getBlock() instanceof ArtyBlock;
    }

    /** Отказ в установке игроку без страны или когда все слоты страны заняты. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        if (ctx.getLevel() instanceof ServerLevel svl
                && ctx.getPlayer() instanceof ServerPlayer sp) {
            String ключ = key(sp);
            if (ключ.isEmpty()) {
                sp.displayClientMessage(Component.literal("Гаубицу может поставить только игрок со страной."), true);
                return null;
            }
            // slotFor returns null only when every slot holds a standing record, so the first
            // slot's record read below is non-null.
            if (slotFor(svl, ключ, null) == null) {
                ArtyData.Site old = ArtyData.get(svl.getServer()).site(ключ);
                sp.displayClientMessage(Component.literal("У вашей страны уже есть гаубица"
                        + (CoordsRule.hidden(sp)
                            ? " (" + CoordsRule.rel(sp.getX(), sp.getZ(), old.pos().getX() + 0.5, old.pos().getZ() + 0.5) + ")"
                            : ": " + old.pos().getX() + " " + old.pos().getY() + " " + old.pos().getZ())
                        + ". Одна установка на страну."), true);
                return null;
            }
        }
        return defaultBlockState();
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState st, LivingEntity placer, ItemStack stack) {
        if (!(level instanceof ServerLevel sl) || !(placer instanceof ServerPlayer sp)) return;
        String ключ = key(sp);
        ArtyData d = ArtyData.get(sl.getServer());
        // Passing pos as exclude lets a record already pointing here count as free. With no free
        // slot, the block is removed and a single item dropped, a fresh howitzer item if the stack
        // is already empty.
        String slot = slotFor(sl, ключ, pos);
        if (slot == null) { // свободного слота нет — убираем блок и возвращаем предмет
            sl.removeBlock(pos, false);
            Block.popResource(sl, pos, stack.isEmpty() ? new ItemStack(ArtyReg.HOWITZER_ITEM.get()) : stack.copyWithCount(1));
            return;
        }
        // The dimension is stored as its resource-location string, the form that stillStands and
        // ArtyDesignate.nearest parse back.
        d.put(slot, sl.dimension().location().toString(), pos);
        // Данные из предмета переносим в блок-сущность.
        if (level.getBlockEntity(pos) instanceof ArtyBE be) {
            CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
            if (cd != null) be.readItemData(cd.copyTag());
            be.setOwnerFrom(sp);
        }
    }

    /** В выпавший предмет гаубицы записываем данные блок-сущности. */
    @Override protected List<ItemStack> getDrops(BlockState st, LootParams.Builder builder) {
        List<ItemStack> drops = super.getDrops(st, builder);
        BlockEntity be = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (be instanceof ArtyBE arty) {
            for (ItemStack d : drops) {
                if (d.is(ArtyReg.HOWITZER_ITEM.get())) {
                    CompoundTag data = new CompoundTag();
                    arty.writeItemData(data);
                    // Block-entity data is merged into any existing custom data of each howitzer
                    // stack; other drops are untouched.
                    CustomData.update(DataComponents.CUSTOM_DATA, d, t -> t.merge(data));
                }
            }
        }
        return drops;
    }

    /** onRemove: если блок реально заменяется другим (не состояние), освобождаем запись в ArtyData. */
    @Override protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState repl, boolean moved) {
        // Only a switch to a different block releases the record; a state change of the same block
        // keeps it. releaseAt matches by position alone, so every record with these coordinates is
        // removed.
        if (!level.isClientSide && !old.is(repl.getBlock()) && level instanceof ServerLevel sl) {
            ArtyData.get(sl.getServer()).releaseAt(pos);
        }
        super.onRemove(old, level, pos, repl, moved);
    }

    /** ПКМ рукой открывает экран установки. */
    @Override protected InteractionResult useWithoutItem(BlockState st, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success at once. The server opens the screen through ArtyBE.openFor
        // and consumes the interaction even when no ArtyBE is there.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ArtyBE be) be.openFor(sp);
        return InteractionResult.CONSUME;
    }
}
