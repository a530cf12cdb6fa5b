/*
 * Registers every armor material, armor item, the bench block and its item, and the creative tab
 * into four deferred registers under the "servearmor" namespace. A static block walks the three
 * country codes and five tiers. For each pair it registers one material and four pieces, and
 * stores each piece holder in PIECES under its id so the tab can list them later. Carrier
 * materials come from carrierMat and give defense only to the chestplate slot. Nothing is built
 * here directly: every value is a supplier that reads the Sets tables and other holders only when
 * the registry fires.
 */
package com.example.servearmor;

import com.example.servearmor.combat.MedReg;
import com.example.servearmor.gear.GearReg;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Все регистрации мода: материалы, предметы наборов (5 уровней × 3 страны × 4 слота = 60 позиций),
 * блок и предмет Оружейного стола, носители, плиты, креативный таб «Server Armor».
 */
public final class Reg {
    private Reg() {
    }

    /**
     * These four registers must stay above the static block, because static initializers run in
     * textual order and the block calls MATS.register and ITEMS.register.
     */
    static final DeferredRegister<ArmorMaterial> MATS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "servearmor");
    static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "servearmor");
    static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "servearmor");
    static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "servearmor");

    /**
     * A LinkedHashMap keeps insertion order, so the creative tab lists the 60 pieces country by
     * country, tier 1 to 5, helmet to boots. Keys follow Sets.id, for example "ru_t1_helmet".
     */
    static final Map<String, DeferredHolder<Item, SetArmor>> PIECES = new LinkedHashMap<>();

    static {
        for (String c : Sets.COUNTRIES) {
            for (int t = 1; t <= 5; t++) {
                // The lambdas below may only capture effectively final locals, and t and c change
                // across iterations, so each iteration takes its own final copies.
                final int tier = t;
                final String country = c;
                // One material per country and tier, with an id such as "usa_t4", is shared by all
                // four pieces of that pair.
                DeferredHolder<ArmorMaterial, ArmorMaterial> mat = MATS.register(c + "_t" + t, () -> {
                    Map<ArmorItem.Type, Integer> def = new EnumMap<>(ArmorItem.Type.class);
                    for (int s = 0; s < 4; s++) {
                        // DEF rows are indexed by tier - 1, and column s lines up with TYPES[s],
                        // so the slot order must match in both tables.
                        def.put(Sets.TYPES[s], Sets.DEF[tier - 1][s]);
                    }
                    // Only the "ru" sets from tier 3 get extra knockback resistance: tier 3 gives
                    // 0.05 + 0.05 = 0.10, while tier 2 stays at 0.
                    float kb = Sets.KB[tier - 1] + (country.equals("ru") && tier >= 3 ? 0.05f : 0f);
                    // Only the "usa" sets from tier 4 get one extra toughness: tier 4 gives 3 + 1
                    // = 4, and tier 5 gives 5 + 1 = 6.
                    float tough = Sets.TOUGH[tier - 1] + (country.equals("usa") && tier >= 4 ? 1f : 0f);
                    // The texture layer path equals the material id, so each country-tier pair
                    // needs its own armor texture under that name.
                    List<ArmorMaterial.Layer> layers = List.of(new ArmorMaterial.Layer(
                            ResourceLocation.fromNamespaceAndPath("servearmor", country + "_t" + tier)));
                    // The repair ingredient is wrapped in a supplier, so repairItem looks up its
                    // item only when the ingredient is first requested.
                    return new ArmorMaterial(def, Sets.ENCH[tier - 1], equipSound(tier),
                            () -> Ingredient.of(repairItem(tier)), layers, tough, kb);
                });
                for (int s = 0; s < 4; s++) {
                    final int slot = s;
                    String id = Sets.id(c, t, s);
                    PIECES.put(id, ITEMS.register(id, () -> {
                        // Pieces from "eu" get 15% more durability, and the int cast drops any
                        // fraction of the product.
                        double mul = country.equals("eu") ? 1.15 : 1.0;
                        Item.Properties p = new Item.Properties()
                                .durability((int) (Sets.TYPES[slot].getDurability(Sets.DUR[tier - 1]) * mul));
                        // Tier 5 pieces are fire resistant. The rarity is RARE at tier 4 and EPIC
                        // at tier 5, and lower tiers keep the default.
                        if (tier == 5) {
                            p.fireResistant();
                        }
                        if (tier >= 4) {
                            p.rarity(tier == 5 ? Rarity.EPIC : Rarity.RARE);
                        }
                        // Every piece receives the same material holder as its siblings, plus its
                        // country and tier for the tooltip.
                        return new SetArmor(mat, Sets.TYPES[slot], p, country, tier);
                    }));
                }
            }
        }
    }

    /** Блок и предмет Оружейного стола. */
    static final DeferredHolder<Block, ArmorBench> BENCH = BLOCKS.register("armor_bench",
            () -> new ArmorBench(BlockBehaviour.Properties.of()
                    .strength(3.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    /**
     * BENCH.get() sits inside the supplier because the block exists only once the block register
     * has fired.
     */
    static final DeferredHolder<Item, BlockItem> BENCH_ITEM =
            ITEMS.register("armor_bench", () -> new BlockItem(BENCH.get(), new Item.Properties()));

    // --- Система плитных носителей + модульные плиты ---------------------------------

    /** Три материала носителей: лёгкий, средний, тяжёлый. */
    static final DeferredHolder<ArmorMaterial, ArmorMaterial> CM_LIGHT =
            carrierMat("carrier_light", 3, 0f, 0f, "ru_t2", SoundEvents.ARMOR_EQUIP_CHAIN);
    /**
     * The carrierMat arguments are chestplate defense, toughness, knockback resistance, a reused
     * set texture id and an equip sound. Medium, for example, reuses the "ru_t3" texture.
     */
    static final DeferredHolder<ArmorMaterial, ArmorMaterial> CM_MEDIUM =
            carrierMat("carrier_medium", 4, 1f, 0.05f, "ru_t3", SoundEvents.ARMOR_EQUIP_IRON);
    static final DeferredHolder<ArmorMaterial, ArmorMaterial> CM_HEAVY =
            carrierMat("carrier_heavy", 5, 2f, 0.1f, "ru_t4", SoundEvents.ARMOR_EQUIP_DIAMOND);

    /**
     * Carrier durability always uses the chestplate multiplier. The trailing int 1, 2 or 3 rises
     * with carrier weight.
     */
    static final DeferredHolder<Item, CarrierItem> CARRIER_LIGHT =
            ITEMS.register("carrier_light", () -> new CarrierItem(CM_LIGHT,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(18)), 1));
    static final DeferredHolder<Item, CarrierItem> CARRIER_MEDIUM =
            ITEMS.register("carrier_medium", () -> new CarrierItem(CM_MEDIUM,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(26)), 2));
    static final DeferredHolder<Item, CarrierItem> CARRIER_HEAVY =
            ITEMS.register("carrier_heavy", () -> new CarrierItem(CM_HEAVY,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(36))
                            .rarity(net.minecraft.world.item.Rarity.RARE), 3));

    // --- Классы бронежилетов: свой носитель на класс ---------------

    static final DeferredHolder<ArmorMaterial, ArmorMaterial> CM_SCOUT =
            carrierMat("carrier_scout", 2, 0f, 0f, "ru_t2", SoundEvents.ARMOR_EQUIP_LEATHER);
    /**
     * The class carriers span a wider range: scout has 2 defense, below light's 3, and bastion has
     * 6 defense with 2.5 toughness.
     */
    static final DeferredHolder<ArmorMaterial, ArmorMaterial> CM_ASSAULT =
            carrierMat("carrier_assault", 5, 1.5f, 0.08f, "ru_t3", SoundEvents.ARMOR_EQUIP_IRON);
    static final DeferredHolder<ArmorMaterial, ArmorMaterial> CM_BASTION =
            carrierMat("carrier_bastion", 6, 2.5f, 0.15f, "ru_t4", SoundEvents.ARMOR_EQUIP_NETHERITE);

    /**
     * Unlike the first three carriers, these holders are public.
     */
    public static final DeferredHolder<Item, CarrierItem> CARRIER_SCOUT =
            ITEMS.register("carrier_scout", () -> new CarrierItem(CM_SCOUT,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(14)), 1));
    public static final DeferredHolder<Item, CarrierItem> CARRIER_ASSAULT =
            ITEMS.register("carrier_assault", () -> new CarrierItem(CM_ASSAULT,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(30))
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON), 2));
    public static final DeferredHolder<Item, CarrierItem> CARRIER_BASTION =
            ITEMS.register("carrier_bastion", () -> new CarrierItem(CM_BASTION,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(42))
                            .rarity(net.minecraft.world.item.Rarity.EPIC), 3));

    /**
     * The int given to each plate matches the roman numeral in its id: II gives 2, III gives 3, IV
     * gives 4.
     */
    public static final DeferredHolder<Item, PlateItem> PLATE_II =
            ITEMS.register("plate_ii", () -> new PlateItem(new Item.Properties(), 2));
    public static final DeferredHolder<Item, PlateItem> PLATE_III =
            ITEMS.register("plate_iii", () -> new PlateItem(new Item.Properties(), 3));
    public static final DeferredHolder<Item, PlateItem> PLATE_IV =
            ITEMS.register("plate_iv", () -> new PlateItem(new Item.Properties().rarity(net.minecraft.world.item.Rarity.RARE), 4));

    /**
     * Each call registers a material at once, so the carriers are registered during class
     * initialization in field order. The material gives defense only to the chestplate and 0 to
     * every other ArmorItem.Type, has a fixed enchantability of 8 and is repaired with iron
     * ingots.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> carrierMat(String name, int def,
            float tough, float kb, String layer, Holder<SoundEvent> snd) {
        return MATS.register(name, () -> {
            java.util.Map<ArmorItem.Type, Integer> m = new EnumMap<>(ArmorItem.Type.class);
            for (ArmorItem.Type t : ArmorItem.Type.values()) {
                m.put(t, t == ArmorItem.Type.CHESTPLATE ? def : 0);
            }
            return new ArmorMaterial(m, 8, snd, () -> Ingredient.of(ArmorBench.itemOf("iron_ingot")),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("servearmor", layer))),
                    tough, kb);
        });
    }

    /** Креативный таб: стол, носители, плиты, снаряжение и все предметы наборов. */
    static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("armor",
            () -> CreativeModeTab.builder().title(Component.literal("Server Armor"))
                    .icon(() -> new ItemStack(PIECES.get("ru_t5_chestplate").get()))
                    .displayItems((params, out) -> {
                        // The tab lists its items in this order: bench, carriers, plates, then the
                        // GearReg and MedReg entries in their registration order, then all 60 set
                        // pieces. The icon looks up "ru_t5_chestplate" in PIECES, so that key must
                        // keep the Sets.id format or get() fails on null.
                        out.accept(BENCH_ITEM.get());
                        out.accept(CARRIER_LIGHT.get());
                        out.accept(CARRIER_MEDIUM.get());
                        out.accept(CARRIER_HEAVY.get());
                        out.accept(CARRIER_SCOUT.get());
                        out.accept(CARRIER_ASSAULT.get());
                        out.accept(CARRIER_BASTION.get());
                        out.accept(PLATE_II.get());
                        out.accept(PLATE_III.get());
                        out.accept(PLATE_IV.get());
                        for (DeferredHolder<Item, ? extends Item> g
                                : GearReg.ITEMS.getEntries()) {
                            out.accept(g.get());
                        }
                        for (DeferredHolder<Item, ? extends Item> g
                                : MedReg.ITEMS.getEntries()) {
                            out.accept(g.get());
                        }
                        for (DeferredHolder<Item, SetArmor> h : PIECES.values()) {
                            out.accept(h.get());
                        }
                    }).build());

    /**
     * Only tiers 1 to 4 have their own sound, so tier 5 and any other value get the netherite
     * sound.
     */
    private static Holder<SoundEvent> equipSound(int tier) {
        return switch (tier) {
            case 1 -> SoundEvents.ARMOR_EQUIP_LEATHER;
            case 2 -> SoundEvents.ARMOR_EQUIP_CHAIN;
            case 3 -> SoundEvents.ARMOR_EQUIP_IRON;
            case 4 -> SoundEvents.ARMOR_EQUIP_DIAMOND;
            default -> SoundEvents.ARMOR_EQUIP_NETHERITE;
        };
    }

    /**
     * Tiers 2 and 3 share iron ingots, and every tier not listed falls to the alloy ingot. The
     * item is looked up by name through ArmorBench.itemOf.
     */
    private static Item repairItem(int tier) {
        String name = switch (tier) {
            case 1 -> "leather";
            case 2, 3 -> "iron_ingot";
            case 4 -> "aluminum_ingot";
            default -> "alloy_ingot";
        };
        return ArmorBench.itemOf(name);
    }
}
